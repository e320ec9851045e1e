/*
 * Binds the stitching_layout layout to typed fields. inflate creates the tree and passes it to
 * bind, which casts the root to FrameLayout and fetches the preview frame, the image container
 * frame, the scroll view and the image by id. Unlike the retry dialog and stitch item bindings,
 * stitchPreview is found by id rather than taken as the root.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.tortavik.lens.R;

public final class StitchingLayoutBinding implements ViewBinding {
    @NonNull
    private final FrameLayout root;

    @NonNull
    public final FrameLayout stitchPreview;

    @NonNull
    public final FrameLayout lyMainStitchImgContainer;

    @NonNull
    public final ScrollView scrollStitching;

    @NonNull
    public final ImageView imgStitching;

    private StitchingLayoutBinding(@NonNull FrameLayout rootView,
            @NonNull FrameLayout stitchPreview,
            @NonNull FrameLayout lyMainStitchImgContainer,
            @NonNull ScrollView scrollStitching,
            @NonNull ImageView imgStitching) {
        this.root = rootView;
        this.stitchPreview = stitchPreview;
        this.lyMainStitchImgContainer = lyMainStitchImgContainer;
        this.scrollStitching = scrollStitching;
        this.imgStitching = imgStitching;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static StitchingLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A non-null parent supplies the layout params; the view is added only on request.
        View root = inflater.inflate(R.layout.stitching_layout, parent, false);
        // A true flag with a null parent throws NullPointerException from addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static StitchingLayoutBinding bind(@NonNull View rootView) {
        // View.findViewById checks the view it is called on before its descendants, so any of
        // these ids that the root itself carries resolves to the root.
        return new StitchingLayoutBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.stitch_preview),
                rootView.findViewById(R.id.ly_main_stitch_img_container),
                rootView.findViewById(R.id.scroll_stitching),
                rootView.findViewById(R.id.img_stitching));
    }
}
