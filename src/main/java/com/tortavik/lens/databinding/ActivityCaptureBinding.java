/*
 * Binds layout activity_capture: inflate builds the view tree, attaches it to the parent only when
 * asked, and passes the root to bind, which finds each required child by id and builds the
 * binding, throwing on the first one missing. The root must be a FrameLayout and serves both as
 * the root and as main.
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

/** View binding of layout/activity_capture.xml: its root and every view the code looks up. */
public final class ActivityCaptureBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * The root view itself; bind passes rootView for both fields, so it is not searched for by id.
     */
    @NonNull
    public final FrameLayout main;

    @NonNull
    public final FrameLayout tortavikLensLytContent;

    @NonNull
    public final FrameLayout progress;

    @NonNull
    public final CircularProgressIndicator indicator;

    /**
     * Private: instances come only from bind, after every view has been found.
     */
    private ActivityCaptureBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout main, @NonNull FrameLayout tortavikLensLytContent, @NonNull FrameLayout progress, @NonNull CircularProgressIndicator indicator) {
        this.rootView = rootView;
        this.main = main;
        this.tortavikLensLytContent = tortavikLensLytContent;
        this.progress = progress;
        this.indicator = indicator;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so inflate returns the root view itself rather than the parent; it
        // is attached afterwards, and attachToParent with a null parent throws at addView.
        View root = inflater.inflate(R.layout.activity_capture, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCaptureBinding bind(@NonNull View rootView) {
        // Every view below is required: a missing one names its id in the exception.
        int id;
        // id is set before each lookup, so a break leaves it holding the id that was not found.
        missingId: {
            id = R.id.tortavik_lens_lyt_content;
            // Searches the subtrees of rootView's children, not rootView itself.
            FrameLayout tortavikLensLytContent = ViewBindings.findChildViewById(rootView, id);
            if (tortavikLensLytContent == null) {
                break missingId;
            }
            id = R.id.progress;
            FrameLayout progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }
            id = R.id.indicator;
            CircularProgressIndicator indicator = ViewBindings.findChildViewById(rootView, id);
            if (indicator == null) {
                break missingId;
            }
            return new ActivityCaptureBinding((FrameLayout) rootView, (FrameLayout) rootView, tortavikLensLytContent, progress, indicator);
        }
        // getResourceName gives a package:type/entry string, such as one ending in id/indicator.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
