/*
 * Gives typed access to the document_detection layout. inflate builds the view tree with the given
 * inflater and hands its top view to bind. bind casts that view to LinearLayout and fetches the
 * message text and both buttons by id. The top view is stored twice, as root and as dialogLayout,
 * so both fields always refer to the same LinearLayout.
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

public final class DocumentDetectionBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    /**
     * This view is not looked up: bind passes rootView for this parameter too, so it is the root
     * itself.
     */
    @NonNull
    public final LinearLayout dialogLayout;

    @NonNull
    public final TextView messageTextView;

    @NonNull
    public final Button continueButton;

    @NonNull
    public final Button tryAgainButton;

    private DocumentDetectionBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout dialogLayout,
            @NonNull TextView messageTextView,
            @NonNull Button continueButton,
            @NonNull Button tryAgainButton) {
        this.root = rootView;
        this.dialogLayout = dialogLayout;
        this.messageTextView = messageTextView;
        this.continueButton = continueButton;
        this.tryAgainButton = tryAgainButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static DocumentDetectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A non-null parent supplies the layout params; the view is added only on request.
        View root = inflater.inflate(R.layout.document_detection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DocumentDetectionBinding bind(@NonNull View rootView) {
        // findViewById matches the root itself or any of its descendants. The cast throws
        // ClassCastException unless the layout's top view is a LinearLayout.
        return new DocumentDetectionBinding((LinearLayout) rootView,
                (LinearLayout) rootView,
                rootView.findViewById(R.id.message_text_view),
                rootView.findViewById(R.id.continue_button),
                rootView.findViewById(R.id.try_again_button));
    }
}
