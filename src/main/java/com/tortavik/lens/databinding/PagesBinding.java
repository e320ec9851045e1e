/*
 * Provides typed references to the pages layout, a FrameLayout with a top area holding a toolbar
 * and page counter, a RecyclerView, a stitch notice with a close button, a submit button and a
 * floating menu. The menu has labelled rows and a toggle button. inflate builds the tree, and bind
 * looks up all 29 required views from the root in declaration order. bind jumps to a single
 * exception on the first one that is missing. Every field is final and set once in the
 * constructor, so a binding never changes which views it refers to.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tortavik.lens.R;

/** View binding of layout/pages.xml: its root and every view the code looks up. */
public final class PagesBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * A LinearLayout found below the FrameLayout root; the child lookup in bind never matches the
     * root itself.
     */
    @NonNull
    public final LinearLayout topLayout;

    /**
     * R.id.toolbar is shared with other bindings' toolbars, and bind finds the one under this
     * root.
     */
    @NonNull
    public final Toolbar toolbar;

    /**
     * A plain TextView; bind sets no text on it.
     */
    @NonNull
    public final TextView pageCounter;

    /**
     * Only located here; this class attaches no adapter or layout manager.
     */
    @NonNull
    public final RecyclerView pagesList;

    /**
     * Its close button is looked up from the root like every other view, not from inside this
     * layout.
     */
    @NonNull
    public final LinearLayout stitchToast;

    @NonNull
    public final ImageButton closeToastButton;

    /**
     * A LinearLayout separate from floatingGroup; bind requires both.
     */
    @NonNull
    public final LinearLayout floatMenuOverlay;

    /**
     * Typed as LinearLayout, not Button, so callers reach it as a plain container; its text is the
     * separate stitchMoreText field.
     */
    @NonNull
    public final LinearLayout stitchMoreButton;

    @NonNull
    public final TextView stitchMoreText;

    /**
     * One of two submit controls here, alongside submitFab. R.id.submit_button is the same
     * constant FragmentCropBinding uses, and only the root searched keeps the two apart.
     */
    @NonNull
    public final AppCompatButton submitButton;

    @NonNull
    public final LinearLayout floatingGroup;

    /**
     * The first of five rows, in the order category, customer, cost code, tag, notes. Each row has
     * a LinearLayout, a TextView label and a FloatingActionButton.
     */
    @NonNull
    public final LinearLayout categoryRow;

    @NonNull
    public final TextView categoryLabel;

    @NonNull
    public final FloatingActionButton categoryFab;

    @NonNull
    public final LinearLayout customerRow;

    @NonNull
    public final TextView customerLabel;

    @NonNull
    public final FloatingActionButton customerFab;

    @NonNull
    public final LinearLayout costCodeRow;

    @NonNull
    public final TextView costCodeLabel;

    @NonNull
    public final FloatingActionButton costCodeFab;

    @NonNull
    public final LinearLayout tagRow;

    @NonNull
    public final TextView tagLabel;

    @NonNull
    public final FloatingActionButton tagFab;

    @NonNull
    public final LinearLayout notesRow;

    @NonNull
    public final TextView notesLabel;

    @NonNull
    public final FloatingActionButton notesFab;

    /**
     * Unlike the five rows above, the submit label and button have no row container of their own
     * in this binding.
     */
    @NonNull
    public final TextView submitLabel;

    @NonNull
    public final FloatingActionButton submitFab;

    /**
     * The last lookup in bind. If this is the only view missing, every other lookup has already
     * succeeded before the exception is thrown.
     */
    @NonNull
    public final FloatingActionButton toggleFab;

    /**
     * Thirty positional parameters, many of the same type, so the call in bind must list them in
     * exactly this order. A swap between, say, two TextViews compiles and binds the wrong view.
     */
    private PagesBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout topLayout, @NonNull Toolbar toolbar, @NonNull TextView pageCounter, @NonNull RecyclerView pagesList, @NonNull LinearLayout stitchToast, @NonNull ImageButton closeToastButton, @NonNull LinearLayout floatMenuOverlay, @NonNull LinearLayout stitchMoreButton, @NonNull TextView stitchMoreText, @NonNull AppCompatButton submitButton, @NonNull LinearLayout floatingGroup, @NonNull LinearLayout categoryRow, @NonNull TextView categoryLabel, @NonNull FloatingActionButton categoryFab, @NonNull LinearLayout customerRow, @NonNull TextView customerLabel, @NonNull FloatingActionButton customerFab, @NonNull LinearLayout costCodeRow, @NonNull TextView costCodeLabel, @NonNull FloatingActionButton costCodeFab, @NonNull LinearLayout tagRow, @NonNull TextView tagLabel, @NonNull FloatingActionButton tagFab, @NonNull LinearLayout notesRow, @NonNull TextView notesLabel, @NonNull FloatingActionButton notesFab, @NonNull TextView submitLabel, @NonNull FloatingActionButton submitFab, @NonNull FloatingActionButton toggleFab) {
        this.rootView = rootView;
        this.topLayout = topLayout;
        this.toolbar = toolbar;
        this.pageCounter = pageCounter;
        this.pagesList = pagesList;
        this.stitchToast = stitchToast;
        this.closeToastButton = closeToastButton;
        this.floatMenuOverlay = floatMenuOverlay;
        this.stitchMoreButton = stitchMoreButton;
        this.stitchMoreText = stitchMoreText;
        this.submitButton = submitButton;
        this.floatingGroup = floatingGroup;
        this.categoryRow = categoryRow;
        this.categoryLabel = categoryLabel;
        this.categoryFab = categoryFab;
        this.customerRow = customerRow;
        this.customerLabel = customerLabel;
        this.customerFab = customerFab;
        this.costCodeRow = costCodeRow;
        this.costCodeLabel = costCodeLabel;
        this.costCodeFab = costCodeFab;
        this.tagRow = tagRow;
        this.tagLabel = tagLabel;
        this.tagFab = tagFab;
        this.notesRow = notesRow;
        this.notesLabel = notesLabel;
        this.notesFab = notesFab;
        this.submitLabel = submitLabel;
        this.submitFab = submitFab;
        this.toggleFab = toggleFab;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        // Returns the FrameLayout top view, not topLayout.
        return rootView;
    }

    @NonNull
    public static PagesBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience overload: a null parent and no attach.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PagesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToParent false and adding the view separately gives the same tree
        // as attaching. It still returns the layout's own root rather than the parent.
        View root = inflater.inflate(R.layout.pages, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PagesBinding bind(@NonNull View rootView) {
        // Every view below is required: a missing one names its id in the exception.
        int id;
        // The labeled block lets each of the 29 checks leave through one break to a shared throw,
        // instead of using 29 separate throws.
        missingId: {
            // id is reassigned before every lookup, so on a break it holds the constant of the
            // view just searched.
            id = R.id.top_layout;
            LinearLayout topLayout = ViewBindings.findChildViewById(rootView, id);
            if (topLayout == null) {
                break missingId;
            }
            // The children of the root are searched in order and the first match is returned. A
            // duplicate toolbar id in a later child is therefore never reached.
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.page_counter;
            TextView pageCounter = ViewBindings.findChildViewById(rootView, id);
            if (pageCounter == null) {
                break missingId;
            }
            id = R.id.pages_list;
            RecyclerView pagesList = ViewBindings.findChildViewById(rootView, id);
            if (pagesList == null) {
                break missingId;
            }
            id = R.id.stitch_toast;
            LinearLayout stitchToast = ViewBindings.findChildViewById(rootView, id);
            if (stitchToast == null) {
                break missingId;
            }
            id = R.id.close_toast_button;
            // Searched from the root, so the button is found even if it moves out of stitchToast
            // in the layout.
            ImageButton closeToastButton = ViewBindings.findChildViewById(rootView, id);
            if (closeToastButton == null) {
                break missingId;
            }
            id = R.id.float_menu_overlay;
            LinearLayout floatMenuOverlay = ViewBindings.findChildViewById(rootView, id);
            if (floatMenuOverlay == null) {
                break missingId;
            }
            id = R.id.stitch_more_button;
            LinearLayout stitchMoreButton = ViewBindings.findChildViewById(rootView, id);
            if (stitchMoreButton == null) {
                break missingId;
            }
            id = R.id.stitch_more_text;
            TextView stitchMoreText = ViewBindings.findChildViewById(rootView, id);
            if (stitchMoreText == null) {
                break missingId;
            }
            // If submit_button is missing, the nine lookups before it have succeeded and the
            // nineteen after it are skipped.
            id = R.id.submit_button;
            AppCompatButton submitButton = ViewBindings.findChildViewById(rootView, id);
            if (submitButton == null) {
                break missingId;
            }
            id = R.id.floating_group;
            LinearLayout floatingGroup = ViewBindings.findChildViewById(rootView, id);
            if (floatingGroup == null) {
                break missingId;
            }
            id = R.id.category_row;
            LinearLayout categoryRow = ViewBindings.findChildViewById(rootView, id);
            if (categoryRow == null) {
                break missingId;
            }
            id = R.id.category_label;
            TextView categoryLabel = ViewBindings.findChildViewById(rootView, id);
            if (categoryLabel == null) {
                break missingId;
            }
            id = R.id.category_fab;
            // Each FloatingActionButton lookup casts to the Material class. A plain button with
            // this id would throw ClassCastException rather than reach the missing-id branch.
            FloatingActionButton categoryFab = ViewBindings.findChildViewById(rootView, id);
            if (categoryFab == null) {
                break missingId;
            }
            id = R.id.customer_row;
            LinearLayout customerRow = ViewBindings.findChildViewById(rootView, id);
            if (customerRow == null) {
                break missingId;
            }
            id = R.id.customer_label;
            TextView customerLabel = ViewBindings.findChildViewById(rootView, id);
            if (customerLabel == null) {
                break missingId;
            }
            id = R.id.customer_fab;
            FloatingActionButton customerFab = ViewBindings.findChildViewById(rootView, id);
            if (customerFab == null) {
                break missingId;
            }
            id = R.id.cost_code_row;
            LinearLayout costCodeRow = ViewBindings.findChildViewById(rootView, id);
            if (costCodeRow == null) {
                break missingId;
            }
            id = R.id.cost_code_label;
            TextView costCodeLabel = ViewBindings.findChildViewById(rootView, id);
            if (costCodeLabel == null) {
                break missingId;
            }
            id = R.id.cost_code_fab;
            FloatingActionButton costCodeFab = ViewBindings.findChildViewById(rootView, id);
            if (costCodeFab == null) {
                break missingId;
            }
            id = R.id.tag_row;
            LinearLayout tagRow = ViewBindings.findChildViewById(rootView, id);
            if (tagRow == null) {
                break missingId;
            }
            id = R.id.tag_label;
            TextView tagLabel = ViewBindings.findChildViewById(rootView, id);
            if (tagLabel == null) {
                break missingId;
            }
            id = R.id.tag_fab;
            FloatingActionButton tagFab = ViewBindings.findChildViewById(rootView, id);
            if (tagFab == null) {
                break missingId;
            }
            id = R.id.notes_row;
            LinearLayout notesRow = ViewBindings.findChildViewById(rootView, id);
            if (notesRow == null) {
                break missingId;
            }
            id = R.id.notes_label;
            TextView notesLabel = ViewBindings.findChildViewById(rootView, id);
            if (notesLabel == null) {
                break missingId;
            }
            id = R.id.notes_fab;
            FloatingActionButton notesFab = ViewBindings.findChildViewById(rootView, id);
            if (notesFab == null) {
                break missingId;
            }
            id = R.id.submit_label;
            TextView submitLabel = ViewBindings.findChildViewById(rootView, id);
            if (submitLabel == null) {
                break missingId;
            }
            // submit_fab is distinct from submit_button, and both must exist for bind to succeed.
            id = R.id.submit_fab;
            FloatingActionButton submitFab = ViewBindings.findChildViewById(rootView, id);
            if (submitFab == null) {
                break missingId;
            }
            id = R.id.toggle_fab;
            FloatingActionButton toggleFab = ViewBindings.findChildViewById(rootView, id);
            if (toggleFab == null) {
                break missingId;
            }
            // Arguments follow the constructor's parameter order exactly; the root cast needs the
            // layout's top view to be a FrameLayout.
            return new PagesBinding((FrameLayout) rootView, topLayout, toolbar, pageCounter, pagesList, stitchToast, closeToastButton, floatMenuOverlay, stitchMoreButton, stitchMoreText, submitButton, floatingGroup, categoryRow, categoryLabel, categoryFab, customerRow, customerLabel, customerFab, costCodeRow, costCodeLabel, costCodeFab, tagRow, tagLabel, tagFab, notesRow, notesLabel, notesFab, submitLabel, submitFab, toggleFab);
        }
        // For example, with every view present except tag_label, id holds R.id.tag_label here and
        // the message ends with that resource's name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
