/*
 * Binds layout activity_screenshots: a FrameLayout root holding a toolbar, a StoppableScrollView,
 * a crop container and a progress indicator, all required. inflate builds the tree, attaches it
 * only when asked and hands the root to bind, which looks the views up in that order and throws on
 * the first one missing.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.tortavik.lens.R;
import com.tortavik.lens.screenshots.StoppableScrollView;

/** View binding of layout/activity_screenshots.xml: its root and every view the code looks up. */
public final class ActivityScreenshotsBinding implements ViewBinding {
    /**
     * Exposed only through getRoot; unlike the children it has no public field.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final StoppableScrollView scrollView;

    @NonNull
    public final LinearLayout cropContainer;

    @NonNull
    public final CircularProgressIndicator progress;

    /**
     * Private: instances come only from bind, once all four views are found.
     */
    private ActivityScreenshotsBinding(@NonNull FrameLayout rootView, @NonNull Toolbar toolbar, @NonNull StoppableScrollView scrollView, @NonNull LinearLayout cropContainer, @NonNull CircularProgressIndicator progress) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.scrollView = scrollView;
        this.cropContainer = cropContainer;
        this.progress = progress;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityScreenshotsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root is neither attached nor given layout params from a
        // parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityScreenshotsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated unattached so the returned view is the layout root, not the parent; a true
        // attachToParent needs a non-null parent, since addView is called on it.
        View root = inflater.inflate(R.layout.activity_screenshots, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityScreenshotsBinding bind(@NonNull View rootView) {
        // Every view below is required: a missing one names its id in the exception.
        int id;
        // Assigning id before each lookup means a break leaves it on the view that was not found,
        // for example R.id.crop_container if only that one is absent.
        missingId: {
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.scroll_view;
            StoppableScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }
            id = R.id.crop_container;
            LinearLayout cropContainer = ViewBindings.findChildViewById(rootView, id);
            if (cropContainer == null) {
                break missingId;
            }
            id = R.id.progress;
            CircularProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }
            // The cast throws ClassCastException if the layout root is not a FrameLayout.
            return new ActivityScreenshotsBinding((FrameLayout) rootView, toolbar, scrollView, cropContainer, progress);
        }
        // getResourceName returns the full name, package:id/entry, for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
