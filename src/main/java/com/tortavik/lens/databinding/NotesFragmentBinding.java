/*
 * Holds typed references to the notes_fragment layout under a LinearLayout root. The layout has an
 * app bar with a toolbar, two TextInputLayout and TextInputEditText pairs, and a save button.
 * inflate builds the tree, and bind checks every required view in a fixed order. bind returns a
 * fully populated binding or throws for the first absent id.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.tortavik.lens.R;

/** View binding of layout/notes_fragment.xml: its root and every view the code looks up. */
public final class NotesFragmentBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * toolbarLayout and toolbar are found independently from the root; bind does not check that
     * the toolbar sits inside the app bar.
     */
    @NonNull
    public final AppBarLayout toolbarLayout;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final TextInputLayout notesLayout;

    /**
     * Looked up directly from the root, not through notesLayout.
     */
    @NonNull
    public final TextInputEditText notesEditText;

    @NonNull
    public final TextInputLayout externalIdLayout;

    @NonNull
    public final TextInputEditText externalIdEditText;

    @NonNull
    public final Button saveButton;

    private NotesFragmentBinding(@NonNull LinearLayout rootView, @NonNull AppBarLayout toolbarLayout, @NonNull Toolbar toolbar, @NonNull TextInputLayout notesLayout, @NonNull TextInputEditText notesEditText, @NonNull TextInputLayout externalIdLayout, @NonNull TextInputEditText externalIdEditText, @NonNull Button saveButton) {
        this.rootView = rootView;
        this.toolbarLayout = toolbarLayout;
        this.toolbar = toolbar;
        this.notesLayout = notesLayout;
        this.notesEditText = notesEditText;
        this.externalIdLayout = externalIdLayout;
        this.externalIdEditText = externalIdEditText;
        this.saveButton = saveButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static NotesFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent, so no container builds layout params for the root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NotesFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.notes_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NotesFragmentBinding bind(@NonNull View rootView) {
        // Every view below is required: a missing one names its id in the exception.
        int id;
        // The labeled block stands in for seven nested ifs. Each lookup either falls through to
        // the next or breaks out to the shared throw, and the only normal exit is the return at
        // its end.
        missingId: {
            id = R.id.toolbar_layout;
            AppBarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
            if (toolbarLayout == null) {
                break missingId;
            }
            // R.id.toolbar is the same constant other bindings use. The lookup is scoped to this
            // root, so it finds this layout's toolbar.
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.notes_layout;
            TextInputLayout notesLayout = ViewBindings.findChildViewById(rootView, id);
            if (notesLayout == null) {
                break missingId;
            }
            id = R.id.notes_edit_text;
            TextInputEditText notesEditText = ViewBindings.findChildViewById(rootView, id);
            if (notesEditText == null) {
                break missingId;
            }
            id = R.id.external_id_layout;
            TextInputLayout externalIdLayout = ViewBindings.findChildViewById(rootView, id);
            if (externalIdLayout == null) {
                break missingId;
            }
            // Suppose both notes fields are found but external_id_edit_text is not. The break then
            // leaves id set to external_id_edit_text, and save_button is never searched.
            id = R.id.external_id_edit_text;
            TextInputEditText externalIdEditText = ViewBindings.findChildViewById(rootView, id);
            if (externalIdEditText == null) {
                break missingId;
            }
            id = R.id.save_button;
            Button saveButton = ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }
            // The two TextInputLayout values share a type, as do the two TextInputEditText values.
            // Their order here therefore decides which field each view lands in.
            return new NotesFragmentBinding((LinearLayout) rootView, toolbarLayout, toolbar, notesLayout, notesEditText, externalIdLayout, externalIdEditText, saveButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
