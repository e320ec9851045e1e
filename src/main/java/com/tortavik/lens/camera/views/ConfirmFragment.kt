/*
 * Shows the pages of the current scan session for review after capture or import, and lets the
 * user delete, crop, rotate, add pages, attach extra data and submit. When the view is built,
 * initViews reads the first session's files from SessionManager into the StitchImageAdapter. It
 * then runs the warning dialogs (document, blur, glare, LCD, image size and the check back side)
 * from the flags passed in the arguments. Page changes go to SessionManager first and then to the
 * adapter, and currentPosition, kept up to date by PagesScrollListener, chooses the page each menu
 * action works on. BackSideDetector.state is shared with the capture screens and tells them
 * whether the next photo is a check's back side. Submitting hands control to the host activity's
 * DocumentProcessingListener.
 */
package com.tortavik.lens.camera.views

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.HandlerThread
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Display
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.R
import com.tortavik.lens.camera.adapter.StitchImageAdapter
import com.tortavik.lens.camera.dialogs.BackCheckSheet
import com.tortavik.lens.camera.dialogs.BlurDetectedSheet
import com.tortavik.lens.camera.dialogs.DocumentDetectionDialogFragment
import com.tortavik.lens.camera.dialogs.GlareConfirmDialog
import com.tortavik.lens.camera.dialogs.ImageSizeConfirmDialog
import com.tortavik.lens.camera.dialogs.LcdDetectionConfirmDialog
import com.tortavik.lens.camera.extensions.isNightModeActive
import com.tortavik.lens.camera.listener.DocumentProcessingListener
import com.tortavik.lens.customviews.contentFragment.BaseContentHolderActivity
import com.tortavik.lens.customviews.contentFragment.VisibilityTrackingFragment
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.databinding.PagesBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.BoxCanvasView
import com.tortavik.lens.helpers.CaptureCallback
import com.tortavik.lens.helpers.ColorParser
import com.tortavik.lens.helpers.DialogHelper
import com.tortavik.lens.helpers.DisplayHelper
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.ImageRotator
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.DoubleRounding
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.opencv.ProcessingHandler
import com.tortavik.lens.settings.category.CategoryPickerFragment
import com.tortavik.lens.settings.costcode.CostCodeFragment
import com.tortavik.lens.settings.customers.CustomerSettingsFragment
import com.tortavik.lens.settings.notes.NotesFragment
import com.tortavik.lens.settings.tags.TagsFragment
import com.tortavik.lens.cpp.detectors.checks.BackSideDetector
import java.util.Collections
import org.json.JSONObject
import kotlin.math.floor
import unnamed.FontHelper

/**
 * Answers every warning dialog it shows. The OK answers keep the page and record a preference. The
 * try-again answers delete the flagged page and finish the activity so the photo can be taken
 * again.
 */
class ConfirmFragment : VisibilityTrackingFragment(), BlurDetectedSheet.BlurDetectionListener,
    GlareConfirmDialog.GlareDetectionListener, DocumentDetectionDialogFragment.DocumentDetectionListener,
    BackCheckSheet.BackCheckListener, ImageSizeConfirmDialog.ImageSizeListener, LcdDetectionConfirmDialog.LcdDetectionListener {
    companion object {
        /**
         * Lives in the companion, so all instances share it. onCreate sets it back to true, and
         * the first onResume after that logs the overall processing time once and clears it, so a
         * later resume (coming back from a picker or the crop screen) logs nothing.
         */
        private var isFirstResume = true

        /**
         * Packs the capture results into arguments that the warning dialogs and timing logs read
         * later. A pos of -1 means the last page: a session of 3 pages gives 2, and no session
         * gives 0. A time of 0 makes the matching timing log skip itself.
         */
        fun createConfirmCropFragment(
            pos: Int,
            blurDetected: Boolean = false,
            blurScore: Float = 0.0f,
            glareDetected: Boolean = false,
            isCropped: Boolean = true,
            documentDetected: Boolean = true,
            startOverallTime: Long = 0,
            startProcessTime: Long = 0,
        ): ConfirmFragment {
            val fragment = ConfirmFragment()
            val b = Bundle()
            val actualPos = when (pos) {
                -1 -> SessionManager.getSessionDocuments()?.first()?.sessionSize?.minus(1) ?: 0
                else -> pos
            }
            b.putInt("pos", actualPos)
            b.putBoolean("blur_detected", blurDetected)
            b.putFloat("blur_score", blurScore)
            b.putBoolean("glare_detected", glareDetected)
            b.putBoolean("document_detected", documentDetected)
            b.putBoolean("is_cropped", isCropped)
            b.putLong("start_overall_time", startOverallTime)
            b.putLong("start_process_time", startProcessTime)
            fragment.arguments = b
            return fragment
        }
    }

    /**
     * Derives the visible page from how far the list is scrolled, then rebuilds the options menu
     * so the page counter follows the scroll.
     */
    class PagesScrollListener(val context: Context, val fragment: ConfirmFragment, val adapter: StitchImageAdapter) : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            AnalyticsHelper.log(LensEvent.SUBMIT_DOCUMENT_SCROLLED, context)

            val verticalScrollOffset: Int = fragment.binding.pagesList.computeVerticalScrollOffset()
            val verticalScrollRange: Int = fragment.binding.pagesList.computeVerticalScrollRange()
            val verticalScrollExtent: Int = fragment.binding.pagesList.computeVerticalScrollExtent()
            // Scroll offset as a whole percent of the scrollable distance (range minus extent).
            // For example, offset 500 with range 2000 and extent 1000 gives 500 * 100 / 1000 = 50.
            val percent = (verticalScrollOffset * 100.0 / (verticalScrollRange - verticalScrollExtent).toFloat()).toInt().toFloat()
            val itemCount = adapter.itemCount.toFloat()
            // Each page covers 100 / itemCount percent, a float division. With 4 pages, 50 percent
            // gives 50 / 25 = 2.0, which floors to page index 2.
            val percentQuotient = percent.toDouble() / (100 / itemCount)
            val flooredPercentQuotient = floor(percentQuotient).toInt()
            // At 100 percent the quotient equals itemCount (4 with 4 pages), one past the end, so
            // it is mapped to the last index, 3.
            fragment.currentPosition = if (flooredPercentQuotient.toFloat() == itemCount) {
                flooredPercentQuotient - 1
            } else {
                flooredPercentQuotient
            }
            fragment.requireActivity().invalidateOptionsMenu()
        }

    }

    /**
     * A LinearLayoutManager without predictive item animations, so rebuilding the adapter while
     * pages are added or removed does not trip the RecyclerView's consistency checks.
     */
    private class LinearLayoutManagerWrapper(context: Context) : LinearLayoutManager(context) {

        override fun supportsPredictiveItemAnimations(): Boolean = false

    }

    /**
     * File names of the first session's pages. Assigned in setupDocumentList and again after
     * processing or redo, and read by edit, rotate, the page counters and the image size check.
     */
    private lateinit var binding: PagesBinding
    private lateinit var preferences: AppPreferences
    private lateinit var list: ArrayList<String>

    /**
     * Built once by initWorkerThread on workerThread's looper. The isInitialized check there stops
     * a second handler from being built.
     */
    private lateinit var processingWorker: ProcessingHandler
    private var workerThread: HandlerThread? = null

    /**
     * Set in onAttach only when the host activity implements the interface. While it is null,
     * submitPackage logs but saves nothing.
     */
    private var documentProcessingListener: DocumentProcessingListener? = null

    /**
     * All four animations are loaded in setupFabMenu, which runs only when the floatMenu setting
     * is on, and are used by onToggleFabClicked.
     */
    private lateinit var fabOpenAnimation: Animation
    private lateinit var fabCloseAnimation: Animation
    private lateinit var fabRotateClockAnimation: Animation
    private lateinit var fabRotateAntiClockAnimation: Animation

    /**
     * Replaced by every setupDocumentList call and null before the first one, so its users reach
     * it through null-checked calls.
     */
    private var adapter: StitchImageAdapter? = null

    /**
     * Called by the adapter when a page's delete control is used, and also by the try-again
     * answers of the warning dialogs, with the page index and its path.
     */
    private val adapterDeleteListener = object : StitchImageAdapter.AdapterCallback {
        override fun onDelete(i: Int, uploadItem: String) {
            // In check sequence mode index 1 holds the back side, so removing it clears the
            // session's back-side flag. Every deletion in this mode sets
            // BackSideDetector.state.isBackSide to true.
            val isCheckMode = isCheckSequenceMode()
            if (isCheckMode) {
                if (i == 1) {
                    SessionManager.getSessionDocuments()?.first()?.hasCheckBackSide = false
                }
                BackSideDetector.state.isBackSide = true
            }

            // When preferences count images and undetected documents may not be submitted, one
            // deletion removes every image and drops the whole session. Otherwise only page i is
            // removed from the session and the adapter.
            if (preferences.imagesCount > 0
                && !TortavikLensHelper.settings.allowSubmitUndetectedDocsIsOn
            ) {
                adapter?.deleteImages()
                SessionManager.dropSession()
            } else {
                // The adapter lists the session's own files, so removing the page from the
                // session (file and meta) is enough.
                SessionManager.removeFromSession(i)
                adapter?.notifyItemRemoved(i)
            }
            // Refreshes the add-photo label with the new page count.
            updateCollectFields()

            // No pages left means nothing to review, so the session is reset and the activity
            // closes.
            if (adapter?.itemCount == 0) {
                dropSessionAndFinish()
            }
        }
    }


    /**
     * Page to scroll to on the first list build, taken from the pos argument. setupDocumentList
     * clears it after use, so later rebuilds do not jump back to it.
     */
    private var restoredPosition: Int? = null
    /**
     * Index of the page the menu actions work on. Public so PagesScrollListener can set it, and
     * lowered by deleteCurrentDocument.
     */
    var currentPosition = 0

    private var container: ViewGroup? = null

    /**
     * True in check sequence mode while only the front side is captured. The submit button then
     * reads Next and closes the screen to capture the back, instead of submitting.
     */
    private var isSingleCheckSide = false

    /**
     * Becomes true when a reprocessed photo arrives and false again in redoCapture.
     * onPrepareOptionsMenu reads it to decide whether the redo item shows.
     */
    private var isRedoAvailable: Boolean? = false
    /**
     * Starts from the is_cropped argument, then follows the checks-detected result of each
     * reprocessed photo.
     */
    private var isGeometricCorrectionAvailable: Boolean? = true

    private var lastTitle: String = ""

    /**
     * Removes the page at currentPosition without asking. delete() is the entry point that asks
     * for confirmation first.
     */
    private fun deleteCurrentDocument() {
        Logger.d("MENU", "delete position: $currentPosition")
        AnalyticsHelper.log(
            event = LensEvent.SUBMIT_DOCUMENT_REMOVE,
            context = context,
            parameterName = EventParameter.ACTION,
            parameterValue = true.toString()
        )
        // Only check sequence mode tracks which page is the front and which is the back.
        if (isCheckSequenceMode()) {
            if (currentPosition == 1) {
                SessionManager.getSessionDocuments()?.first()?.hasCheckBackSide = false
            }
            // Evaluated before removeFromSession below, so the file count here still includes the
            // page being removed.
            isSingleCheckSide = SessionManager.getSessionDocuments()?.first()?.files?.size == 2
            // Refreshes the button label. Two files before removal leave one, so the label becomes
            // Next.
            setupSubmitButton()
        }
        // The page leaves the session before the adapter is told about it, so the adapter's rebind
        // sees the shortened data.
        SessionManager.removeFromSession(currentPosition)
        adapter?.notifyItemRemoved(currentPosition)
        // Keeps the stored gallery counter equal to the pages still in the session.
        preferences.galleryCounter = SessionManager.getSessionDocuments()?.first()?.sessionSize ?: 0
        // Steps back one page so the index stays in range after the last page is removed. Deleting
        // index 2 of 3 leaves index 1, and index 0 stays 0.
        if (currentPosition > 0) {
            currentPosition--
        }
        binding.pagesList.scrollToPosition(currentPosition)
        // Rebuilds the menu so the counter and the add-page items follow the new count.
        requireActivity().invalidateOptionsMenu()
        updateCollectFields()

        // Shows files of the first session over pages in list, and 1 when there is no session.
        binding.pageCounter.text = "${SessionManager.getSessionDocuments()?.first()?.files?.size ?: 1}/${list.size}"
        if (adapter?.itemCount == 0) {
            dropSessionAndFinish()
        }
    }


    /**
     * Asks for confirmation, and only the positive answer deletes the page. Both answers are
     * logged with the ACTION parameter. Returns at once when the fragment has no context.
     */
    fun delete() {
        val context = context ?: return
        DialogHelper.askConfirm(
            context = context,
            title = getString(R.string.tortavik_lens_delete),
            message = getString(R.string.tortavik_lens_delete_document),
            positiveTextRes = R.string.tortavik_lens_delete_document_yes,
            onPositive = {
                deleteCurrentDocument()
            },
            negativeTextRes = R.string.tortavik_lens_delete_document_no,
            onNegative = {
                AnalyticsHelper.log(
                    event = LensEvent.SUBMIT_DOCUMENT_REMOVE,
                    context = context,
                    parameterName = EventParameter.ACTION,
                    parameterValue = false.toString()
                )
            }
        )
    }

    /**
     * Opens the manual crop screen for the page at currentPosition, passing its file name and
     * index. Returns when there are no pages or the index is past the end.
     */
    fun edit() {
        if (list.isEmpty() || currentPosition >= list.size)
            return

        val currentPage = list[currentPosition]

        val fragment = CropFingerImageFragment.createCropFingerImageFragment(currentPage, currentPosition)
        startFragment(fragment, AnimationsHelper.APPEAR_FROM_RIGHT)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment is passed as lifecycle owner, so the callback is active only while the
        // fragment is started and is removed when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(
                true // default to enabled
            ) {
                override fun handleOnBackPressed() {
                    onBack(true)
                }
            }
        )
        // submitPackage relies on this listener. Hosts that do not implement it leave the field
        // null.
        if(activity is DocumentProcessingListener) {
            documentProcessingListener = activity as DocumentProcessingListener
        }
    }

    /**
     * Always consumes the back press. SubmitActivity gets the cancel flow, which drops the
     * session. Any other host gets the close flow, which only finishes the activity.
     */
    override fun onBack(withVibration: Boolean): Boolean {
        hideProgress()
        if (activity is SubmitActivity) {
            onCancelCapturing()
        } else {
            onCloseConfirmation()
        }
        return true
    }

    /**
     * Answer from BackCheckSheet when the back side is skipped: the flag is cleared, so the next
     * photo is not treated as a back side.
     */
    override fun onCancelBackCheck(): Boolean {
        BackSideDetector.state.isBackSide = false
        return true
    }

    /**
     * Answer from BackCheckSheet when the back side is wanted: the flag is set and the activity
     * finishes so the back can be captured.
     */
    override fun onCaptureBackCheck(): Boolean {
        BackSideDetector.state.isBackSide = true
        activity?.finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Reset for each new instance, so every confirm screen logs its overall time once.
        isFirstResume = true
        // Arguments.getInt returns 0 when pos is missing, so the list then starts at the first
        // page.
        restoredPosition = arguments?.getInt("pos")

        // Leave full screen mode
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Inflates the menu, then sets which items show from the settings, the page count and the
     * document type. When neither colour string parses, the icons stay untinted.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_confirm, menu)
        val context = requireContext()

        // tint navigation icon color
        val textColor = if (context.isNightModeActive()) {
            ColorParser.colorFromString(TortavikLensHelper.settings.toolbarIconsDarkColor)
        } else {
            ColorParser.colorFromString(TortavikLensHelper.settings.toolbarIconsColor)
        }

        textColor?.let { toolbarIconColor ->
            val colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                toolbarIconColor,
                BlendModeCompat.SRC_ATOP
            )

            // mutate keeps the colour filter on this drawable instead of on the state it shares
            // with other uses of the same resource.
            binding.toolbar.navigationIcon?.mutate()
            binding.toolbar.navigationIcon?.colorFilter = colorFilter

            for (i in 0 until menu.size()) {
                val menuItem = menu.getItem(i)
                menuItem.icon?.mutate()
                menuItem.icon?.colorFilter = colorFilter
            }
        }

        val itemStitch = menu.findItem(R.id.menu_stitch)
        val itemStitchTitle = menu.findItem(R.id.menu_stitch_title)
        val itemEdit = menu.findItem(R.id.menu_edit)
        val itemRotate = menu.findItem(R.id.menu_rotate)
        val itemDelete = menu.findItem(R.id.menu_delete)

        // Nothing below runs before the adapter exists, so the items keep their XML visibility
        // until then.
        adapter?.run {

            // With stitching on, at most one of the two add-page items shows, and only below
            // packageMaxScans pages: with a limit of 5 and 5 pages, both are hidden. Check
            // documents are held to 2 pages.
            if (TortavikLensHelper.settings.stitchIsOn) {
                if (TortavikLensHelper.settings.stitchTitleIsOn) {
                    itemStitch.isVisible = false
                    itemStitchTitle.isVisible = itemCount < TortavikLensHelper.settings.packageMaxScans!!.toInt()
                    if (SessionManager.getSessionDocuments()?.last()
                            ?.documentType == DocumentType.CHECK.value
                    ) {
                        itemStitchTitle.isVisible = itemCount < 2
                    }
                } else {
                    itemStitchTitle.isVisible = false
                    itemStitch.isVisible = itemCount < TortavikLensHelper.settings.packageMaxScans!!.toInt()
                    if (SessionManager.getSessionDocuments()?.last()
                            ?.documentType == DocumentType.CHECK.value
                    ) {
                        itemStitch.isVisible = itemCount < 2
                    }
                }
            } else {
                itemStitch.isVisible = false
                itemStitchTitle.isVisible = false

                // With stitching off, pages can still be added to documents of type OTHER when
                // stitchOtherIsOn is set. stitchTitleIsOn then picks which of the two items shows.
                val currentDocumentType = SessionManager.getSessionDocuments()?.last()?.documentType

                if (TortavikLensHelper.settings.stitchOtherIsOn &&
                    currentDocumentType == DocumentType.OTHER.value
                ) {
                    itemStitchTitle.isVisible = TortavikLensHelper.settings.stitchTitleIsOn == true
                    itemStitch.isVisible = TortavikLensHelper.settings.stitchTitleIsOn == false
                }
            }

            // The per-feature flags are overridden next. pdfEditIsOn shows edit, rotate and
            // delete. Without it, a browsed PDF hides all three and anything else shows them.
            itemEdit.isVisible = TortavikLensHelper.settings.manualCropIsOn == true
            itemRotate.isVisible = TortavikLensHelper.settings.rotateDocIsOn == true

            if (TortavikLensHelper.settings.pdfEditIsOn) {
                itemEdit.isVisible = true
                itemRotate.isVisible = true
                itemDelete.isVisible = true
            } else {
                if (preferences.isPDFBrowse) {
                    itemEdit.isVisible = false
                    itemRotate.isVisible = false
                    itemDelete.isVisible = false
                } else {
                    itemEdit.isVisible = true
                    itemRotate.isVisible = true
                    itemDelete.isVisible = true
                }

            }
            // In check sequence mode the front and back are handled through the submit button, so
            // adding and rotating are hidden whatever the settings say.
            if (isCheckSequenceMode()) {
                itemStitch.isVisible = false
                itemStitchTitle.isVisible = false
                itemRotate.isVisible = false
            }
        }
    }

    /**
     * preferences must be set before anything else reads it. The gallery counter and
     * isSingleCheckSide are computed before initViews, so setupSubmitButton and the dialogs see
     * their values.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        context?.let {
            preferences = AppPreferences(it)
        }
        preferences.galleryCounter = SessionManager.getSessionDocuments()?.first()?.sessionSize ?: 0

        // One file in check sequence mode means only the front side has been captured so far.
        isSingleCheckSide = if (isCheckSequenceMode()) {
            SessionManager.getSessionDocuments()?.first()?.files?.size == 1
        } else {
            false
        }
        binding = PagesBinding.inflate(inflater, container, false)
        
        setHasOptionsMenu(true)

        // Kept for setupFloatingButtons, which builds the page list only when a container was
        // given.
        this.container = container

        initViews()

        logSetupTime()

        return binding.root
    }


    /**
     * Keeps a blurred page and stores it as blurred.
     */
    override fun onOkBlurDetectionClicked(): Boolean {
        preferences.blurDetected = true
        return true
    }

    /**
     * Keeps a page in which no document was found and stores it as not detected.
     */
    override fun onOkDocumentDetectionClicked(): Boolean {
        preferences.documentDetected = false
        return true
    }

    override fun onOkGlareDetectionClicked(): Boolean {
        return true
    }

    override fun onOkImageSizeClicked(): Boolean {
        return true
    }

    /**
     * Handles menu taps. Every branch falls through to the superclass result except the check
     * sequence add branch, which returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_stitch_title, R.id.menu_stitch -> {
                AnalyticsHelper.log(
                    LensEvent.SUBMIT_ADD_DOCUMENT, context,
                    EventParameter.DOCUMENT_QUEUE, adapter?.itemCount.toString()
                )
                adapter?.let { adapter ->
                    if (isCheckSequenceMode()) {
                        val isSinglePage = SessionManager.getSessionDocuments()?.first()?.files?.size == 1

                        if (isSinglePage) {
                            BackSideDetector.state.isBackSide = true
                            activity?.finish()
                        }
                        return true
                    }

                    // A null limit or a full package shows the limit alert, using 0 as the limit
                    // when it is null. Otherwise this screen closes so a page can be added.
                    val packageMaxScans = TortavikLensHelper.settings.packageMaxScans
                    if (packageMaxScans != null
                        && adapter.itemCount < packageMaxScans.toInt()
                    ) {
                        activity?.finish()
                        val preferences = TortavikLensHelper.preferences

                        // Gallery imports reopen the gallery in stitch mode. Other sources only
                        // write a log entry, and finishing returns to the activity below.
                        if (preferences.source == "gallery") {
                            ExportLogsHelper.appendLog("showGallery()", application?.applicationContext)

                            TortavikLensHelper.preferences.setStitchGallery(true)
                            val intent = Intent(TortavikLensHelper.context, GalleryActivity::class.java)
                            // NEW_TASK is set because this activity has just been finished and the
                            // intent is built from TortavikLensHelper.context rather than from an
                            // activity.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        } else {
                            ExportLogsHelper.appendLog("showCamera()", application?.applicationContext)
                        }
                    } else {
                        val context = requireContext()
                        DialogHelper.showAlert(
                            context = context,
                            title = "",
                            message = getString(
                                R.string.tortavik_lens_stitch_package_max_message,
                                packageMaxScans?.toInt() ?: 0
                            )
                        )
                    }
                }
            }
            R.id.menu_delete -> {
                // The index is logged before the confirmation, so a delete that is later cancelled
                // still produces this event.
                AnalyticsHelper.log(
                    event = LensEvent.SUBMIT_DOCUMENT_REMOVE,
                    context = context,
                    parameterName = EventParameter.INDEX,
                    parameterValue = currentPosition.toString()
                )
                delete()
            }
            R.id.menu_edit -> {
                AnalyticsHelper.log(
                    event = LensEvent.SUBMIT_DOCUMENT_CROP,
                    context = context,
                    parameterName = EventParameter.INDEX,
                    parameterValue = currentPosition.toString()
                )
                edit()
            }
            R.id.menu_magic -> {
                // Only records a preference. The page itself is not changed here.
                markGeometricCorrectionApplied()
            }
            R.id.menu_redo -> {
                redoCapture()
            }
            R.id.menu_rotate -> {
                AnalyticsHelper.log(
                    event = LensEvent.SUBMIT_DOCUMENT_ROTATE,
                    context = context,
                    parameterName = EventParameter.INDEX,
                    parameterValue = currentPosition.toString()
                )
                rotateDocument()
            }
            R.id.menu_logs -> {
                AnalyticsHelper.log(LensEvent.SUBMIT_SHARE_LOGS, context)
                shareLogs()
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Runs after every invalidateOptionsMenu call (scroll, delete, rotation, processing) and
     * refreshes the counter, redo and logs items.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val itemCounter = menu.findItem(R.id.menu_manual_stitching_counter)
        val itemMagic = menu.findItem(R.id.menu_magic)
        val redo = menu.findItem(R.id.menu_redo)
        val logs = menu.findItem(R.id.menu_logs)

        // The counter shows only for more than one page, and never in check sequence mode. On
        // index 1 of 3 it reads 2/3, tinted with the toolbar icon colour, and the on-screen
        // counter gets the same text.
        if (list.size > 1) {
            itemCounter?.isVisible = !isCheckSequenceMode()

            val context = requireContext()

            val textColor = if (context.isNightModeActive()) {
                ColorParser.colorFromString(TortavikLensHelper.settings.toolbarIconsDarkColor)
            } else {
                ColorParser.colorFromString(TortavikLensHelper.settings.toolbarIconsColor)
            }

            val spanTitle = SpannableString("${(currentPosition + 1)}/${list.size}")

            textColor?.run {
                spanTitle.setSpan(ForegroundColorSpan(this), 0, spanTitle.length, 0)
            }
            itemCounter?.title = spanTitle

            binding.pageCounter.text = "${(currentPosition + 1)}/${list.size}"
        } else {
            itemCounter?.isVisible = false
        }

        isGeometricCorrectionAvailable?.let { isAvailable ->
            if (!isAvailable) {
                itemMagic.isVisible = false
            } else {
                itemMagic.isVisible = preferences.geometricCorrection
            }
        }

        // Redo shows only after a reprocessed photo has arrived, and is hidden again once
        // redoCapture runs.
        isRedoAvailable?.let { isAvailable ->
            if (isAvailable) {
                itemMagic.isVisible = false
                redo.isVisible = true
            } else {
                itemMagic.isVisible = true
                redo.isVisible = false
            }
        }
        itemMagic.isVisible = false
        
        // The hidden logs preference shows the share-logs item whatever the shareLogsIsOn setting
        // says.
        if (preferences.isSecretLogsOn) {
            logs.isVisible = true
        } else {
            logs.isVisible = TortavikLensHelper.settings.shareLogsIsOn
        }
    }

    override fun onResume() {
        super.onResume()
        if (isFirstResume) {
            logOverallTime()
            isFirstResume = false
        }
    }

    /**
     * Clears the blur flag, deletes the flagged page and closes the screen so the photo can be
     * taken again. The page is the pos argument, fixed when the fragment was created. Through
     * onDelete this can drop the whole session.
     */
    override fun onTryAgainBlurDetectionClicked(): Boolean {
        preferences.blurDetected = false
        arguments?.let { args ->
            val i = args.getInt("pos")
            adapter?.let { adapter ->
                val pagePath = adapter.getItemByPosition(i)
                // Only a non-empty path is passed on for deletion.
                if (pagePath.isNotEmpty()) {
                    adapterDeleteListener.onDelete(i, pagePath)
                }
            }
        }
        activity?.finish()
        return true
    }

    /**
     * Same retry flow as for blur, but it stores the document as detected.
     */
    override fun onTryAgainDocumentDetectionClicked(): Boolean {
        preferences.documentDetected = true
        arguments?.let { args ->
            val i = args.getInt("pos")
            adapter?.let { adapter ->
                val pagePath = adapter.getItemByPosition(i)
                if (pagePath.isNotEmpty()) {
                    adapterDeleteListener.onDelete(i, pagePath)
                }
            }
        }
        activity?.finish()
        return true
    }

    /**
     * Same retry flow. It also switches glare detection off in preferences.
     */
    override fun onTryAgainGlareDetectionClicked(): Boolean {
        preferences.glareDetection = false
        arguments?.let { args ->
            val i = args.getInt("pos")
            adapter?.let { adapter ->
                val pagePath = adapter.getItemByPosition(i)
                if (pagePath.isNotEmpty()) {
                    adapterDeleteListener.onDelete(i, pagePath)
                }
            }
        }
        activity?.finish()
        return true
    }

    /**
     * Same retry flow, and it clears preferences.blurDetected.
     */
    override fun onTryAgainImageSizeClicked(): Boolean {
        preferences.blurDetected = false
        arguments?.let { args ->
            val i = args.getInt("pos")
            adapter?.let { adapter ->
                val pagePath = adapter.getItemByPosition(i)
                if (pagePath.isNotEmpty()) {
                    adapterDeleteListener.onDelete(i, pagePath)
                }
            }
        }
        activity?.finish()
        return true
    }

    /**
     * Same retry flow, without changing any preference.
     */
    override fun onTryAgainLCDDetectionClicked(): Boolean {
        arguments?.let { args ->
            val i = args.getInt("pos")
            adapter?.let { adapter ->
                val pagePath = adapter.getItemByPosition(i)
                if (pagePath.isNotEmpty()) {
                    adapterDeleteListener.onDelete(i, pagePath)
                }
            }
        }
        activity?.finish()
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView. A view keeps one click listener, so the listener set here
        // replaces the one setupFloatingButtons put on the submit button.
        setupSubmitButton()
    }



    /**
     * Stores the blur result from the arguments and logs it. For a blurred page it also counts the
     * dialog and shows the sheet. showDocumentDetectionDialog is its only caller, and only for a
     * detected page that is not a back side.
     */
    private fun showBlurDetectedDialog() {
        val blurDetected = arguments?.getBoolean("blur_detected", false) ?: false
        val blurScore = arguments?.getFloat("blur_score", 0f) ?: 0f

        preferences.blurDetected = blurDetected
        preferences.blurScore = blurScore

        val status = if (blurDetected) "detected" else "not_detected"
        AnalyticsHelper.log(
            event = LensEvent.SUBMIT_BLUR_ALERT_SHOW,
            context = context,
            parameterName = EventParameter.STATUS,
            parameterValue = status
        )

        if (blurDetected) {
            preferences.blurDialogCount = preferences.blurDialogCount + 1
            context?.let {
                // The condition is blurDetection together with either auto-capture off or blur
                // checks allowed during auto-capture.
                if (preferences.blurDetection
                    && (
                            !TortavikLensHelper.settings.autoCaptureIsOn
                                    || (TortavikLensHelper.settings.autoCaptureIsOn && TortavikLensHelper.settings.blurDetectionInAutocaptureIsOn)
                            )
                ) {
                    val dialog = BlurDetectedSheet()
                    dialog.setAllowSubmitUndetectedDocsIsOn(TortavikLensHelper.settings.allowSubmitUndetectedDocsIsOn)
                    dialog.show(requireContext(), childFragmentManager, "blur_detected", this)
                }
            }
        }
    }

    /**
     * Logs the seconds from start_process_time until the view is built, rounded by DoubleRounding
     * to one digit. A 0 argument means no start time was passed, and nothing is logged.
     */
    private fun logSetupTime() {
        val processStartTime = arguments?.getLong("start_process_time", 0L) ?: 0L
        if (processStartTime != 0L) {
            val finishTime = (System.currentTimeMillis() - processStartTime).toDouble() / 1000
            ExportLogsHelper.appendLog(
                "UI Confirm fragment set up - Finished, time in seconds: ${DoubleRounding.round(finishTime, 1)}",
                application
            )
            Logger.d("PHOTO_PROCESS", "UI Confirm fragment set up - Finished, time in seconds: ${DoubleRounding.round(finishTime, 1)}")
        }
    }

    /**
     * Same as logSetupTime, but measured from start_overall_time. Only the first onResume after
     * onCreate calls it.
     */
    private fun logOverallTime() {
        val overallStartTime = arguments?.getLong("start_overall_time", 0L) ?: 0L
        if (overallStartTime != 0L) {
            val finishTime = (System.currentTimeMillis() - overallStartTime).toDouble() / 1000
            ExportLogsHelper.appendLog(
                "Overall photo processing - Finished, time in seconds: ${DoubleRounding.round(finishTime, 1)}",
                application
            )
            Logger.d("PHOTO_PROCESS", "Overall photo processing - Finished, time in seconds: ${DoubleRounding.round(finishTime, 1)}")
        }
    }

    /**
     * Cancel flow for SubmitActivity. With at least one page it asks first, and only the positive
     * answer drops the session. With no pages it drops the session at once. Nothing happens while
     * the adapter is null.
     */
    private fun onCancelCapturing() {
        adapter?.run {
            if (itemCount >= 1) {
                context?.let {
                    DialogHelper.askConfirm(
                        context = it,
                        title = it.getString(R.string.tortavik_lens_dlg_title_cancel_capturing),
                        message = it.getString(R.string.tortavik_lens_dlg_message_cancel_capturing),
                        positiveTextRes = R.string.tortavik_lens_cancel_capturing_button_ok,
                        onPositive = {
                            AnalyticsHelper.log(LensEvent.SUBMIT_BACK_CANCEL_SCAN_CONFIRM, it)
                            dropSessionAndFinish()
                        },
                        negativeTextRes = R.string.tortavik_lens_cancel_capturing_button_cancel,
                        onNegative = {
                            AnalyticsHelper.log(LensEvent.SUBMIT_BACK_CANCEL_SCAN_IGNORE, it)
                        }
                    )
                }
            } else {
                dropSessionAndFinish()
            }
        }
    }

    /**
     * Close flow for other hosts. With pages it finishes the activity after confirmation, and
     * without pages it finishes at once. The session is not dropped in either case.
     */
    private fun onCloseConfirmation() {
        adapter?.run {
            activity?.run {
                context?.let {
                    if (itemCount >= 1) {
                        AnalyticsHelper.log(LensEvent.CAMERA_CLOSE_CONFIRMATION, it)
                        DialogHelper.askConfirm(
                            context = it,
                            title = getString(R.string.tortavik_lens_dlg_title_cancel_capturing),
                            message = getString(R.string.tortavik_lens_dlg_message_cancel_capturing),
                            positiveTextRes = R.string.tortavik_lens_cancel_capturing_button_ok,
                            onPositive = {
                                AnalyticsHelper.log(LensEvent.SUBMIT_BACK_CANCEL_SCAN_CONFIRM, this)
                                finish()
                            },
                            negativeTextRes = R.string.tortavik_lens_cancel_capturing_button_cancel,
                            onNegative = {
                                AnalyticsHelper.log(LensEvent.SUBMIT_BACK_CANCEL_SCAN_IGNORE, this)
                            }
                        )
                    } else {
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Resets everything tied to the session: the gallery counter, the session data and the
     * back-side flag. A new session is started right after the old one is dropped, and the
     * activity then finishes.
     */
    private fun dropSessionAndFinish() {
        preferences.galleryCounter = 0
        ExportLogsHelper.appendLog("sessionDropped()", application?.applicationContext)
        ExportLogsHelper.appendLog("showCamera()", application?.applicationContext)

        SessionManager.dropSession()
        SessionManager.startNewSession()
        BackSideDetector.state.isBackSide = false
        activity?.finish()
    }

    /**
     * Shows the no-document sheet or, for a detected page that is not a back side, goes on to the
     * blur check. Gallery and browser sources return early when their detector setting is off, and
     * that also skips the blur check.
     */
    private fun showDocumentDetectionDialog() {
        if (preferences.scanInternalSource == "gallery") {
            if (TortavikLensHelper.settings.galleryDocumentDetectorIsOn == false) return
        }

        if (preferences.scanInternalSource == "browser") {
            if (TortavikLensHelper.settings.browseDocumentDetectorIsOn == false) return
        }

        val documentDetected = arguments?.getBoolean("document_detected", false) ?: false
        val status = if (documentDetected) "detected" else "not_detected"
        AnalyticsHelper.log(
            event = LensEvent.SUBMIT_DOCUMENT_DETECTION_STATUS,
            context = context,
            parameterName = EventParameter.STATUS,
            parameterValue = status
        )
        // A missing document warns only when cropping would have been tried. The camera uses the
        // auto-detect-crop preference, while gallery and browser need their own auto-crop setting.
        // A gallery image with autoCropGalleryIsOn false returns without a dialog.
        if (documentDetected.not() && TortavikLensHelper.settings.showNoDocumentDetectedWarning == true) {
            var documentCropEnabled = false
            if (TortavikLensHelper.preferences.scanInternalSource == "camera") {
                documentCropEnabled = preferences.autoDocumentDetectCrop
            }
            // for gallery and browser
            if (documentCropEnabled.not()) {
                if (!((TortavikLensHelper.preferences.scanInternalSource == "gallery" && TortavikLensHelper.settings.autoCropGalleryIsOn)
                    || (TortavikLensHelper.preferences.scanInternalSource == "browser" && TortavikLensHelper.settings.autoCropBrowserIsOn))) {
                    return
                }
            }

            val dialog = DocumentDetectionDialogFragment()
            dialog.setAllowSubmitUndetectedDocsIsOn(TortavikLensHelper.settings.allowSubmitUndetectedDocsIsOn)
            dialog.show(requireContext(), childFragmentManager, "document_detected", this)
        } else {
            // Back sides skip the blur check.
            if (documentDetected && !BackSideDetector.state.isBackSide) {
                showBlurDetectedDialog()
            }
        }
    }

    /**
     * Logs the glare result from the arguments. The sheet shows only when glare was found and
     * glare detection is on in preferences.
     */
    private fun showGlareDetectedDialog() {
        val glareDetected = arguments?.getBoolean("glare_detected", false) ?: false

        val status = if (glareDetected) "detected" else "not_detected"
        AnalyticsHelper.log(
            event = LensEvent.SUBMIT_GLARE_ALERT_SHOW,
            context = context,
            parameterName = EventParameter.STATUS,
            parameterValue = status
        )

        if (glareDetected) {
            context?.let {
                if ((preferences.glareDetection)) {
                    val dialog = GlareConfirmDialog()
                    dialog.allowSubmitUndetectedDocsIsOn = TortavikLensHelper.settings.allowSubmitUndetectedDocsIsOn
                    dialog.show(requireContext(), childFragmentManager, "glare_detected", this)
                }
            }
        }
    }

    /**
     * Uses the last score in the stored list: "[0.2,0.7]" gives 0.7, which is above 0.5, so the
     * page counts as LCD. Parts that do not parse are dropped, and no score at all gives 0.0. The
     * dialog needs the LCD setting and fraud detection on, and for gallery sources the gallery
     * detector as well.
     */
    private fun showLcdDetectedDialog() {
        preferences.lcdScores?.let { lcdScores ->
            val result = lcdScores.replace("[", "").replace("]", "").split(",").mapNotNull {
                it.toFloatOrNull()
            }.lastOrNull() ?: 0.0f

            val isLcd = result > 0.5f
            ExportLogsHelper.appendLog("LCD $isLcd lastScore: $result scores: ${preferences.lcdScores}")
            if ((TortavikLensHelper.preferences.scanInternalSource != "gallery" ||
                (TortavikLensHelper.preferences.scanInternalSource == "gallery" && TortavikLensHelper.settings.galleryDocumentDetectorIsOn)) &&
                TortavikLensHelper.settings.showLCDIsNotAllowed == true && TortavikLensHelper.settings.fraudDetectionIsOn) {
                if (isLcd) {
                    LcdDetectionConfirmDialog().show(requireContext(), childFragmentManager, "lcd_detected", this)
                }
            }
        }
    }

    /**
     * Checks only the newest page. A page under 200 px wide or 300 px tall, such as 180 x 400,
     * opens the size dialog. A file that fails to decode shows nothing.
     */
    private fun showImageSizeDialogIfNeeded() {
        if (list.isEmpty()) return

        val filePath = list.last()

        context?.let {
            val sourceFile = FilesHelper.getFileByName(context = it, fileName = filePath)
            val bitmap = BitmapFactory.decodeFile(sourceFile.absolutePath)

            if (bitmap != null && (bitmap.width < 200 || bitmap.height < 300)) {
                ImageSizeConfirmDialog().show(requireContext(), childFragmentManager, "image_size", this)
            }
        }
    }

    private fun readAutoCropArgument() {
        // is_cropped defaults to true. Its value is stored and also decides whether geometric
        // correction is offered.
        val isAutoCropped = arguments?.getBoolean("is_cropped", true) ?: true
        preferences.autoCropped = isAutoCropped

        isGeometricCorrectionAvailable = isAutoCropped
    }


    private fun applyCustomFont() {
        FontHelper.applyCustomFont(binding.root, null)
    }

    private fun logScreenShown() {
        AnalyticsHelper.log(
            event = LensEvent.SCREEN_SHOW,
            context = context,
            parameterName = EventParameter.TYPE,
            parameterValue = "submit"
        )
    }

    /**
     * Shows the stitch hint on the first view only, tracked by stitchToastCount. With stitching
     * off the hint stays hidden, and the count still grows.
     */
    private fun updateStitchToast() {
        val toastCount = preferences.stitchToastCount
        if (toastCount < 1) {
            binding.stitchToast.visibility = View.VISIBLE
            preferences.stitchToastCount = toastCount + 1
        } else {
            binding.stitchToast.visibility = View.GONE
        }
        if (!TortavikLensHelper.settings.stitchIsOn) {
            binding.stitchToast.visibility = View.GONE
            preferences.stitchToastCount = (toastCount + 1)
        }

        // reset values initially
        preferences.geometricCorrectionApplied = false
        // Cleared before initViews reaches showBlurDetectedDialog, which stores the blur result
        // from the arguments again.
        preferences.blurDetected = false
    }

    /**
     * Order matters. setupFloatingButtons builds the adapter and list, which the dialogs, the size
     * check and the check counter read. updateStitchToast clears flags before the dialogs set
     * them.
     */
    private fun initViews() {
        setupToolbar()
        applyBackgroundColors()
        updateStitchToast()
        readAutoCropArgument()
        setupFloatingButtons()
        toggleFloatMenu()
        showDocumentDetectionDialog()
        showGlareDetectedDialog()
        showLcdDetectedDialog()
        showImageSizeDialogIfNeeded()
        logScreenShown()
        updateCheckPageCounter()
        initWorkerThread()
        applyCustomFont()
    }

    /**
     * The counter stays hidden unless the last document is a check. In sequence mode it shows
     * files over pages, and the back-side flag decides the page order. Outside sequence mode the
     * back-check sheet may be offered.
     */
    private fun updateCheckPageCounter() {
        binding.pageCounter.visibility = View.GONE
        val documentType = SessionManager.getSessionDocuments()?.last()?.documentType
        if (documentType == DocumentType.CHECK.value) {
            if (TortavikLensHelper.settings.checkSequenceMode) {
                binding.pageCounter.visibility = View.VISIBLE
                binding.pageCounter.text = "${SessionManager.getSessionDocuments()?.first()?.files?.size ?: 1}/${list.size}"
                // The flag being set means the newest page is the back, so the session records
                // that it has one.
                if (BackSideDetector.state.isBackSide) {
                    SessionManager.getSessionDocuments()?.first()?.hasCheckBackSide = true
                } else if (list.size == 2) {
                    // keep the front side of the check first
                    SessionManager.getSessionDocuments()?.first()?.files?.let { files ->
                        Collections.swap(files, 0, 1)
                        // Each page's meta stays at its page's index.
                        Collections.swap(SessionManager.getSessionDocuments()!!.first().meta, 0, 1)
                    }
                    // Both lists were swapped in place, so the adapter redraws every item.
                    adapter?.notifyDataSetChanged()
                    // The back now stands second, as after capturing it, so a rebuilt screen (after crop or a
                    // picker) does not swap again.
                    BackSideDetector.state.isBackSide = true
                }
            } else {
                // Coming back from capturing the back: the flag is cleared and the back-check
                // question is not asked again.
                val backSideState = BackSideDetector.state
                if (backSideState.isBackSide) {
                    backSideState.isBackSide = false
                    return
                }
                // A check with one page asks whether to capture its back side.
                if (TortavikLensHelper.settings.checksBackIsOn) {
                    val files = SessionManager.getSessionDocuments()?.last()?.files
                    if (files != null && files.size == 1 && !TortavikLensHelper.settings.checkSequenceMode) {
                        BackCheckSheet().show(requireContext(), childFragmentManager, "check_detected", this)
                    }
                }
            }
        }
    }

    private fun setupToolbar() {
        (activity as BaseContentHolderActivity).setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationIcon(R.drawable.ic_tortavik_lens_close)
        binding.toolbar.setNavigationOnClickListener {
            onBackClickedFromToolbar(it)
        }

        activity?.let {
            ThemeColorHelper.setSecondaryColorToStatusBar(it)
        }
    }

    private fun onBackClickedFromToolbar(view: View) {
        onBack(true)
    }

    /**
     * Both views get the same configured colour. A null colour leaves the layout's own.
     */
    private fun applyBackgroundColors() {
        context?.let {
            ThemeColorHelper.getBackgroundConfirmationScreen(it)?.let { color ->
                binding.topLayout.setBackgroundColor(color)
            }
            ThemeColorHelper.getBackgroundConfirmationScreen(it)?.let { color ->
                binding.pagesList.setBackgroundColor(color)
            }
        }
    }

    /**
     * Needs both an activity and a context, otherwise nothing is shared.
     */
    private fun shareLogs() {
        activity?.let { activity ->
            context?.let { context ->
                ExportLogsHelper.shareDeveloperMultipleLogs(activity, context)
            }
        }
    }

    /**
     * Builds the page list and wires the add, submit and close-hint buttons. It runs only when
     * there is a context and the container passed to onCreateView.
     */
    private fun setupFloatingButtons() {
        context?.let {
            container?.let { container ->
                setupDocumentList()
                updateCollectFields()
                binding.toolbar.inflateMenu(R.menu.menu_confirm)

                binding.stitchMoreButton.setOnClickListener {
                    AnalyticsHelper.log(
                        event = LensEvent.SUBMIT_ADD_DOCUMENT,
                        context = container.context,
                        parameterName = EventParameter.SOURCE,
                        parameterValue = "buttonStitchMore"
                    )
                    ExportLogsHelper.appendLog("showCamera()", application?.applicationContext)
                    // Finishing returns to the activity below, where the next page is added.
                    activity?.finish()
                }
                binding.submitButton.setOnClickListener {
                    // Disabled before submitting so a second tap is ignored. submitPackage enables
                    // it again when the screen stays open.
                    if (binding.submitButton.isEnabled) {
                        binding.submitButton.isEnabled = false
                        AnalyticsHelper.log(
                            event = LensEvent.SUBMIT_PACKAGE_SUBMITTED,
                            context = container.context,
                            parameterName = EventParameter.SOURCE,
                            parameterValue = "btnSubmit"
                        )
                        submitPackage()
                    }
                }
                binding.closeToastButton.setOnClickListener {
                    AnalyticsHelper.log(
                        event = LensEvent.SUBMIT_CLOSE,
                        context = container.context,
                        parameterName = EventParameter.SOURCE,
                        parameterValue = "close"
                    )
                    binding.stitchToast.visibility = View.GONE
                }
            }
        }
    }


    /**
     * Rebuilds the adapter and re-reads list from the first session on every call (setup,
     * processing, redo, rotation). Item height is the display height minus 150 dp: if 150 dp is
     * 450 px on a 2340 px tall display, items are 1890 px tall. Item width is the display width
     * minus the list margin on both sides.
     */
    private fun setupDocumentList() {
        context?.let { context ->
            val activity = activity
            val display: Display? = activity?.windowManager?.defaultDisplay
            val size = Point()
            display?.getSize(size)
            val width: Int = size.x
            val height: Int = size.y
            adapter = StitchImageAdapter(
                callback = adapterDeleteListener,
                itemHeight = height - DisplayHelper.dpToPx(context, 150),
                itemWidth = width - resources.getDimensionPixelSize(R.dimen.tortavik_lens_stitching_list_margin) * 2,
            )
            // With no session, list becomes an empty list.
            list = SessionManager.getSessionDocuments()?.first()?.files ?: arrayListOf()
            ExportLogsHelper.appendLog("ConfirmFragment - documents: ${list.size}", context)
            binding.pagesList.adapter = adapter
            binding.pagesList.setHasFixedSize(false)
            binding.pagesList.layoutManager = LinearLayoutManagerWrapper(context)
            // restoredPosition applies only on the first build and is cleared right after.
            restoredPosition?.let {
                binding.pagesList.scrollToPosition(it)
            }
            restoredPosition = null
            binding.pagesList.addOnScrollListener(PagesScrollListener(context, this, adapter!!))
        }
    }

    /**
     * Styles the submit button from the settings: height and margins in dp, font, text colour,
     * corner radius, background and a 2 dp border when the border colour parses. The layout must
     * give the button a GradientDrawable background. deleteCurrentDocument calls it again to
     * update the label.
     */
    private fun setupSubmitButton() {
        binding.submitButton.setOnClickListener(::onSubmitClickedFromButton)

        var buttonLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayHelper.dpToPx(requireContext(), TortavikLensHelper.settings.buttonHeight))
        buttonLayoutParams.setMargins(
            DisplayHelper.dpToPx(requireContext(), TortavikLensHelper.settings.buttonHorizontalPadding),
            DisplayHelper.dpToPx(requireContext(), TortavikLensHelper.settings.buttonTopPadding),
            DisplayHelper.dpToPx(requireContext(), TortavikLensHelper.settings.buttonHorizontalPadding),
            DisplayHelper.dpToPx(requireContext(), TortavikLensHelper.settings.buttonTopPadding),
        )
        binding.submitButton.layoutParams = buttonLayoutParams
        binding.submitButton.textSize = TortavikLensHelper.settings.buttonFontSize.toFloat()
        binding.submitButton.typeface = FontHelper.getButtonTypeface()
        binding.submitButton.setTextColor(ThemeColorHelper.getSubmitButtonFontColor(requireContext()))
        val shapeDrawable = (binding.submitButton.background as GradientDrawable).apply {
            cornerRadius = DisplayHelper.dpToPx(requireContext(), TortavikLensHelper.settings.submitButtonCornerRadius).toFloat()
            setColor(ThemeColorHelper.getSubmitButtonBackgroundColor(requireContext()))
        }
        val borderColor = ColorParser.colorFromString(TortavikLensHelper.settings.submitButtonBorderColor)
        borderColor?.let { color ->
            shapeDrawable.setStroke(DisplayHelper.dpToPx(requireContext(), 2), color)
        }

        // Next while only the check's front exists, Submit otherwise.
        binding.submitButton.text = resources.getString(if (isSingleCheckSide) R.string.tortavik_lens_next else R.string.tortavik_lens_submit)
    }

    private fun onSubmitClickedFromButton(view: View) {
        onSubmitClicked()
    }

    /**
     * The enabled check and the disabling stop double taps. submitPackage enables the button again
     * when the screen stays.
     */
    private fun onSubmitClicked() {
        if (binding.submitButton.isEnabled) {
            binding.submitButton.isEnabled = false
            // With only the front captured, the flag tells the capture screen whether the next
            // photo is the back. It is true unless the session already records a back side, and
            // the activity then finishes instead of submitting.
            if (isSingleCheckSide) {
                BackSideDetector.state.isBackSide =
                    !(SessionManager.getSessionDocuments()?.first()?.hasCheckBackSide ?: false)
                activity?.finish()
            } else {
                BackSideDetector.state.isBackSide = false
                AnalyticsHelper.log(
                    event = LensEvent.SUBMIT_PACKAGE_SUBMITTED,
                    context = context,
                    parameterName = EventParameter.SOURCE,
                    parameterValue = "btnSubmit"
                )
                preferences.galleryCounter = 0
                submitPackage()
            }
        }
    }

    private fun submitPackage() {
        // Every submit path (the floating submit too) ends the check, so the next one starts at its front.
        BackSideDetector.state.isBackSide = false
        AnalyticsHelper.log(
            event = LensEvent.SUBMIT_PACKAGE_SUBMITTED_IMAGES,
            context = context,
            parameterName = EventParameter.IMAGES_COUNT,
            parameterValue = SessionManager.getSessionDocuments()?.first()?.files?.size.toString()
        )
        // The host decides what saving means. DocumentBrowserActivity and GalleryActivity start an
        // upload and finish.
        documentProcessingListener?.onSaveDocument()
        // The screen may stay (submitWithoutClose, the sheet asking about several documents), so
        // the button is ready for another tap unless the screen is closing.
        if (activity?.isFinishing == false) binding.submitButton.isEnabled = true
    }

    /**
     * The count is shown only from two pages up: 3 pages give the add-photo string followed by
     * "(3)".
     */
    private fun updateCollectFields() {
        adapter?.let {
            val itemCount = it.itemCount
            if (itemCount > 1) {
                val data = getString(R.string.tortavik_lens_stitch_another_photo) + "(" + it.itemCount + ")"
                binding.stitchMoreText.text = data
            } else {
                binding.stitchMoreText.text = getString(R.string.tortavik_lens_stitch_another_photo)
            }
        }
    }

    /**
     * Colours the float buttons and shows one row for each kind of data the preferences collect,
     * labelled with the current value. Buttons and labels are wired to the same actions.
     */
    private fun setupFabMenu() {
        fabOpenAnimation = AnimationUtils.loadAnimation(context, R.anim.tortavik_lens_fab_close)
        fabCloseAnimation = AnimationUtils.loadAnimation(context, R.anim.tortavik_lens_fab_open)
        fabRotateClockAnimation = AnimationUtils.loadAnimation(context, R.anim.tortavik_lens_fab_rotate_clock)
        fabRotateAntiClockAnimation = AnimationUtils.loadAnimation(context, R.anim.tortavik_lens_fab_rotate_anticlock)

        context?.let {
            // Both states get the same colour, so the tint does not change with state.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_active),
                intArrayOf()
            )
            val colors = intArrayOf(
                ThemeColorHelper.getSecondaryColorFromTortavikSettings(it),
                ThemeColorHelper.getSecondaryColorFromTortavikSettings(it)
            )
            val fabTintList = ColorStateList(states, colors)

            binding.toggleFab.backgroundTintList = fabTintList
            binding.submitFab.backgroundTintList = fabTintList
            binding.categoryFab.backgroundTintList = fabTintList
            binding.costCodeFab.backgroundTintList = fabTintList
            binding.customerFab.backgroundTintList = fabTintList
            binding.tagFab.backgroundTintList = fabTintList
            binding.notesFab.backgroundTintList = fabTintList
        }

        var buttonsCount = 0
        if (preferences.collectCategory) {
            binding.categoryRow.visibility = View.VISIBLE
            if (TortavikLensHelper.settings.category != null) {
                binding.categoryLabel.text = TortavikLensHelper.settings.category?.name
            }
            buttonsCount ++
        } else {
            binding.categoryRow.visibility = View.GONE
        }
        if (preferences.collectTag) {
            binding.tagRow.visibility = View.VISIBLE
            val tagsSelected = TortavikLensHelper.settings.tagsSelected
            if (!tagsSelected.isNullOrEmpty()) {
                binding.tagLabel.text = tagsSelected.joinToString(", ") { tag ->
                    tag.trim()
                }
            }
            buttonsCount ++
        } else {
            binding.tagRow.visibility = View.GONE
        }
        if (preferences.collectProjectCustomer) {
            binding.customerRow.visibility = View.VISIBLE
            if (TortavikLensHelper.settings.customer != null) {
                binding.customerLabel.text = TortavikLensHelper.settings.customer?.name
            }
            buttonsCount ++
        } else {
            binding.customerRow.visibility = View.GONE
        }
        if (preferences.collectCostCodes) {
            binding.costCodeRow.visibility = View.VISIBLE
            if (TortavikLensHelper.settings.costCode != null) {
                binding.costCodeLabel.text = TortavikLensHelper.settings.costCode?.jobFormat
            }
            buttonsCount ++
        } else {
            binding.costCodeRow.visibility = View.GONE
        }
        // Notes and external id share the notes row. The external id label overwrites the notes
        // label, and when both are collected a combined label replaces them.
        var noteExternalIdCount = 0
        if (preferences.collectNotes) {
            binding.notesRow.visibility = View.VISIBLE
            binding.notesLabel.text = getString(R.string.tortavik_lens_add_notes_scanner)
            if (TortavikLensHelper.settings.notes != null) {
                binding.notesLabel.text = TortavikLensHelper.settings.notes
            }
            buttonsCount ++
            noteExternalIdCount++
        } else {
            binding.notesRow.visibility = View.GONE
        }
        if (preferences.collectExternalId) {
            binding.notesRow.visibility = View.VISIBLE
            binding.notesLabel.text = getString(R.string.tortavik_lens_add_external_id)
            if (TortavikLensHelper.settings.externalId != null) {
                binding.notesLabel.text = TortavikLensHelper.settings.externalId
            }
            buttonsCount ++
            noteExternalIdCount ++
        }

        // With no rows to show, the group is hidden and the overlay is shown instead.
        if (buttonsCount > 0) {
            binding.floatingGroup.visibility = View.VISIBLE
            binding.floatMenuOverlay.visibility = View.INVISIBLE
        } else {
            binding.floatingGroup.visibility = View.INVISIBLE
            binding.floatMenuOverlay.visibility = View.VISIBLE
        }

        if (noteExternalIdCount > 1) {
            binding.notesLabel.text = getString(R.string.tortavik_lens_add_extra_data_scanner)
        }

        //listeners
        binding.toggleFab.setOnClickListener {
            onToggleFabClicked(it)
        }
        binding.submitFab.setOnClickListener {
            AnalyticsHelper.log(event = LensEvent.SUBMIT_PACKAGE_SUBMITTED, context = context)
            submitPackage()
        }

        binding.categoryFab.setOnClickListener {
            AnalyticsHelper.log(event = LensEvent.UPFRONT_ADD_CATEGORY, context = context)
            openCategorySelection()
        }
        binding.customerFab.setOnClickListener {
            AnalyticsHelper.log(event = LensEvent.UPFRONT_ADD_CUSTOMER, context = context)
            openCustomerSelection()
        }
        binding.costCodeFab.setOnClickListener {
            AnalyticsHelper.log(event = LensEvent.UPFRONT_ADD_COST_CODE, context = context)
            openCostCodeSelection()
        }
        binding.tagFab.setOnClickListener {
            AnalyticsHelper.log(event = LensEvent.UPFRONT_ADD_TAG, context = context)
            openTagSelection()
        }
        binding.notesFab.setOnClickListener {
            AnalyticsHelper.log(event = LensEvent.UPFRONT_ADD_NOTES, context = context)
            openNotesSelection()
        }

        //set labels listeners
        binding.submitLabel.setOnClickListener {
            AnalyticsHelper.log(event = LensEvent.SUBMIT_PACKAGE_SUBMITTED, context = context)
            submitPackage()
        }
        binding.categoryLabel.setOnClickListener {
            AnalyticsHelper.log(event = LensEvent.UPFRONT_ADD_CATEGORY, context = context)
            openCategorySelection()
        }
        binding.customerLabel.setOnClickListener {
            AnalyticsHelper.log(event = LensEvent.UPFRONT_ADD_CUSTOMER, context = context)
            openCustomerSelection()
        }
        binding.costCodeLabel.setOnClickListener {
            AnalyticsHelper.log(event = LensEvent.UPFRONT_ADD_COST_CODE, context = context)
            openCostCodeSelection()
        }
        binding.tagLabel.setOnClickListener {
            AnalyticsHelper.log(event = LensEvent.UPFRONT_ADD_TAG, context = context)
            openTagSelection()
        }
        binding.notesLabel.setOnClickListener {
            AnalyticsHelper.log(event = LensEvent.UPFRONT_ADD_NOTES, context = context)
            openNotesSelection()
        }
    }

    private fun toggleFloatMenu() {
        // Without the floatMenu setting the group stays hidden and setupFabMenu never runs.
        if (TortavikLensHelper.settings.floatMenu) {
            AnalyticsHelper.log(
                event = LensEvent.UPFRONT_SHOW,
                context = context
            )
            setupFabMenu()
            return
        }
        binding.floatingGroup.visibility = View.INVISIBLE
        binding.floatMenuOverlay.visibility = View.VISIBLE
    }

    /**
     * Starts expanded, so the first tap on the toggle collapses the menu.
     */
    private var isFloatMenuExpanded = true

    /**
     * Collapsing animates the buttons out, hides their labels and makes the buttons unclickable so
     * hidden buttons cannot be tapped. Expanding reverses all three and rotates the toggle back.
     */
    private fun onToggleFabClicked(view: View) {
        if (isFloatMenuExpanded) {
            AnalyticsHelper.log(
                event = LensEvent.UPFRONT_COLLAPSE,
                context = context
            )
            binding.categoryFab.startAnimation(fabOpenAnimation)
            binding.submitFab.startAnimation(fabOpenAnimation)
            binding.tagFab.startAnimation(fabOpenAnimation)
            binding.notesFab.startAnimation(fabOpenAnimation)
            binding.costCodeFab.startAnimation(fabOpenAnimation)
            binding.customerFab.startAnimation(fabOpenAnimation)

            binding.categoryLabel.visibility = View.INVISIBLE
            binding.tagLabel.visibility = View.INVISIBLE
            binding.customerLabel.visibility = View.INVISIBLE
            binding.costCodeLabel.visibility = View.INVISIBLE
            binding.submitLabel.visibility = View.INVISIBLE
            binding.notesLabel.visibility = View.INVISIBLE

            binding.categoryFab.isClickable = false
            binding.tagFab.isClickable = false
            binding.submitFab.isClickable = false
            binding.costCodeFab.isClickable = false
            binding.customerFab.isClickable = false
            binding.notesFab.isClickable = false

            binding.toggleFab.startAnimation(fabRotateClockAnimation)
            isFloatMenuExpanded = false
        } else {
            AnalyticsHelper.log(
                event = LensEvent.UPFRONT_EXPAND,
                context = context
            )
            binding.categoryFab.startAnimation(fabCloseAnimation)
            binding.submitFab.startAnimation(fabCloseAnimation)
            binding.tagFab.startAnimation(fabCloseAnimation)
            binding.notesFab.startAnimation(fabCloseAnimation)
            binding.costCodeFab.startAnimation(fabCloseAnimation)
            binding.customerFab.startAnimation(fabCloseAnimation)

            binding.categoryLabel.visibility = View.VISIBLE
            binding.tagLabel.visibility = View.VISIBLE
            binding.customerLabel.visibility = View.VISIBLE
            binding.costCodeLabel.visibility = View.VISIBLE
            binding.submitLabel.visibility = View.VISIBLE
            binding.notesLabel.visibility = View.VISIBLE

            binding.categoryFab.isClickable = true
            binding.tagFab.isClickable = true
            binding.submitFab.isClickable = true
            binding.costCodeFab.isClickable = true
            binding.customerFab.isClickable = true
            binding.notesFab.isClickable = true

            binding.toggleFab.startAnimation(fabRotateAntiClockAnimation)
            isFloatMenuExpanded = true
        }
    }

    /**
     * Each picker is stacked above this fragment and slides in from the bottom. Returning rebuilds
     * the view through onCreateView.
     */
    private fun openCustomerSelection() {
        val fragment = CustomerSettingsFragment.create()
        startFragmentWithStacking(fragment, AnimationsHelper.APPEAR_FROM_BOTTOM)
    }

    private fun openCostCodeSelection() {
        // The cost code picker receives the current selection so it can start from it.
        val fragment = CostCodeFragment.create(TortavikLensHelper.settings.costCode)
        startFragmentWithStacking(fragment, AnimationsHelper.APPEAR_FROM_BOTTOM)
    }

    private fun openCategorySelection() {
        val fragment = CategoryPickerFragment.create()
        startFragmentWithStacking(fragment, AnimationsHelper.APPEAR_FROM_BOTTOM)
    }

    private fun openTagSelection() {
        val fragment = TagsFragment.create()
        startFragmentWithStacking(fragment, AnimationsHelper.APPEAR_FROM_BOTTOM)
    }

    private fun openNotesSelection() {
        val fragment = NotesFragment.create()
        startFragmentWithStacking(fragment, AnimationsHelper.APPEAR_FROM_BOTTOM)
    }

    /**
     * Starts the worker thread once and builds ProcessingHandler once on its looper. Later calls,
     * as happen when the view is rebuilt, reuse both.
     */
    private fun initWorkerThread() {
        if (workerThread == null) {
            workerThread = HandlerThread("Worker Thread")
            workerThread?.start()
        }

        workerThread?.let { workerThread ->
            if (!::processingWorker.isInitialized) {
                processingWorker = ProcessingHandler(
                    looper = workerThread.looper,
                    callback = object : CaptureCallback {
                        // Both getters resolve on each call, so the application and the activity
                        // must still exist when the handler uses them.
                        override val context: Context
                            get() = application!!.applicationContext

                        override val activity: FragmentActivity
                            get() = requireActivity()

                        override fun onImageProcessingError() {
                            Logger.d("TRACK_CAMERA", "onPhotoProcessingError")
                            hideProgress()
                        }

                        override fun setImageProcessorBusy(busy: Boolean) {
                        }

                        // Stores the new blur and detection results in preferences, adds the file
                        // and its meta to the session, re-reads list and rebuilds the screen for
                        // it.
                        override fun onImageProcessingFinish(
                            filePath: String,
                            isBlurred: Pair<Boolean, Number>,
                            isGlare: Boolean,
                            isChecksDetected: Boolean,
                            documentDetected: Boolean,
                            meta: JSONObject,
                        ) {
                            ExportLogsHelper.appendLog("onPhotoProcessingFinish ConfirmFragment", context)
                            Logger.d("TRACK_CAMERA", "onPhotoProcessingFinish")
                            hideProgress()
                            AppPreferences(context).blurDetected = isBlurred.first
                            AppPreferences(context).blurScore = isBlurred.second.toFloat()
                            AppPreferences(context).documentDetected = documentDetected
                            SessionManager.addToSession(filePath, meta)
                            list = SessionManager.getSessionDocuments()?.first()?.files!!
                            onDocumentsUpdated(isChecksDetected)
                        }

                        override fun onRefreshBoxView() {
                            Logger.d("TRACK_CAMERA", "invalidateHUD")
                        }

                        override val box: BoxCanvasView
                            get() = BoxCanvasView(context)
                    },
                )
            }
        }
    }

    /**
     * Rebuilds the list and the menu after a processed photo. Redo becomes available, and
     * geometric correction follows whether checks were detected.
     */
    private fun onDocumentsUpdated(isChecksDetected:Boolean) {
        setupDocumentList()
        isRedoAvailable = true
        isGeometricCorrectionAvailable = isChecksDetected
        requireActivity().invalidateOptionsMenu()
    }

    private fun markGeometricCorrectionApplied() {
        preferences.geometricCorrectionApplied = true
    }

    /**
     * Drops the adapter entry at currentPosition, updates the session entry at the same index,
     * rebuilds the list at that page and turns redo off.
     */
    private fun redoCapture() {
        preferences.geometricCorrectionApplied = false
        adapter?.delete(currentPosition)
        SessionManager.update(currentPosition, lastTitle)
        list = SessionManager.getSessionDocuments()?.first()?.files!!
        setupDocumentList()

        binding.pagesList.scrollToPosition(currentPosition)

        isRedoAvailable = false
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * True only when the last session document is a check and the checkSequenceMode setting is on.
     * Callers ask each time, so the answer follows changes to the session.
     */
    private fun isCheckSequenceMode(): Boolean {
        val documentType = SessionManager.getSessionDocuments()?.last()?.documentType

        val result =
            documentType == DocumentType.CHECK.value &&
                    TortavikLensHelper.settings.checkSequenceMode

        return result
    }

    /**
     * Used after a rotation. It hides the progress shown by rotateDocument and rebuilds the list
     * at the rotated page.
     */
    private fun refreshDocumentList(position: Int) {
        hideProgress()
        setupDocumentList()
        binding.pagesList.scrollToPosition(position)
    }

    /**
     * Rotates the current page's file on a new background thread, then rebuilds the list on the UI
     * thread at the same page. Returns early when currentPosition equals the page count.
     */
    private fun rotateDocument() {
        if (currentPosition < 0 || currentPosition == list.size) {
            return
        }

        val path = list[currentPosition]

        context?.let { context ->
            val sourceFile = FilesHelper.getFileByName(context = context, fileName = path)

            showProgress()
            Thread {
                try {
                    val storagePath = sourceFile.absolutePath

                    ImageRotator(storagePath).doInBackground()

                    // Skipped when the fragment has no activity any more.
                    activity?.runOnUiThread {
                        refreshDocumentList(currentPosition)
                    }
                } catch (e: Exception) {
                    // A failed rotation only prints the stack trace, and no refresh runs.
                    e.printStackTrace()
                }
            }.start()
        }
    }
}
