/*
 * Binds the tags_fragment layout: a LinearLayout root holding an AppBarLayout, a Toolbar, the
 * FilterView and a RecyclerView. By default inflate builds the tree without a parent, then bind
 * resolves the four children by id in a fixed order. bind returns a binding only if every child is
 * found. A miss stops at the first absent id and raises a NullPointerException naming it, so
 * callers never get a partly filled binding.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.appbar.AppBarLayout;
import com.tortavik.lens.R;
import com.tortavik.lens.customviews.filterview.FilterView;

/** View binding of layout/tags_fragment.xml: its root and every view the code looks up. */
public final class TagsFragmentBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppBarLayout toolbarLayout;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final FilterView filterView;

    @NonNull
    public final RecyclerView recyclerView;

    private TagsFragmentBinding(@NonNull LinearLayout rootView, @NonNull AppBarLayout toolbarLayout, @NonNull Toolbar toolbar, @NonNull FilterView filterView, @NonNull RecyclerView recyclerView) {
        this.rootView = rootView;
        this.toolbarLayout = toolbarLayout;
        this.toolbar = toolbar;
        this.filterView = filterView;
        this.recyclerView = recyclerView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TagsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater ignores the root's layout_ attributes, and the caller is
        // left to attach getRoot() somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TagsFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.tags_fragment, parent, false);
        // attachToParent true with a null parent throws NullPointerException here.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TagsFragmentBinding bind(@NonNull View rootView) {
        // Every view below is required: a missing one names its id in the exception.
        int id;
        missingId: {
            // Lookups run top to bottom, and id is set before each one so the break carries the
            // failing id. toolbar is searched in the whole subtree under the root, not only inside
            // toolbarLayout.
            id = R.id.toolbar_layout;
            AppBarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
            if (toolbarLayout == null) {
                break missingId;
            }
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.filter_view;
            FilterView filterView = ViewBindings.findChildViewById(rootView, id);
            if (filterView == null) {
                break missingId;
            }
            id = R.id.recycler_view;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }
            return new TagsFragmentBinding((LinearLayout) rootView, toolbarLayout, toolbar, filterView, recyclerView);
        }
        // Reached only through a break; getResourceName gives the full package:id/entry name, so
        // the message ends in id/recycler_view when that view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
