/*
 * Binds the settings layout, a ScrollView root, to 20 child views: five LinearLayouts, thirteen
 * Switches and two TextViews. inflate builds the tree, attaches it only when asked, and passes it
 * to bind. bind looks up the children one by one with ViewBindings.findChildViewById, which
 * searches below the root but not the root itself. It builds the binding only when all 20 are
 * present. The first absent view ends the search and is named in a NullPointerException, so a
 * returned binding never holds a null field.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.tortavik.lens.R;

/** View binding of layout/settings.xml: its root and every view the code looks up. */
public final class SettingsBinding implements ViewBinding {
    /**
     * Kept private and returned by getRoot(); it is the only field not looked up by id.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final LinearLayout j;

    @NonNull
    public final LinearLayout b;

    @NonNull
    public final Switch k;

    @NonNull
    public final Switch l;

    @NonNull
    public final Switch n;

    @NonNull
    public final LinearLayout c;

    @NonNull
    public final Switch m;

    @NonNull
    public final Switch w;

    @NonNull
    public final Switch o;

    @NonNull
    public final Switch p;

    @NonNull
    public final LinearLayout f;

    @NonNull
    public final Switch q;

    @NonNull
    public final Switch v;

    @NonNull
    public final Switch u;

    @NonNull
    public final Switch r;

    @NonNull
    public final Switch t;

    @NonNull
    public final Switch s;

    @NonNull
    public final LinearLayout i;

    @NonNull
    public final TextView e;

    @NonNull
    public final TextView x;

    /**
     * Called only from bind. The parameters are positional and many share a type, thirteen of them
     * Switch, so reordering them at either end still compiles but wires fields to the wrong views.
     */
    private SettingsBinding(@NonNull ScrollView rootView, @NonNull LinearLayout j, @NonNull LinearLayout b, @NonNull Switch k, @NonNull Switch l, @NonNull Switch n, @NonNull LinearLayout c, @NonNull Switch m, @NonNull Switch w, @NonNull Switch o, @NonNull Switch p, @NonNull LinearLayout f, @NonNull Switch q, @NonNull Switch v, @NonNull Switch u, @NonNull Switch r, @NonNull Switch t, @NonNull Switch s, @NonNull LinearLayout i, @NonNull TextView e, @NonNull TextView x) {
        this.rootView = rootView;
        this.j = j;
        this.b = b;
        this.k = k;
        this.l = l;
        this.n = n;
        this.c = c;
        this.m = m;
        this.w = w;
        this.o = o;
        this.p = p;
        this.f = f;
        this.q = q;
        this.v = v;
        this.u = u;
        this.r = r;
        this.t = t;
        this.s = s;
        this.i = i;
        this.e = e;
        this.x = x;
    }

    /**
     * Returns the ScrollView cast in bind, narrowing ViewBinding's View return type so callers
     * need no cast.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater drops the root's layout_ attributes and attaches
        // nothing, so the caller must place getRoot() itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Giving the parent while telling the inflater not to attach lets the parent's type shape
        // the root's layout params; the optional addView below is the only attach.
        View root = inflater.inflate(R.layout.settings, parent, false);
        // A true flag with a null parent throws NullPointerException from addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SettingsBinding bind(@NonNull View rootView) {
        // Every view below is required: a missing one names its id in the exception.
        int id;
        // Each lookup assigns id first and breaks out of this labelled block on a miss, so the
        // code after the block always sees the id that failed. Order matters only for reporting:
        // if both k and x were absent, j and b are found, the break happens at k, and x is never
        // searched.
        missingId: {
            id = R.id.j;
            LinearLayout j = ViewBindings.findChildViewById(rootView, id);
            if (j == null) {
                break missingId;
            }
            id = R.id.b;
            LinearLayout b = ViewBindings.findChildViewById(rootView, id);
            if (b == null) {
                break missingId;
            }
            id = R.id.k;
            Switch k = ViewBindings.findChildViewById(rootView, id);
            if (k == null) {
                break missingId;
            }
            id = R.id.l;
            Switch l = ViewBindings.findChildViewById(rootView, id);
            if (l == null) {
                break missingId;
            }
            id = R.id.n;
            Switch n = ViewBindings.findChildViewById(rootView, id);
            if (n == null) {
                break missingId;
            }
            id = R.id.c;
            LinearLayout c = ViewBindings.findChildViewById(rootView, id);
            if (c == null) {
                break missingId;
            }
            id = R.id.m;
            Switch m = ViewBindings.findChildViewById(rootView, id);
            if (m == null) {
                break missingId;
            }
            id = R.id.w;
            Switch w = ViewBindings.findChildViewById(rootView, id);
            if (w == null) {
                break missingId;
            }
            id = R.id.o;
            Switch o = ViewBindings.findChildViewById(rootView, id);
            if (o == null) {
                break missingId;
            }
            id = R.id.p;
            Switch p = ViewBindings.findChildViewById(rootView, id);
            if (p == null) {
                break missingId;
            }
            id = R.id.f;
            LinearLayout f = ViewBindings.findChildViewById(rootView, id);
            if (f == null) {
                break missingId;
            }
            id = R.id.q;
            Switch q = ViewBindings.findChildViewById(rootView, id);
            if (q == null) {
                break missingId;
            }
            id = R.id.v;
            Switch v = ViewBindings.findChildViewById(rootView, id);
            if (v == null) {
                break missingId;
            }
            id = R.id.u;
            Switch u = ViewBindings.findChildViewById(rootView, id);
            if (u == null) {
                break missingId;
            }
            id = R.id.r;
            Switch r = ViewBindings.findChildViewById(rootView, id);
            if (r == null) {
                break missingId;
            }
            id = R.id.t;
            Switch t = ViewBindings.findChildViewById(rootView, id);
            if (t == null) {
                break missingId;
            }
            id = R.id.s;
            Switch s = ViewBindings.findChildViewById(rootView, id);
            if (s == null) {
                break missingId;
            }
            id = R.id.i;
            LinearLayout i = ViewBindings.findChildViewById(rootView, id);
            if (i == null) {
                break missingId;
            }
            id = R.id.e;
            TextView e = ViewBindings.findChildViewById(rootView, id);
            if (e == null) {
                break missingId;
            }
            id = R.id.x;
            TextView x = ViewBindings.findChildViewById(rootView, id);
            if (x == null) {
                break missingId;
            }
            // Reached only when all 20 lookups succeeded; the cast throws ClassCastException if
            // the view passed in is not a ScrollView.
            return new SettingsBinding((ScrollView) rootView, j, b, k, l, n, c, m, w, o, p, f, q, v, u, r, t, s, i, e, x);
        }
        // getResourceName yields the full package:id/entry name for the failed id, for example one
        // ending in id/k when k is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
