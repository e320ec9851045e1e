/*
 * Wraps the info layout, whose only exposed view is its top FrameLayout. bind looks nothing up and
 * stores that view as both rootView and container.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.tortavik.lens.R;

/** View binding of layout/info.xml: its root and every view the code looks up. */
public final class InfoBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * The same object as rootView, since bind passes the root for both parameters.
     */
    @NonNull
    public final FrameLayout container;

    private InfoBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container) {
        this.rootView = rootView;
        this.container = container;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static InfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static InfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static InfoBinding bind(@NonNull View rootView) {
        // Casting null succeeds in Java, so without this check a null rootView would produce a
        // binding with null fields. Instead bind fails at once with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        return new InfoBinding((FrameLayout) rootView, (FrameLayout) rootView);
    }
}
