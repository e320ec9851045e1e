/*
 * Inflates the cropper library's crop_image_activity layout, whose root view is itself a
 * CropImageView, and exposes that view through a typed field. The inflate overloads create the
 * view and pass it to bind, which casts it and builds the binding, so the root and cropImageView
 * always refer to the same object.
 */
package app.ui.cropimage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.canhub.cropper.CropImageView;
import com.canhub.cropper.R;

public final class CropImageActivityBinding implements ViewBinding {
    @NonNull
    private final CropImageView root;

    @NonNull
    public final CropImageView cropImageView;

    private CropImageActivityBinding(@NonNull CropImageView rootView,
            @NonNull CropImageView cropImageView) {
        this.root = rootView;
        this.cropImageView = cropImageView;
    }

    @Override
    @NonNull
    public CropImageView getRoot() {
        return root;
    }

    @NonNull
    public static CropImageActivityBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and leaves the view detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CropImageActivityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes false here so that the addView below is the only place the view gets attached.
        View root = inflater.inflate(R.layout.crop_image_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CropImageActivityBinding bind(@NonNull View rootView) {
        // Gives a named NullPointerException even though the parameter is marked NonNull.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The layout's root view is itself the crop view
        CropImageView cropImageView = (CropImageView) rootView;

        return new CropImageActivityBinding(cropImageView, cropImageView);
    }
}
