/*
 * Binds the gallery layout, whose top view is a FrameLayout holding a content frame, a progress
 * frame and a circular progress indicator. bind finds the three under the root in that order and
 * throws on the first one that is absent. A returned binding therefore has every field set.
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

/** View binding of layout/gallery.xml: its root and every view the code looks up. */
public final class GalleryBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * Found by id below the root, so it is a different FrameLayout from rootView even though both
     * share the type.
     */
    @NonNull
    public final FrameLayout tortavikLensLytContent;

    @NonNull
    public final FrameLayout progress;

    /**
     * From the Material components library; bind checks only that a view with this id exists and
     * has this class.
     */
    @NonNull
    public final CircularProgressIndicator loadingIndicator;

    private GalleryBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout tortavikLensLytContent, @NonNull FrameLayout progress, @NonNull CircularProgressIndicator loadingIndicator) {
        this.rootView = rootView;
        this.tortavikLensLytContent = tortavikLensLytContent;
        this.progress = progress;
        this.loadingIndicator = loadingIndicator;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static GalleryBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attach, so the returned root has no parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static GalleryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.gallery, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static GalleryBinding bind(@NonNull View rootView) {
        // Every view below is required: a missing one names its id in the exception.
        int id;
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
            id = R.id.loading_indicator;
            // loading_indicator is looked up from the root, not from progress, so it is found
            // wherever it sits under the root.
            CircularProgressIndicator loadingIndicator = ViewBindings.findChildViewById(rootView, id);
            if (loadingIndicator == null) {
                break missingId;
            }
            return new GalleryBinding((FrameLayout) rootView, tortavikLensLytContent, progress, loadingIndicator);
        }
        // The message uses the resource name of the id that failed, for example the name ending in
        // id/progress when that frame is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
