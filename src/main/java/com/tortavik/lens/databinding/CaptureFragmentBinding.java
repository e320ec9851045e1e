/*
 * Holds typed references to the views of the capture_fragment layout under a FrameLayout root.
 * These are a CameraX PreviewView, a BoxCanvasView, many buttons, toggle buttons, text and image
 * views grouped in LinearLayouts and FrameLayouts, a RecyclerView, a ProgressBar and a nested
 * stitching section. An instance comes only from bind, either called directly on an existing tree
 * or reached through inflate, which inflates the layout first. bind resolves every id in one pass
 * and hands the results to the private constructor in declaration order, so the fields are fixed
 * once built. The stitching section is held as its own binding object rather than as a view.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.tortavik.lens.R;
import com.tortavik.lens.helpers.BoxCanvasView;

public final class CaptureFragmentBinding implements ViewBinding {
    @NonNull
    private final FrameLayout root;

    /**
     * A CameraX PreviewView shows frames only once a camera Preview use case is given its surface
     * provider, which bind does not do.
     */
    @NonNull
    public final PreviewView viewFinder;

    /**
     * Typed as the app's own BoxCanvasView, so the layout must declare that class at
     * box_canvas_view or bind throws ClassCastException.
     */
    @NonNull
    public final BoxCanvasView boxCanvasView;

    @NonNull
    public final LinearLayout lytLinearGreenBox;

    @NonNull
    public final ImageView photoPreview;

    /**
     * fadeOverlay and scanIndicator are typed as plain View, so only base View methods such as
     * visibility and alpha are available through them.
     */
    @NonNull
    public final View fadeOverlay;

    /**
     * Not a view: it holds what StitchingLayoutBinding.bind returns for the view with id
     * ly_stitching, so its type and members come from that class.
     */
    @NonNull
    public final StitchingLayoutBinding lyStitching;

    @NonNull
    public final LinearLayout topLine;

    @NonNull
    public final ImageView btnClose;

    /**
     * torchButton is the FrameLayout with id torch_button, while the ToggleButton is btnTorch.
     * Read the toggle state from btnTorch, since a FrameLayout has no checked state.
     */
    @NonNull
    public final FrameLayout torchButton;

    @NonNull
    public final ToggleButton btnTorch;

    @NonNull
    public final View scanIndicator;

    @NonNull
    public final Button btnSwitchCamera;

    @NonNull
    public final Button btnInfo;

    @NonNull
    public final Button btnMore;

    @NonNull
    public final TextView checkSideLabel;

    @NonNull
    public final FrameLayout rotateCardView;

    @NonNull
    public final ImageView rotateCardImage;

    @NonNull
    public final LinearLayout lytToast;

    @NonNull
    public final TextView txtToast;

    @NonNull
    public final Button btnToastClose;

    @NonNull
    public final LinearLayout viewTopBox;

    @NonNull
    public final FrameLayout lytZoom;

    /**
     * btnZoom, like btnTorch and btnTorchSession, is a ToggleButton, so isChecked() reports its on
     * or off state.
     */
    @NonNull
    public final ToggleButton btnZoom;

    @NonNull
    public final TextView poweredByBadge;

    @NonNull
    public final FrameLayout layoutTabMeasures;

    /**
     * A RecyclerView shows no items until it has a LayoutManager and an adapter, and bind assigns
     * neither.
     */
    @NonNull
    public final RecyclerView documentTypesRecyclerView;

    @NonNull
    public final LinearLayout viewLeftBox;

    @NonNull
    public final FrameLayout lytGallery;

    @NonNull
    public final Button btnGallery;

    /**
     * Despite the btn prefix this is a FrameLayout. It is distinct from the Button btnGallery and
     * from the ImageView imgLastPhoto.
     */
    @NonNull
    public final FrameLayout btnCamera;

    @NonNull
    public final ImageView imgLastPhoto;

    @NonNull
    public final Button btnBrowse;

    @NonNull
    public final ProgressBar progressAutoCapture;

    /**
     * btnCapture is typed as a TextView, not a Button, so the field exposes only TextView methods,
     * and the layout may declare any TextView subclass at btn_capture.
     */
    @NonNull
    public final TextView btnCapture;

    @NonNull
    public final LinearLayout viewRightBox;

    @NonNull
    public final FrameLayout lytTorchSession;

    /**
     * btnTorchSession is a separate ToggleButton from btnTorch. Nothing in this class links the
     * two, so their checked states are independent unless callers keep them in step.
     */
    @NonNull
    public final ToggleButton btnTorchSession;

    @NonNull
    public final FrameLayout lytSessionPreview;

    @NonNull
    public final ImageView imgSessionPreview;

    @NonNull
    public final FrameLayout lytCounter;

    @NonNull
    public final TextView txtCounter;

    @NonNull
    public final FrameLayout lytGuide;

    @NonNull
    public final ImageView imgGuideAnimation;

    @NonNull
    public final Button btnGuideDismiss;

    /**
     * Parameters arrive in the exact order of bind's arguments. Many share a type, such as the
     * FrameLayouts and Buttons, so swapping two same-typed arguments in bind still compiles but
     * binds each of those fields to the wrong view.
     */
    private CaptureFragmentBinding(@NonNull FrameLayout rootView,
            @NonNull PreviewView viewFinder,
            @NonNull BoxCanvasView boxCanvasView,
            @NonNull LinearLayout lytLinearGreenBox,
            @NonNull ImageView photoPreview,
            @NonNull View fadeOverlay,
            @NonNull StitchingLayoutBinding lyStitching,
            @NonNull LinearLayout topLine,
            @NonNull ImageView btnClose,
            @NonNull FrameLayout torchButton,
            @NonNull ToggleButton btnTorch,
            @NonNull View scanIndicator,
            @NonNull Button btnSwitchCamera,
            @NonNull Button btnInfo,
            @NonNull Button btnMore,
            @NonNull TextView checkSideLabel,
            @NonNull FrameLayout rotateCardView,
            @NonNull ImageView rotateCardImage,
            @NonNull LinearLayout lytToast,
            @NonNull TextView txtToast,
            @NonNull Button btnToastClose,
            @NonNull LinearLayout viewTopBox,
            @NonNull FrameLayout lytZoom,
            @NonNull ToggleButton btnZoom,
            @NonNull TextView poweredByBadge,
            @NonNull FrameLayout layoutTabMeasures,
            @NonNull RecyclerView documentTypesRecyclerView,
            @NonNull LinearLayout viewLeftBox,
            @NonNull FrameLayout lytGallery,
            @NonNull Button btnGallery,
            @NonNull FrameLayout btnCamera,
            @NonNull ImageView imgLastPhoto,
            @NonNull Button btnBrowse,
            @NonNull ProgressBar progressAutoCapture,
            @NonNull TextView btnCapture,
            @NonNull LinearLayout viewRightBox,
            @NonNull FrameLayout lytTorchSession,
            @NonNull ToggleButton btnTorchSession,
            @NonNull FrameLayout lytSessionPreview,
            @NonNull ImageView imgSessionPreview,
            @NonNull FrameLayout lytCounter,
            @NonNull TextView txtCounter,
            @NonNull FrameLayout lytGuide,
            @NonNull ImageView imgGuideAnimation,
            @NonNull Button btnGuideDismiss) {
        this.root = rootView;
        this.viewFinder = viewFinder;
        this.boxCanvasView = boxCanvasView;
        this.lytLinearGreenBox = lytLinearGreenBox;
        this.photoPreview = photoPreview;
        this.fadeOverlay = fadeOverlay;
        this.lyStitching = lyStitching;
        this.topLine = topLine;
        this.btnClose = btnClose;
        this.torchButton = torchButton;
        this.btnTorch = btnTorch;
        this.scanIndicator = scanIndicator;
        this.btnSwitchCamera = btnSwitchCamera;
        this.btnInfo = btnInfo;
        this.btnMore = btnMore;
        this.checkSideLabel = checkSideLabel;
        this.rotateCardView = rotateCardView;
        this.rotateCardImage = rotateCardImage;
        this.lytToast = lytToast;
        this.txtToast = txtToast;
        this.btnToastClose = btnToastClose;
        this.viewTopBox = viewTopBox;
        this.lytZoom = lytZoom;
        this.btnZoom = btnZoom;
        this.poweredByBadge = poweredByBadge;
        this.layoutTabMeasures = layoutTabMeasures;
        this.documentTypesRecyclerView = documentTypesRecyclerView;
        this.viewLeftBox = viewLeftBox;
        this.lytGallery = lytGallery;
        this.btnGallery = btnGallery;
        this.btnCamera = btnCamera;
        this.imgLastPhoto = imgLastPhoto;
        this.btnBrowse = btnBrowse;
        this.progressAutoCapture = progressAutoCapture;
        this.btnCapture = btnCapture;
        this.viewRightBox = viewRightBox;
        this.lytTorchSession = lytTorchSession;
        this.btnTorchSession = btnTorchSession;
        this.lytSessionPreview = lytSessionPreview;
        this.imgSessionPreview = imgSessionPreview;
        this.lytCounter = lytCounter;
        this.txtCounter = txtCounter;
        this.lytGuide = lytGuide;
        this.imgGuideAnimation = imgGuideAnimation;
        this.btnGuideDismiss = btnGuideDismiss;
    }

    /**
     * Returns the FrameLayout that bind received, typed more narrowly than the View that
     * ViewBinding declares.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    /**
     * Each call inflates a fresh tree, so two calls give two independent sets of views and
     * bindings.
     */
    @NonNull
    public static CaptureFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A non-null parent supplies the layout params; the view is added only on request.
        View root = inflater.inflate(R.layout.capture_fragment, parent, false);
        // attachToParent true with a null parent throws a NullPointerException from addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * findViewById searches rootView and its descendants and returns the first view it reaches
     * with each id, so a repeated id resolves to whichever match the tree yields first.
     */
    @NonNull
    public static CaptureFragmentBinding bind(@NonNull View rootView) {
        // findViewById is generic, so each result is cast to the matching constructor parameter
        // type at this call. A layout view of another class throws ClassCastException, and the
        // root itself must be a FrameLayout.
        return new CaptureFragmentBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.view_finder),
                rootView.findViewById(R.id.box_canvas_view),
                rootView.findViewById(R.id.lyt_linear_green_box),
                rootView.findViewById(R.id.photo_preview),
                rootView.findViewById(R.id.fade_overlay),
                StitchingLayoutBinding.bind(rootView.findViewById(R.id.ly_stitching)),
                rootView.findViewById(R.id.top_line),
                rootView.findViewById(R.id.btn_close),
                rootView.findViewById(R.id.torch_button),
                rootView.findViewById(R.id.btn_torch),
                rootView.findViewById(R.id.scan_indicator),
                rootView.findViewById(R.id.btn_switch_camera),
                rootView.findViewById(R.id.btn_info),
                rootView.findViewById(R.id.btn_more),
                rootView.findViewById(R.id.check_side_label),
                rootView.findViewById(R.id.rotate_card_view),
                rootView.findViewById(R.id.rotate_card_image),
                rootView.findViewById(R.id.lyt_toast),
                rootView.findViewById(R.id.txt_toast),
                rootView.findViewById(R.id.btn_toast_close),
                rootView.findViewById(R.id.view_top_box),
                rootView.findViewById(R.id.lyt_zoom),
                rootView.findViewById(R.id.btn_zoom),
                rootView.findViewById(R.id.powered_by_badge),
                rootView.findViewById(R.id.layout_tab_measures),
                rootView.findViewById(R.id.document_types_recycler_view),
                rootView.findViewById(R.id.view_left_box),
                rootView.findViewById(R.id.lyt_gallery),
                rootView.findViewById(R.id.btn_gallery),
                rootView.findViewById(R.id.btn_camera),
                rootView.findViewById(R.id.img_last_photo),
                rootView.findViewById(R.id.btn_browse),
                rootView.findViewById(R.id.progress_auto_capture),
                rootView.findViewById(R.id.btn_capture),
                rootView.findViewById(R.id.view_right_box),
                rootView.findViewById(R.id.lyt_torch_session),
                rootView.findViewById(R.id.btn_torch_session),
                rootView.findViewById(R.id.lyt_session_preview),
                rootView.findViewById(R.id.img_session_preview),
                rootView.findViewById(R.id.lyt_counter),
                rootView.findViewById(R.id.txt_counter),
                rootView.findViewById(R.id.lyt_guide),
                rootView.findViewById(R.id.img_guide_animation),
                rootView.findViewById(R.id.btn_guide_dismiss));
    }
}
