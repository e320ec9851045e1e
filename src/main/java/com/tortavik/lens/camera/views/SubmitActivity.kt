/*
 * Runs the confirmation step after capture. onCreate shows a confirm fragment built from the
 * intent extras. When the user saves, onSaveDocument reads TortavikLensHelper.settings and the
 * first session in SessionManager.sessionDocuments and picks one of three uploads: attach, single,
 * or split into one session per page. Each path first calls finishSubmission to set the activity
 * result, then starts UploadDocumentsService as a foreground service. The EventBus registration
 * made in onCreate lets a CloseActivityEvent finish the screen, and onDestroy removes it.
 */
package com.tortavik.lens.camera.views

import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.google.android.material.tabs.TabLayout
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.camera.dialogs.MultipleDocumentSheet
import com.tortavik.lens.camera.listener.DocumentProcessingListener
import com.tortavik.lens.customviews.contentFragment.BaseContentActivity
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.databinding.ActivitySubmitBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.CloseActivityEvent
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.models.ScanSession
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.service.UploadDocumentsService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.util.UUID

/**
 * SubmitActivity manages the screen that asks for confirmation of processed documents
 */
internal class SubmitActivity : BaseContentActivity(), DocumentProcessingListener,
    MultipleDocumentSheet.YesNoListener {
    /**
     * Inflated in onCreate, so the progress methods below must not run before it.
     */
    private lateinit var binding: ActivitySubmitBinding

    override fun getApplicationFragment(): Application {
        return application
    }

    override fun getTabLayout(): TabLayout? {
        return null
    }

    override fun hasOngoingProcesses(): Boolean {
        return false
    }

    /**
     * Both progress overloads ignore their argument and only show the spinner.
     */
    override fun showProgress(title: String) {
        showProgress()
    }

    override fun showProgress(processItemsLeft: Int) {
        showProgress()
    }

    override fun showProgress() {
        binding.progress.visibility = View.VISIBLE
    }

    /**
     * Fading only a visible spinner keeps a repeated hideProgress call from starting the 150 ms
     * animation again.
     */
    override fun hideProgress() {
        if (binding.progress.visibility == View.VISIBLE) {
            AnimationsHelper.startFadeOutAnimation(this.binding.progress, 150, true)
        }
    }

    /**
     * documentSize is the number of sessions being uploaded and imagesCount is the page count of
     * the captured document. For example, a three-page capture sends data=1, images_count=3 when
     * kept whole, and data=3, images_count=3 when split.
     */
    private fun sendOnMultipleDocumentsEvent(
        documentSize: Int,
        imagesCount: Int,
        multipleTransactions: Boolean
    ) {
        val data = JSONObject()
        data.put("status", "start")
        data.put("msg", "on_multiple_documents")
        data.put("data", documentSize)
        data.put("multiple_transactions", multipleTransactions)
        data.put("images_count", imagesCount)
        TortavikLens.delegateLensUpdate(data)
    }

    /**
     * Handles close or submit according to the settings.
     * When submitting without close, the client is notified of the submission
     * but no navigation is performed
     */
    private fun finishSubmission() {
        // In this mode the result is CANCELED and the activity stays open, but callers still go on
        // to start the upload.
        if (TortavikLensHelper.settings.submitWithoutClose) {
            val data = JSONObject()
            data.put("status", "update")
            data.put("msg", "submit_without_close")
            TortavikLens.delegateLensUpdate(data)
            setResult(RESULT_CANCELED)
            return
        }
        // With both menus on, the stored afterCaptureCloseView preference chooses OK or CANCELED;
        // otherwise closeCameraOnSubmit does.
        if (TortavikLensHelper.settings.moreMenuIsOn && TortavikLensHelper.settings.moreSettingsMenuIsOn) {
            if (AppPreferences(this).afterCaptureCloseView) {
                setResult(RESULT_OK)
            } else {
                setResult(RESULT_CANCELED)
            }
            this.finish()
            return
        }

        if (TortavikLensHelper.settings.closeCameraOnSubmit) setResult(RESULT_OK) else setResult(
            RESULT_CANCELED
        )
        this.finish()
    }

    /**
     * Asks the user if they want to stitch the scanned document
     */
    private fun showDocumentDetectedDialog() {
        val dialog = MultipleDocumentSheet()
        dialog.show(this, supportFragmentManager, "document_detected", this)
    }

    /**
     * MAIN delivery makes finish run on the UI thread whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCloseCaptureActivityEvent(messageEvent: CloseActivityEvent) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this window unless screenshots
        // are enabled in settings.
        if (!TortavikLensHelper.settings.enableScreenshots) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        this.binding = ActivitySubmitBinding.inflate(this.layoutInflater)
        setContentView(this.binding.root)
        // With no extras there is nothing to confirm, so the activity finishes. Code after
        // finish() still runs, so the EventBus registration below is made in both branches and
        // matches the unregister in onDestroy.
        val extras = intent.extras
        if (extras != null) {
            startFragment(
                ConfirmFragment.createConfirmCropFragment(
                    -1,
                    extras.getBoolean("blur_detected"),
                    extras.getFloat("blur_score"),
                    extras.getBoolean("glare_detected"),
                    extras.getBoolean("is_cropped"),
                    extras.getBoolean("document_detected"),
                    extras.getLong("start_overall_time"),
                    extras.getLong("start_process_time")
                ), AnimationsHelper.APPEAR_FROM_RIGHT
            )
        } else {
            finish()
        }
        binding.tabLayout.setIndicatorColor(
            ThemeColorHelper.getPrimaryColorFromTortavikSettings(
                this
            )
        )

        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Yes keeps the pages as one document. finish() does not destroy the activity at once, so the
     * upload can still be started with this context after finishSubmission.
     */
    override fun onYesClick(): Boolean {
        this.finishSubmission()
        this.uploadSingleDocument()
        return true
    }

    /**
     * No splits every page into its own session before uploading.
     */
    override fun onNoClicked(): Boolean {
        this.finishSubmission()
        this.uploadMultipleDocuments()
        return true
    }

    /**
     * Upload attach document
     */
    private fun uploadAttachDocument() {
        // Nothing is uploaded unless a receiptId is set in settings; the files of the first
        // session are attached to that receipt.
        SessionManager.sessionDocuments?.first()?.let { selectedDocument ->
            val service = TortavikLensHelper.settings.receiptId?.let {
                UploadDocumentsService.createAttachDocumentIntent(
                    this, it, selectedDocument.files
                )
            }
            service?.let { startForegroundService(it) }
        }
    }
    /**
     * Upload multiple document
     */
    private fun uploadMultipleDocuments() {
        // Both counts come from the original session's sessionSize, falling back to 1 when there
        // is no session.
        val selectedDocument = SessionManager.sessionDocuments?.first()
        sendOnMultipleDocumentsEvent(
            selectedDocument?.sessionSize ?: 1,
            selectedDocument?.sessionSize ?: 1, true
        )
        // The original is read before the list is replaced. For example, one session with files
        // [a,b,c] becomes three sessions, each with one file, its matching meta entry and the same
        // documentType. meta is read by the same index as files, so it needs at least as many
        // entries.
        val originalDocument = SessionManager.sessionDocuments?.first()
        SessionManager.sessionDocuments = ArrayList()
        originalDocument?.let {
            repeat(it.files.size) { index ->
                val sessionId = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
                val session = ScanSession(sessionId)
                session.documentType = it.documentType
                session.meta = ArrayList()
                session.files.add(it.files[index])
                session.meta.add(it.meta[index])
                SessionManager.sessionDocuments?.add(session)
            }
        }
        // The service receives the new per-page list, not the original session.
        SessionManager.sessionDocuments?.let { sessionDocuments ->
            startForegroundService(
                UploadDocumentsService.createMultiUploadIntent(
                    this, sessionDocuments
                )
            )
        }
    }

    private fun uploadSingleDocument() {
        val selectedDocument = SessionManager.sessionDocuments?.first()
        sendOnMultipleDocumentsEvent(
            1,
            // We need to send the original number of images in the document
            selectedDocument?.sessionSize ?: 1, false
        )
        val doc = SessionManager.sessionDocuments?.first()
        // The client event above is sent even when this check fails; the upload starts only for a
        // session with an id and at least one file.
        if (doc != null && doc.sessionId != null && doc.files.isNotEmpty()) {
            ExportLogsHelper.appendLog("SubmitActivity - files: " + doc.files.size, this)
            startForegroundService(UploadDocumentsService.createUploadIntent(this, doc))
        }
    }

    override fun onSaveDocument() {
        if (TortavikLensHelper.settings.attachDocumentMode) {
            finishSubmission()
            uploadAttachDocument()
            return
        }

        // Check documents in check-sequence mode skip the page logic and go straight to a single
        // upload.
        val documentType = SessionManager.sessionDocuments?.first()?.documentType

        val isCheckSequence =
            (documentType == DocumentType.CHECK.value && TortavikLensHelper.settings.checkSequenceMode)

        if (!isCheckSequence) {
            SessionManager.sessionDocuments?.first()?.let { selectedDocument ->
                if (selectedDocument.sessionSize <= 1 || !TortavikLensHelper.settings.multipleDocumentsIsOn || !TortavikLensHelper.settings.stitchIsOn) {
                    // When no stitching or multi-page capture is enabled, pages after the first
                    // are dropped before upload.
                    if (!TortavikLensHelper.settings.stitchIsOn && !TortavikLensHelper.settings.stitchOtherIsOn && !TortavikLensHelper.settings.multiplePagesCaptureIsOn) {
                        SessionManager.sessionDocuments?.first()?.let { doc ->
                            if (doc.sessionSize > 1) {
                                // retainAll uses equality for files, so any entry equal to the
                                // first also stays. The meta filter compares identity with the
                                // first meta object. For example, [a,b,c] becomes [a].
                                doc.files.retainAll { it == doc.files.first() }
                                // The first page's meta goes with it.
                                doc.meta.retainAll { it === doc.meta.first() }
                            }
                        }
                    }
                    finishSubmission()
                    this.uploadSingleDocument()
                } else {
                    // singleScanPackages splits the pages straight away instead of asking the
                    // user.
                    if (TortavikLensHelper.settings.singleScanPackages) {
                        finishSubmission()
                        this.uploadMultipleDocuments()
                    } else {
                        showDocumentDetectedDialog()
                    }
                }
            }
        } else {
            finishSubmission()
            this.uploadSingleDocument()
        }
    }

    /**
     * The dictate path only sets the result from the preference and closes; it starts no upload
     * here.
     */
    override fun onSaveDictateDocument() {
        if (AppPreferences(this).afterCaptureCloseView) {
            setResult(RESULT_OK)
        } else {
            setResult(RESULT_CANCELED)
        }
        this.finish()
    }

    companion object
}
