/*
 * Binds the whats_app_activity layout: a LinearLayout root holding a LottieAnimationView, a status
 * text and three buttons. The one-argument inflate defers to the three-argument one, which
 * inflates without attaching, adds the root to the parent if asked, and hands it to bind. bind
 * resolves the five children in a fixed order and throws on the first one that is absent, so every
 * public field of a returned binding has been found.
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
import androidx.viewbinding.ViewBindings;
import com.airbnb.lottie.LottieAnimationView;
import com.tortavik.lens.R;

/** View binding of layout/whats_app_activity.xml: its root and every view the code looks up. */
public final class WhatsAppActivityBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot(); bind casts it from the View it was given.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LottieAnimationView animationView;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final Button scanButton;

    @NonNull
    public final Button retryButton;

    @NonNull
    public final Button backToWhatsAppButton;

    /**
     * Called only from bind once all five lookups succeed. The argument order must match the field
     * order there, since three parameters share the Button type and a swap would still compile.
     */
    private WhatsAppActivityBinding(@NonNull LinearLayout rootView, @NonNull LottieAnimationView animationView, @NonNull TextView statusText, @NonNull Button scanButton, @NonNull Button retryButton, @NonNull Button backToWhatsAppButton) {
        this.rootView = rootView;
        this.animationView = animationView;
        this.statusText = statusText;
        this.scanButton = scanButton;
        this.retryButton = retryButton;
        this.backToWhatsAppButton = backToWhatsAppButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WhatsAppActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WhatsAppActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.whats_app_activity, parent, false);
        // Requires a non-null parent when true, as addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WhatsAppActivityBinding bind(@NonNull View rootView) {
        // Every view below is required: a missing one names its id in the exception.
        int id;
        // A break jumps to the code after this block with id holding the lookup that failed. For
        // example, if scan_button is absent, animation_view and status_text are found first, the
        // message names scan_button, and the retry and back buttons are never searched.
        missingId: {
            id = R.id.animation_view;
            LottieAnimationView animationView = ViewBindings.findChildViewById(rootView, id);
            if (animationView == null) {
                break missingId;
            }
            id = R.id.status_text;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }
            id = R.id.scan_button;
            Button scanButton = ViewBindings.findChildViewById(rootView, id);
            if (scanButton == null) {
                break missingId;
            }
            id = R.id.retry_button;
            Button retryButton = ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }
            id = R.id.back_to_whats_app_button;
            Button backToWhatsAppButton = ViewBindings.findChildViewById(rootView, id);
            if (backToWhatsAppButton == null) {
                break missingId;
            }
            return new WhatsAppActivityBinding((LinearLayout) rootView, animationView, statusText, scanButton, retryButton, backToWhatsAppButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
