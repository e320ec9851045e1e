/*
 * Wraps the finger_crop_alert layout with one typed field per view the code uses. inflate produces
 * the tree, and bind casts its top view to LinearLayout and fetches the title, the message and the
 * confirm button by id. The top view fills both the private root and the public dialogLayout.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.tortavik.lens.R;

public final class FingerCropAlertBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    /**
     * This is the same instance as root, because bind supplies rootView for both parameters.
     */
    @NonNull
    public final LinearLayout dialogLayout;

    @NonNull
    public final TextView titleTextView;

    @NonNull
    public final TextView messageTextView;

    @NonNull
    public final Button confirmButton;

    private FingerCropAlertBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout dialogLayout,
            @NonNull TextView titleTextView,
            @NonNull TextView messageTextView,
            @NonNull Button confirmButton) {
        this.root = rootView;
        this.dialogLayout = dialogLayout;
        this.titleTextView = titleTextView;
        this.messageTextView = messageTextView;
        this.confirmButton = confirmButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static FingerCropAlertBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A non-null parent supplies the layout params; the view is added only on request.
        View root = inflater.inflate(R.layout.finger_crop_alert, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FingerCropAlertBinding bind(@NonNull View rootView) {
        // Lookups run directly on the given view with findViewById, which checks that view and all
        // its descendants. bind therefore works on any tree passed to it, not only one made by
        // inflate.
        return new FingerCropAlertBinding((LinearLayout) rootView,
                (LinearLayout) rootView,
                rootView.findViewById(R.id.title_text_view),
                rootView.findViewById(R.id.message_text_view),
                rootView.findViewById(R.id.confirm_button));
    }
}
