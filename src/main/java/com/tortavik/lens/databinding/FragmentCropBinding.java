/*
 * Provides typed references to the fragment_crop layout, which holds both a custom painting crop
 * view and a library crop view. inflate builds the tree and calls bind. bind finds each required
 * view under the root in declaration order. It either returns a complete binding or throws for the
 * first absent id.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.canhub.cropper.CropImageView;
import com.tortavik.lens.R;
import com.tortavik.lens.customviews.fingercropview.PaintCropView;

/** View binding of layout/fragment_crop.xml: its root and every view the code looks up. */
public final class FragmentCropBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final ImageView imageView;

    /**
     * The type comes from the app's own customviews package; bind checks only that this view is
     * present and of this class.
     */
    @NonNull
    public final PaintCropView paintCropView;

    @NonNull
    public final CropImageView cropImageView;

    @NonNull
    public final AppCompatButton submitButton;

    private FragmentCropBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull ImageView imageView, @NonNull PaintCropView paintCropView, @NonNull CropImageView cropImageView, @NonNull AppCompatButton submitButton) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.imageView = imageView;
        this.paintCropView = paintCropView;
        this.cropImageView = cropImageView;
        this.submitButton = submitButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCropBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so any layout_ attributes on the root that a parent would turn
        // into layout params are not applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentCropBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_crop, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCropBinding bind(@NonNull View rootView) {
        // Every view below is required: a missing one names its id in the exception.
        int id;
        // ViewBindings.findChildViewById searches the children of rootView and their subtrees, not
        // rootView itself. It returns null if rootView is not a ViewGroup.
        missingId: {
            id = R.id.toolbar;
            // The generic result is cast to Toolbar on assignment. A view with this id but another
            // class therefore throws ClassCastException instead of counting as missing.
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.image_view;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }
            id = R.id.paint_crop_view;
            PaintCropView paintCropView = ViewBindings.findChildViewById(rootView, id);
            if (paintCropView == null) {
                break missingId;
            }
            id = R.id.crop_image_view;
            CropImageView cropImageView = ViewBindings.findChildViewById(rootView, id);
            if (cropImageView == null) {
                break missingId;
            }
            id = R.id.submit_button;
            AppCompatButton submitButton = ViewBindings.findChildViewById(rootView, id);
            if (submitButton == null) {
                break missingId;
            }
            // Reached only when all five lookups have succeeded, so no field of the returned
            // binding is null.
            return new FragmentCropBinding((LinearLayout) rootView, toolbar, imageView, paintCropView, cropImageView, submitButton);
        }
        // id still holds the constant set just before the failed lookup. For example, it is
        // R.id.crop_image_view when the first three views were found and that one was not.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
