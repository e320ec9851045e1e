/*
 * Lets the user pick several images, shows each one scaled to the container width as a vertical
 * stack of crop views, and lets the user crop one image at a time. It then draws the whole stack
 * into one bitmap and sends it to a processing handler on a worker thread. bitmaps and cropRects
 * are parallel lists, indexed like the container's children. selectedIndex marks the child in crop
 * mode, or -1 when there is none. The toolbar menu switches between the stitch menu and the
 * confirm-crop menu to match that mode. When processing finishes, the results go to preferences,
 * the file joins a fresh session, the upload starts and the activity closes with RESULT_OK.
 */
package com.tortavik.lens.screenshots

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.HandlerThread
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.MainThread
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import com.tortavik.lens.R as AppResources
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.databinding.ActivityScreenshotsBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.BoxCanvasView
import com.tortavik.lens.helpers.CaptureCallback
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.opencv.ProcessingHandler
import com.tortavik.lens.service.UploadDocumentsService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.FileNotFoundException

internal class SelectedScreenShotsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityScreenshotsBinding
    /**
     * Decoded images in pick order; entry i backs the i-th child of cropContainer. A confirmed
     * crop does not replace the entry, so it stays the uncropped original.
     */
    private val bitmaps = mutableListOf<Bitmap>()
    /**
     * Last confirmed crop rectangle for each image, null until one is confirmed, so reopening an
     * image can restore its crop frame.
     */
    private var cropRects = mutableListOf<Rect?>()
    /**
     * Main-thread scope used only for the delayed crop-rect restore; onDestroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var selectedIndex = -1

    /**
     * Returns null when the URI cannot be opened or decoded, and the caller then skips that image.
     */
    private fun loadBitmap(uri: Uri): Bitmap? {
        return try {
            contentResolver.openInputStream(uri)?.use { input -> BitmapFactory.decodeStream(input) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    private fun launchImagePicker() {
        // Reached from onCreate, so registration happens before the activity is started, as the
        // result API requires; a cancelled pick delivers an empty list.
        val launcher = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            checkScreenshotsSelected(uris)
        }
        launcher.launch("image/*")
    }

    private fun checkScreenshotsSelected(uris: List<Uri>) {
        // An empty list leaves everything as it was; otherwise both lists are reset before the new
        // set loads.
        if (uris.isNotEmpty()) {
            bitmaps.clear()
            cropRects.clear()
            uris.forEach { uri ->
                loadBitmap(uri)?.let {
                    bitmaps.add(it)
                    // The null placeholder keeps cropRects aligned with bitmaps, so both share the
                    // index given to addCropView.
                    cropRects.add(null)
                    addCropView(it, bitmaps.lastIndex)
                }
            }
        }
    }

    private fun addCropView(bitmap: Bitmap, index: Int) {
        val cropView = CropImageView(this).apply {
            isAutoZoomEnabled = false
            // Vertical-only cropping moves just the top and bottom edges, so every crop keeps the
            // full width and stacked images line up.
            cropShape = CropImageView.CropShape.RECTANGLE_VERTICAL_ONLY
            val lineColor = getColor(AppResources.color.tortavik_lens_stitch_crop_lines)
            setImageCropOptions(
                CropImageOptions(
                    cropShape = CropImageView.CropShape.RECTANGLE_VERTICAL_ONLY,
                    borderLineThickness = 5.0f,
                    borderLineColor = lineColor,
                    borderCornerThickness = 15.0f,
                    borderCornerColor = lineColor,
                    guidelinesThickness = 5.0f,
                    guidelinesColor = lineColor,
                    backgroundColor = getColor(AppResources.color.tortavik_lens_black_50_transparent)
                )
            )
            // The overlay stays hidden until the user taps this view to crop it.
            isShowCropOverlay = false
        }
        setCropBitmap(bitmap, cropView)
        cropView.setOnClickListener {
            // Taps are ignored while any image is in crop mode, so only one view holds crop mode
            // and selectedIndex stays valid for confirmCrop.
            if (isCropping()) return@setOnClickListener
            selectedIndex = index
            showCropMenu()
            // Reloads the uncropped original so an earlier crop can be widened again;
            // selectedIndex is already set, so setCropBitmap restores the saved rect.
            setCropBitmap(bitmaps[selectedIndex], cropView)
            cropView.isShowCropOverlay = true
        }
        binding.cropContainer.addView(cropView)
    }

    private fun setCropBitmap(bitmap: Bitmap, cropView: CropImageView) {
        // Example: a 1080x2400 image in a 720 px wide container gives a ratio of 2.222 and a
        // 720x1600 scaled bitmap, so the aspect ratio is kept.
        val width = binding.cropContainer.width
        val ratio = bitmap.height.toFloat() / bitmap.width.toFloat()
        val height = (ratio * width).toInt()
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)

        cropView.layoutParams = LinearLayout.LayoutParams(binding.cropContainer.width, height)
        cropView.setImageBitmap(scaledBitmap)
        if (selectedIndex != -1 && cropRects[selectedIndex] != null) {
            val rect = cropRects[selectedIndex]
            // The saved rect is applied 50 ms after the new bitmap is set, not in the same step.
            scope.launch {
                delay(50)
                cropView.cropRect = rect
            }
        }
    }

    private fun isCropping(): Boolean {
        return selectedIndex != -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScreenshotsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Clearing fullscreen shows the status bar, which the next line tints.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        ThemeColorHelper.setSecondaryColorToStatusBar(this)
        setupToolbar()
        launchImagePicker()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        ThemeColorHelper.setSecondaryColorToMaterialToolbar(this, binding.toolbar)
        binding.toolbar.setNavigationIcon(AppResources.drawable.ic_tortavik_lens_close)
        binding.toolbar.setNavigationOnClickListener { finish() }
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu always starts as the stitch menu; later swaps replace the toolbar's items
        // directly.
        showScreenshotsMenu()
        return true
    }

    private fun showScreenshotsMenu() {
        val toolbar = binding.toolbar
        // Clearing before inflating keeps repeated swaps from piling up duplicate items.
        toolbar.menu.clear()
        menuInflater.inflate(AppResources.menu.menu_screenshots, toolbar.menu)
    }

    private fun showCropMenu() {
        val toolbar = binding.toolbar
        toolbar.menu.clear()
        menuInflater.inflate(AppResources.menu.menu_confirm_crop, toolbar.menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == AppResources.id.menu_stitch_screenshots) {
            startStitching()
        } else if (item.itemId == AppResources.id.menu_confirm_crop) {
            confirmCrop()
        }
        // Both handled items still fall through to the default handling, and its result is
        // returned.
        return super.onOptionsItemSelected(item)
    }

    private fun startStitching() {
        binding.scrollView.visibility = View.GONE
        binding.toolbar.visibility = View.GONE
        binding.progress.visibility = View.VISIBLE
        // A new session is started before processing, so the stitched file is added to a fresh
        // session when processing finishes.
        resetSession()
        processImage(createStitchedBitmap())
    }

    private fun confirmCrop() {
        // Only valid in crop mode; the child position equals selectedIndex because views were
        // added in the same order as bitmaps.
        val oldCropView = binding.cropContainer.getChildAt(selectedIndex) as CropImageView
        // The rect is saved before the view's bitmap is replaced, so a later tap can apply it to
        // the original again.
        cropRects[selectedIndex] = oldCropView.cropRect
        // If no cropped image comes back, the view stays in crop mode and the confirm menu stays.
        oldCropView.getCroppedImage()?.apply {
            setCropBitmap(this, oldCropView)
            showScreenshotsMenu()
            selectedIndex = -1
            oldCropView.isShowCropOverlay = false
        }
    }


    private fun processImage(image: Bitmap) {
        // Each stitch gets its own worker thread, and both callbacks quit it once processing ends.
        val handlerThread = HandlerThread("Selected Screenshots Worker Thread")
        handlerThread.start()
        val looper = handlerThread.looper
        val handler = ProcessingHandler(looper, object : CaptureCallback {
            override val context: Context
                get() = this@SelectedScreenShotsActivity

            override val activity: FragmentActivity
                get() = this@SelectedScreenShotsActivity

            override val box: BoxCanvasView
                get() = BoxCanvasView(this@SelectedScreenShotsActivity)

            @MainThread
            override fun onRefreshBoxView() {
                box.invalidate()
            }

            @MainThread
            override fun onImageProcessingFinish(
                filePath: String,
                isBlurred: Pair<Boolean, Number>,
                isFrontCamera: Boolean,
                bottomDark: Boolean,
                hasDocument: Boolean,
                meta: JSONObject
            ) {
                ExportLogsHelper.appendLog("onPhotoProcessingFinish SelectedScreenShotsActivity", context)
                Logger.d(TAG, "onPhotoProcessingFinish")
                // The stitched image is the worker's only job.
                handlerThread.quitSafely()
                hideProgress()
                // isBlurred pairs the blur decision with its score; both are stored along with the
                // document-detected flag.
                AppPreferences(context).setBlurDetected(isBlurred.first)
                AppPreferences(context).setBlurScore(isBlurred.second.toFloat())
                AppPreferences(context).setDocumentDetected(hasDocument)
                SessionManager.addToSession(filePath, meta)
                // Runs before finish, so the upload is already handed to the foreground service
                // when the activity closes.
                uploadSessionDocuments()
                setResult(Activity.RESULT_OK)
                finish()
            }

            @MainThread
            override fun onImageProcessingError() {
                hideProgress()
                Logger.d(TAG, "onPhotoProcessingError")
                handlerThread.quitSafely()
                finish()
            }
        })
        handler
            .obtainMessage()
            .apply {
                // request code for processing the stitched screenshots
                what = 3
                // The drawn stack travels as the message object for the handler to process.
                obj = image
            }
            .let {
                handler.sendMessage(it)
            }
    }

    private fun hideProgress() {
        binding.progress.apply {
            // Fades out only while visible, so a second call does nothing.
            if (visibility == View.VISIBLE) {
                AnimationsHelper.startFadeOutAnimation(this, 150, true)
            }
        }
    }

    private fun uploadSessionDocuments() {
        // Starts the upload only when the first session has an id and at least one file.
        val session = SessionManager.getSessionDocuments()?.first()
        if (session != null && session.sessionId != null && session.files.isEmpty().not()) {
            startForegroundService(UploadDocumentsService.createUploadIntent(this, session, false))
        }
    }

    private fun resetSession() {
        // Any existing session is dropped first, so startNewSession always begins from none.
        if (SessionManager.hasSession()) {
            SessionManager.dropSession()
        }
        SessionManager.startNewSession()
    }

    private fun createStitchedBitmap(): Bitmap {
        val viewWidth = binding.cropContainer.width
        // The measured height spans every stacked view, including those scrolled out of sight.
        // Example: views 1600, 900 and 1200 px tall give a 720x3700 bitmap.
        val viewHeight = binding.cropContainer.measuredHeight
        val bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Each child draws the bitmap it currently shows, so confirmed crops are what get
        // stitched.
        binding.cropContainer.draw(canvas)
        return bitmap
    }

    override fun onDestroy() {
        // Cancelling stops pending crop-rect restores from touching views after destruction.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SelectedScreenShotsActivity"
    }
}
