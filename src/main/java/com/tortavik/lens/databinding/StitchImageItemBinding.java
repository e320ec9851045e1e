/*
 * Binds the stitch_image_item layout. inflate builds the tree, and bind keeps the FrameLayout
 * root, which doubles as container, plus the ImageViewPinchZoom found by the img_photo id. Callers
 * that already hold an inflated row can go straight to bind.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.tortavik.lens.R;
import com.tortavik.lens.customviews.pinchview.ImageViewPinchZoom;

public final class StitchImageItemBinding implements ViewBinding {
    @NonNull
    private final FrameLayout root;

    @NonNull
    public final FrameLayout container;

    @NonNull
    public final ImageViewPinchZoom imgPhoto;

    private StitchImageItemBinding(@NonNull FrameLayout rootView,
            @NonNull FrameLayout container,
            @NonNull ImageViewPinchZoom imgPhoto) {
        this.root = rootView;
        this.container = container;
        this.imgPhoto = imgPhoto;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static StitchImageItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A non-null parent supplies the layout params; the view is added only on request.
        View root = inflater.inflate(R.layout.stitch_image_item, parent, false);
        // Requires a non-null parent when true, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static StitchImageItemBinding bind(@NonNull View rootView) {
        // The root fills both the root and container slots; casting it to FrameLayout throws
        // ClassCastException for any other root type.
        return new StitchImageItemBinding((FrameLayout) rootView,
                (FrameLayout) rootView,
                rootView.findViewById(R.id.img_photo));
    }
}
