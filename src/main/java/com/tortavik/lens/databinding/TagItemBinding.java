/*
 * Binds the tag_item layout to its LinearLayout root, which also serves as tagContainer, and to a
 * text view and a check-mark image. Both inflate overloads end in bind. bind looks up the two
 * children in a fixed order and builds the binding only when both are found; otherwise it reports
 * the first missing id.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.tortavik.lens.R;

/** View binding of layout/tag_item.xml: its root and every view the code looks up. */
public final class TagItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout tagContainer;

    @NonNull
    public final TextView tagName;

    @NonNull
    public final ImageView checkMark;

    private TagItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout tagContainer, @NonNull TextView tagName, @NonNull ImageView checkMark) {
        this.rootView = rootView;
        this.tagContainer = tagContainer;
        this.tagName = tagName;
        this.checkMark = checkMark;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TagItemBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the inflater drops the root's layout_ attributes, and nothing is
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TagItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.tag_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TagItemBinding bind(@NonNull View rootView) {
        // Every view below is required: a missing one names its id in the exception.
        int id;
        // The labelled block turns each failed lookup into a jump past the return, and id always
        // holds the id just tried; a missing check_mark, for example, leaves id = R.id.check_mark
        // for the message.
        missingId: {
            id = R.id.tag_name;
            TextView tagName = ViewBindings.findChildViewById(rootView, id);
            if (tagName == null) {
                break missingId;
            }
            id = R.id.check_mark;
            ImageView checkMark = ViewBindings.findChildViewById(rootView, id);
            if (checkMark == null) {
                break missingId;
            }
            // tagContainer is the root itself: ViewBindings.findChildViewById searches only below
            // the root, so the root is passed twice instead of being looked up.
            return new TagItemBinding((LinearLayout) rootView, (LinearLayout) rootView, tagName, checkMark);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
