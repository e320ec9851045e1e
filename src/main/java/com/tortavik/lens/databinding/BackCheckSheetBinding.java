/*
 * Gives typed access to the back_check_sheet layout: a LinearLayout root holding a message text
 * and capture and cancel buttons. inflate builds the view tree and hands it to bind, while bind
 * alone wraps a tree that already exists. Either way each child is looked up by id once, and the
 * references stay fixed for the life of the instance.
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

public final class BackCheckSheetBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    /**
     * The very object held in root: bind passes rootView for both, so background and getRoot()
     * always match.
     */
    @NonNull
    public final LinearLayout background;

    @NonNull
    public final TextView messageText;

    @NonNull
    public final Button captureButton;

    @NonNull
    public final Button cancelButton;

    private BackCheckSheetBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout background,
            @NonNull TextView messageText,
            @NonNull Button captureButton,
            @NonNull Button cancelButton) {
        this.root = rootView;
        this.background = background;
        this.messageText = messageText;
        this.captureButton = captureButton;
        this.cancelButton = cancelButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static BackCheckSheetBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A non-null parent supplies the layout params; the view is added only on request.
        View root = inflater.inflate(R.layout.back_check_sheet, parent, false);
        // With attachToParent true, a null parent makes addView throw a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BackCheckSheetBinding bind(@NonNull View rootView) {
        // Both casts need the layout's root to be a LinearLayout, or a ClassCastException is
        // thrown.
        return new BackCheckSheetBinding((LinearLayout) rootView,
                (LinearLayout) rootView,
                rootView.findViewById(R.id.message_text),
                rootView.findViewById(R.id.capture_button),
                rootView.findViewById(R.id.cancel_button));
    }
}
