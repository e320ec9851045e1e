/*
 * Wraps the category_item layout: a LinearLayout holding two text views and a selection icon.
 * inflate, with or without a parent, inflates the layout and passes the tree to bind. bind finds
 * the three children with ViewBindings.findChildViewById and fails with the missing id's name if
 * any is absent.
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

/** View binding of layout/category_item.xml: its root and every view the code looks up. */
public final class CategoryItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Not looked up: bind passes the root for both rootView and categoryContainer, so they are one
     * object.
     */
    @NonNull
    public final LinearLayout categoryContainer;

    @NonNull
    public final TextView categoryName;

    @NonNull
    public final TextView categoryType;

    @NonNull
    public final ImageView selectedIcon;

    private CategoryItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout categoryContainer, @NonNull TextView categoryName, @NonNull TextView categoryType, @NonNull ImageView selectedIcon) {
        this.rootView = rootView;
        this.categoryContainer = categoryContainer;
        this.categoryName = categoryName;
        this.categoryType = categoryType;
        this.selectedIcon = selectedIcon;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CategoryItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflate(inflater, null, false): the item is neither attached nor given parent
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CategoryItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.category_item, parent, false);
        // attachToParent true needs a non-null parent, or addView throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CategoryItemBinding bind(@NonNull View rootView) {
        // Every view below is required: a missing one names its id in the exception.
        int id;
        // id is set before each lookup, and a null result breaks out of the block with id still
        // holding that view's id. The return inside the block runs only when all three views are
        // found.
        missingId: {
            id = R.id.category_name;
            TextView categoryName = ViewBindings.findChildViewById(rootView, id);
            if (categoryName == null) {
                break missingId;
            }
            id = R.id.category_type;
            TextView categoryType = ViewBindings.findChildViewById(rootView, id);
            if (categoryType == null) {
                break missingId;
            }
            id = R.id.selected_icon;
            ImageView selectedIcon = ViewBindings.findChildViewById(rootView, id);
            if (selectedIcon == null) {
                break missingId;
            }
            // Casting the root to LinearLayout throws ClassCastException if the layout's root is
            // another type.
            return new CategoryItemBinding((LinearLayout) rootView, (LinearLayout) rootView, categoryName, categoryType, selectedIcon);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
