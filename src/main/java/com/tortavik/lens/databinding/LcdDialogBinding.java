/*
 * Gives typed access to the lcd_dialog layout. inflate builds the tree, and bind casts its top
 * view to LinearLayout and keeps it as both root and dialogContainer. bind then fetches the
 * detection text and the retry button by id.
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

public final class LcdDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    /**
     * Equal to root, because bind supplies rootView for both parameters.
     */
    @NonNull
    public final LinearLayout dialogContainer;

    @NonNull
    public final TextView lcdDetectedText;

    @NonNull
    public final Button tryAgainButton;

    private LcdDialogBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout dialogContainer,
            @NonNull TextView lcdDetectedText,
            @NonNull Button tryAgainButton) {
        this.root = rootView;
        this.dialogContainer = dialogContainer;
        this.lcdDetectedText = lcdDetectedText;
        this.tryAgainButton = tryAgainButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static LcdDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A non-null parent supplies the layout params; the view is added only on request.
        View root = inflater.inflate(R.layout.lcd_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LcdDialogBinding bind(@NonNull View rootView) {
        // findViewById returns the first match in the subtree of the given view, including the
        // view itself. Each result is cast to its parameter type, TextView or Button.
        return new LcdDialogBinding((LinearLayout) rootView,
                (LinearLayout) rootView,
                rootView.findViewById(R.id.lcd_detected_text),
                rootView.findViewById(R.id.try_again_button));
    }
}
