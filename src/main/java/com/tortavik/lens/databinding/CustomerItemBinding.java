/*
 * Wraps the customer_item layout: a LinearLayout root with a name TextView and a selected
 * ImageView. Both inflate overloads end in bind, which looks up the two children and throws with
 * the missing view's resource name if either is absent.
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

/** View binding of layout/customer_item.xml: its root and every view the code looks up. */
public final class CustomerItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * itemContainer is the root itself, because bind passes the same cast view for both.
     */
    @NonNull
    public final LinearLayout itemContainer;

    @NonNull
    public final TextView name;

    @NonNull
    public final ImageView selected;

    private CustomerItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout itemContainer, @NonNull TextView name, @NonNull ImageView selected) {
        this.rootView = rootView;
        this.itemContainer = itemContainer;
        this.name = name;
        this.selected = selected;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CustomerItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CustomerItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.customer_item, parent, false);
        if (attachToParent) {
            // With a null parent this throws a NullPointerException, so attach only when a parent
            // is given.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CustomerItemBinding bind(@NonNull View rootView) {
        // Every view below is required: a missing one names its id in the exception.
        int id;
        // The last id assigned before a break is the one whose lookup returned null. For example,
        // if name is found but selected is not, id holds R.id.selected when the block ends.
        missingId: {
            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }
            id = R.id.selected;
            ImageView selected = ViewBindings.findChildViewById(rootView, id);
            if (selected == null) {
                break missingId;
            }
            return new CustomerItemBinding((LinearLayout) rootView, (LinearLayout) rootView, name, selected);
        }
        // Turns the numeric id into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
