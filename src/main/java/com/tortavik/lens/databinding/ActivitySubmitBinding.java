/*
 * Binds layout activity_submit: a FrameLayout root with a content frame, a progress frame and the
 * CircularProgressIndicator whose id is tab_layout, all required. inflate builds the tree and
 * attaches it only on request; bind finds the three children in that order and throws
 * NullPointerException naming the first one missing.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.tortavik.lens.R;

/** View binding of layout/activity_submit.xml: its root and every view the code looks up. */
public final class ActivitySubmitBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout tortavikLensLytContent;

    @NonNull
    public final FrameLayout progress;

    /**
     * Holds the CircularProgressIndicator found under R.id.tab_layout; the field takes the id's
     * name, not the view's type.
     */
    @NonNull
    public final CircularProgressIndicator tabLayout;

    /**
     * Private: only bind constructs it, after all three children are found.
     */
    private ActivitySubmitBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout tortavikLensLytContent, @NonNull FrameLayout progress, @NonNull CircularProgressIndicator tabLayout) {
        this.rootView = rootView;
        this.tortavikLensLytContent = tortavikLensLytContent;
        this.progress = progress;
        this.tabLayout = tabLayout;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySubmitBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySubmitBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The root is inflated unattached and returned by inflate itself; it is added to parent
        // afterwards, which must then be non-null.
        View root = inflater.inflate(R.layout.activity_submit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySubmitBinding bind(@NonNull View rootView) {
        // Every view below is required: a missing one names its id in the exception.
        int id;
        // Each break leaves id on the lookup that failed, so the message names that view and no
        // later one is searched.
        missingId: {
            id = R.id.tortavik_lens_lyt_content;
            FrameLayout tortavikLensLytContent = ViewBindings.findChildViewById(rootView, id);
            if (tortavikLensLytContent == null) {
                break missingId;
            }
            id = R.id.progress;
            FrameLayout progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }
            id = R.id.tab_layout;
            CircularProgressIndicator tabLayout = ViewBindings.findChildViewById(rootView, id);
            if (tabLayout == null) {
                break missingId;
            }
            // rootView is cast, so a layout whose root is not a FrameLayout fails here with
            // ClassCastException.
            return new ActivitySubmitBinding((FrameLayout) rootView, tortavikLensLytContent, progress, tabLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
