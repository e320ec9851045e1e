/*
 * Gives typed access to the blur_detected_sheet layout: a LinearLayout root with a message text
 * and three buttons, continue, retake and try again. An instance comes from inflate, which
 * inflates the layout and forwards the tree to bind, or from bind on a tree the caller already
 * holds. bind finds each child by id once, and the fields keep those views.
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

public final class BlurDetectedSheetBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    /**
     * Same object as root, since bind passes rootView twice.
     */
    @NonNull
    public final LinearLayout background;

    @NonNull
    public final TextView messageText;

    @NonNull
    public final Button continueButton;

    @NonNull
    public final Button retakeButton;

    @NonNull
    public final Button tryAgainButton;

    private BlurDetectedSheetBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout background,
            @NonNull TextView messageText,
            @NonNull Button continueButton,
            @NonNull Button retakeButton,
            @NonNull Button tryAgainButton) {
        this.root = rootView;
        this.background = background;
        this.messageText = messageText;
        this.continueButton = continueButton;
        this.retakeButton = retakeButton;
        this.tryAgainButton = tryAgainButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static BlurDetectedSheetBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A non-null parent supplies the layout params; the view is added only on request.
        View root = inflater.inflate(R.layout.blur_detected_sheet, parent, false);
        // A null parent with attachToParent true fails here with a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BlurDetectedSheetBinding bind(@NonNull View rootView) {
        // The root must be a LinearLayout for these casts. Each findViewById result is cast to its
        // parameter's type at this call, so a view of another class throws ClassCastException.
        return new BlurDetectedSheetBinding((LinearLayout) rootView,
                (LinearLayout) rootView,
                rootView.findViewById(R.id.message_text),
                rootView.findViewById(R.id.continue_button),
                rootView.findViewById(R.id.retake_button),
                rootView.findViewById(R.id.try_again_button));
    }
}
