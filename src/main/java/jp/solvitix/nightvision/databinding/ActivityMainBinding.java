/*
 * Turns the view tree from the activity_main layout into a set of typed fields. The inflate
 * methods build the tree, optionally add it to a parent, and then hand it to bind. bind looks up
 * each required child by id, casts it to its widget type, and throws a NullPointerException naming
 * the first id it cannot find. Because the private constructor only stores references, a binding
 * can exist only after every lookup has succeeded. getRoot returns the outermost FrameLayout.
 */
package jp.solvitix.nightvision.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import jp.solvitix.nightvision.NightVisionView;
import jp.solvitix.nightvision.R;

public final class ActivityMainBinding implements ViewBinding {

    /**
     * Backs getRoot. bind passes the same view object here and to the public root field, so both
     * refer to one FrameLayout.
     */
    private final FrameLayout rootView;

    /**
     * Not found by an id search. It is the inflated top view cast to FrameLayout, so it is set
     * even though findChildViewById is never called for it.
     */
    public final FrameLayout root;
    public final LinearLayout modeBar;
    public final NightVisionView nightView;
    public final ScrollView settingsScroll;
    public final LinearLayout settingsPanel;
    public final LinearLayout bottomBar;

    public final MaterialButton btnCapture;
    public final MaterialButton btnDim;
    public final MaterialButton btnSwitch;
    public final MaterialButton btnTorch;
    public final MaterialButton btnSettings;

    public final TextView status;
    public final TextView hud;

    private ActivityMainBinding(
            @NonNull FrameLayout rootView,
            @NonNull FrameLayout root,
            @NonNull LinearLayout modeBar,
            @NonNull NightVisionView nightView,
            @NonNull ScrollView settingsScroll,
            @NonNull LinearLayout settingsPanel,
            @NonNull LinearLayout bottomBar,
            @NonNull MaterialButton btnCapture,
            @NonNull MaterialButton btnDim,
            @NonNull MaterialButton btnSwitch,
            @NonNull MaterialButton btnTorch,
            @NonNull MaterialButton btnSettings,
            @NonNull TextView status,
            @NonNull TextView hud
    ) {
        this.rootView = rootView;
        this.root = root;
        this.modeBar = modeBar;
        this.nightView = nightView;
        this.settingsScroll = settingsScroll;
        this.settingsPanel = settingsPanel;
        this.bottomBar = bottomBar;
        this.btnCapture = btnCapture;
        this.btnDim = btnDim;
        this.btnSwitch = btnSwitch;
        this.btnTorch = btnTorch;
        this.btnSettings = btnSettings;
        this.status = status;
        this.hud = hud;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the tree is created detached, and the caller must add getRoot() to a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is always false, so inflate returns the layout's own top view rather than
        // the parent. The parent can still supply layout params for it.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // A single variable tracks the id being looked up, so each throw reports exactly the
        // lookup that failed.
        int id;

        // Lookups run in this fixed order, so only the first missing view is reported. For
        // example, if both bottomBar and status are absent, the message names bottomBar.
        id = R.id.bottomBar;
        LinearLayout bottomBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (bottomBar == null) throw missingId(rootView, id);

        id = R.id.btnCapture;
        // A view that has the right id but a different class fails here with a ClassCastException,
        // not with the missingId message.
        MaterialButton btnCapture = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnCapture == null) throw missingId(rootView, id);

        id = R.id.btnDim;
        MaterialButton btnDim = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnDim == null) throw missingId(rootView, id);

        id = R.id.btnSettings;
        MaterialButton btnSettings = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnSettings == null) throw missingId(rootView, id);

        id = R.id.btnSwitch;
        MaterialButton btnSwitch = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnSwitch == null) throw missingId(rootView, id);

        id = R.id.btnTorch;
        MaterialButton btnTorch = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnTorch == null) throw missingId(rootView, id);

        id = R.id.hud;
        TextView hud = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (hud == null) throw missingId(rootView, id);

        id = R.id.modeBar;
        LinearLayout modeBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (modeBar == null) throw missingId(rootView, id);

        id = R.id.nightView;
        NightVisionView nightView = (NightVisionView) ViewBindings.findChildViewById(rootView, id);
        if (nightView == null) throw missingId(rootView, id);

        // The root layout itself carries the "root" id
        FrameLayout root = (FrameLayout) rootView;

        id = R.id.settingsPanel;
        LinearLayout settingsPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (settingsPanel == null) throw missingId(rootView, id);

        id = R.id.settingsScroll;
        ScrollView settingsScroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
        if (settingsScroll == null) throw missingId(rootView, id);

        id = R.id.status;
        TextView status = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (status == null) throw missingId(rootView, id);

        // The first two arguments are the same object, cast the same way, and fill rootView and
        // root.
        return new ActivityMainBinding(
                (FrameLayout) rootView,
                root,
                modeBar,
                nightView,
                settingsScroll,
                settingsPanel,
                bottomBar,
                btnCapture,
                btnDim,
                btnSwitch,
                btnTorch,
                btnSettings,
                status,
                hud
        );
    }

    @NonNull
    private static NullPointerException missingId(@NonNull View rootView, int id) {
        // getResourceName turns the numeric id into its package:type/name form so the message is
        // readable. It throws Resources.NotFoundException for an id the resources do not know.
        return new NullPointerException("Missing required view with ID: ".concat(
                rootView.getResources().getResourceName(id)
        ));
    }
}
