/*
 * Binds the multiple_document_sheet layout. inflate builds the view tree from the given inflater,
 * and bind fetches the message text and the yes and no buttons by id from the top LinearLayout.
 * That top view is held twice, as the private root and as the public background field.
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

public final class MultipleDocumentSheetBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    /**
     * Although it is a separate field, this is the root view itself, passed twice by bind.
     */
    @NonNull
    public final LinearLayout background;

    @NonNull
    public final TextView messageText;

    @NonNull
    public final Button yesButton;

    @NonNull
    public final Button noButton;

    private MultipleDocumentSheetBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout background,
            @NonNull TextView messageText,
            @NonNull Button yesButton,
            @NonNull Button noButton) {
        this.root = rootView;
        this.background = background;
        this.messageText = messageText;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static MultipleDocumentSheetBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A non-null parent supplies the layout params; the view is added only on request.
        View root = inflater.inflate(R.layout.multiple_document_sheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MultipleDocumentSheetBinding bind(@NonNull View rootView) {
        // Each id is searched from rootView down. bind therefore works on any tree that contains
        // these ids with the expected classes, not only one made by inflate.
        return new MultipleDocumentSheetBinding((LinearLayout) rootView,
                (LinearLayout) rootView,
                rootView.findViewById(R.id.message_text),
                rootView.findViewById(R.id.yes_button),
                rootView.findViewById(R.id.no_button));
    }
}
