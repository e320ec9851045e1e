/*
 * Binds the image_size_dialog layout. inflate produces the tree and hands it to bind, which casts
 * the top view to LinearLayout and fetches a header, a message and two buttons by id. The top view
 * is kept both as the private root and as the public dialogContainer.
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

public final class ImageSizeDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    /**
     * Not a separate view: bind passes rootView here, so it is the same object getRoot returns.
     */
    @NonNull
    public final LinearLayout dialogContainer;

    @NonNull
    public final TextView headerText;

    @NonNull
    public final TextView messageText;

    @NonNull
    public final Button okButton;

    @NonNull
    public final Button tryAgainButton;

    private ImageSizeDialogBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout dialogContainer,
            @NonNull TextView headerText,
            @NonNull TextView messageText,
            @NonNull Button okButton,
            @NonNull Button tryAgainButton) {
        this.root = rootView;
        this.dialogContainer = dialogContainer;
        this.headerText = headerText;
        this.messageText = messageText;
        this.okButton = okButton;
        this.tryAgainButton = tryAgainButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static ImageSizeDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A non-null parent supplies the layout params; the view is added only on request.
        View root = inflater.inflate(R.layout.image_size_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImageSizeDialogBinding bind(@NonNull View rootView) {
        // Constructor arguments are positional, and the two TextViews share a type, as do the two
        // Buttons. Swapping header_text and message_text, or ok_button and try_again_button, would
        // still compile but would bind the wrong views.
        return new ImageSizeDialogBinding((LinearLayout) rootView,
                (LinearLayout) rootView,
                rootView.findViewById(R.id.header_text),
                rootView.findViewById(R.id.message_text),
                rootView.findViewById(R.id.ok_button),
                rootView.findViewById(R.id.try_again_button));
    }
}
