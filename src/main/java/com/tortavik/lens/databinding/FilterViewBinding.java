/*
 * inflate creates the filter_view tree and passes it to bind, which finds the text input and the
 * icon under the LinearLayout root and keeps all three. The lookups run in a fixed order inside a
 * labeled block. The first one that returns null breaks out, and id still holds the id of the view
 * that was not found.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.tortavik.lens.R;

/** View binding of layout/filter_view.xml: its root and every view the code looks up. */
public final class FilterViewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final EditText filterInput;

    @NonNull
    public final ImageView filterIcon;

    private FilterViewBinding(@NonNull LinearLayout rootView, @NonNull EditText filterInput, @NonNull ImageView filterIcon) {
        this.rootView = rootView;
        this.filterInput = filterInput;
        this.filterIcon = filterIcon;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FilterViewBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the root gets no layout params from a container and
        // stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FilterViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.filter_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FilterViewBinding bind(@NonNull View rootView) {
        // Every view below is required: a missing one names its id in the exception.
        int id;
        // id is set before each lookup, so after a break it names the view that failed. If
        // filter_input is absent, filter_icon is never searched and only filter_input appears in
        // the message.
        missingId: {
            id = R.id.filter_input;
            EditText filterInput = ViewBindings.findChildViewById(rootView, id);
            if (filterInput == null) {
                break missingId;
            }
            id = R.id.filter_icon;
            ImageView filterIcon = ViewBindings.findChildViewById(rootView, id);
            if (filterIcon == null) {
                break missingId;
            }
            return new FilterViewBinding((LinearLayout) rootView, filterInput, filterIcon);
        }
        // getResourceName turns the int id into its package:type/entry name, which makes the
        // message readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
