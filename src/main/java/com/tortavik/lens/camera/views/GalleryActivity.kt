/*
 * Hosts GalleryFragment for importing images in a new session and decides how the result is
 * submitted. onSaveDocument takes one of four paths: attach the files to a receipt, split a
 * multi-page session into one-page sessions, ask the user with MultipleDocumentSheet, or upload
 * the first session as one package. That last path first cuts the session down to its first page
 * when every multi-page option is off. Every path calls finishWithResult before the upload. finish
 * only schedules the close, so the service start after it still runs. Screenshots are blocked
 * unless enabled in the settings.
 */
package com.tortavik.lens.camera.views

import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.google.android.material.tabs.TabLayout
import com.tortavik.lens.R
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.camera.dialogs.MultipleDocumentSheet
import com.tortavik.lens.camera.listener.DocumentProcessingListener
import com.tortavik.lens.customviews.contentFragment.BaseContentActivity
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.databinding.GalleryBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.models.ScanSession
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.service.UploadDocumentsService
import org.json.JSONObject
import java.util.UUID

internal class GalleryActivity : BaseContentActivity(), DocumentProcessingListener, MultipleDocumentSheet.YesNoListener {
    private lateinit var binding: GalleryBinding

    override fun getApplicationFragment(): Application = application

    override fun getTabLayout(): TabLayout? = null

    override val fragmentHolderViewId: Int get() = R.id.tortavik_lens_lyt_content

    override fun hasOngoingProcesses(): Boolean = false

    override fun showProgress() {
        binding.progress.visibility = View.VISIBLE
    }

    override fun showProgress(title: String) { showProgress() }

    override fun showProgress(resourceId: Int) { showProgress() }

    override fun hideProgress() {
        if (binding.progress.visibility == View.VISIBLE) {
            AnimationsHelper.startFadeOutAnimation(binding.progress, 150L, true)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (TortavikLensHelper.settings.enableScreenshots.not()) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        binding = GalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val fragment = GalleryFragment.startNewSession()
        startFragment(fragment, AnimationsHelper.APPEAR_FROM_BOTTOM)
        AnalyticsHelper.log(LensEvent.GALLERY_OPEN, this, EventParameter.TYPE, "gallery")
    }

    override fun onDestroy() {
        super.onDestroy()
        AnalyticsHelper.log(LensEvent.SESSION_END, this)
    }

    public override fun onResume() {
        super.onResume()
        applyThemeColors()
    }

    override fun onSaveDocument() {
        // Attach mode starts no upload of its own. It only sends the session's files to the
        // configured receipt.
        if (TortavikLensHelper.settings.attachDocumentMode) {
            finishWithResult()
            attachDocumentsToReceipt()
            return
        }

        SessionManager.getSessionDocuments()?.firstOrNull()?.let {
            // Several pages with multiple documents and stitching on. Single-scan packages are
            // split without asking. Otherwise the sheet asks, and its answer arrives in onYesClick
            // or onNoClicked.
            if (it.sessionSize > 1
                && TortavikLensHelper.settings.multipleDocumentsIsOn
                && TortavikLensHelper.settings.stitchIsOn
            ) {
                if (TortavikLensHelper.settings.singleScanPackages) {
                    finishWithResult()
                    uploadSplitSessionDocuments()
                } else {
                    showDocumentDetectedDialog()
                }
                return
            }
            // With every multi-page option off, only the first page and its meta are kept: a
            // 3-page session uploads page 0.
            if (!TortavikLensHelper.settings.stitchIsOn && !TortavikLensHelper.settings.stitchOtherIsOn && !TortavikLensHelper.settings.multiplePagesCaptureIsOn) {
                SessionManager.getSessionDocuments()?.first()?.let { scanSession ->
                    if (scanSession.sessionSize > 1) {
                        scanSession.files.retainAll(FileMatcher(scanSession))
                        // The first page's meta goes with it.
                        scanSession.meta.retainAll { it === scanSession.meta.first() }
                    }
                }
            }
            finishWithResult()
            uploadSessionDocuments()
        }
    }

    /**
     * Keeps a file path only when it equals the session's first path, so any copies of that path
     * stay as well.
     */
    class FileMatcher(val scanSession: ScanSession): Function1<String, Boolean> {

        override fun invoke(file: String): Boolean = file == scanSession.files.first()

    }

    override fun onSaveDictateDocument() {
        super.onSaveDictateDocument()
    }

    override fun onSavePDFDocument() {
        super.onSavePDFDocument()
    }

    /**
     * Yes uploads the pages together as one package. No splits them into one package per page.
     */
    override fun onYesClick(): Boolean {
        finishWithResult()
        uploadSessionDocuments()
        return true
    }

    override fun onNoClicked(): Boolean {
        finishWithResult()
        uploadSplitSessionDocuments()
        return true
    }

    /**
     * When both more-menu settings are on, the afterCaptureCloseView preference picks OK or
     * CANCELED. Otherwise closeCameraOnSubmit does. The activity finishes either way.
     */
    private fun finishWithResult() {
        if (TortavikLensHelper.settings.moreMenuIsOn && TortavikLensHelper.settings.moreSettingsMenuIsOn) {
            if (AppPreferences(this).afterCaptureCloseView) {
                setResult(RESULT_OK)
            } else {
                setResult(RESULT_CANCELED)
            }
            finish()
        } else {
            if (TortavikLensHelper.settings.closeCameraOnSubmit) {
                setResult(RESULT_OK)
            } else {
                setResult(RESULT_CANCELED)
            }
            finish()
        }
    }

    private fun showDocumentDetectedDialog() {
        MultipleDocumentSheet().show(this, supportFragmentManager, "document_detected", this)
    }

    /**
     * Tells the delegate how many documents are about to be uploaded, only when multiple documents
     * are on.
     */
    private fun sendMultipleDocumentsUpdate(size: Int) {
        if (TortavikLensHelper.settings.multipleDocumentsIsOn.not()) {
            return
        }
        TortavikLens.delegateLensUpdate(
            JSONObject()
                .put("status", "start")
                .put("msg", "on_multiple_documents")
                .put("data", size)
        )
    }

    private fun applyThemeColors() {
        binding.loadingIndicator.apply {
            setIndicatorColor(ThemeColorHelper.getPrimaryColorFromTortavikSettings(this@GalleryActivity))
        }
        ThemeColorHelper.setSecondaryColorToStatusBar(this)
    }

    private fun attachDocumentsToReceipt() {
        // Stops when there is no session or no receipt id.
        val session = SessionManager.getSessionDocuments()?.firstOrNull() ?: return
        // Without a receipt id there is nothing to attach the files to
        val receiptId = TortavikLensHelper.settings.receiptId ?: return
        startForegroundService(
            UploadDocumentsService.createAttachDocumentIntent(
                this,
                receiptId,
                session.files
            )
        )
    }

    /**
     * Nothing is uploaded without a session id or without files.
     */
    private fun uploadSessionDocuments() {
        val session = SessionManager.getSessionDocuments()?.first()
        if (session?.sessionId == null || session.files.isEmpty()) {
            return
        }
        startForegroundService(UploadDocumentsService.createUploadIntent(this, session))
    }

    /**
     * Replaces the session list with one session per page. Three files give three sessions, each
     * with a new 16-character id made from a UUID without dashes, the original document type, one
     * file and the meta at the same index. meta must therefore hold an entry for every file.
     */
    private fun uploadSplitSessionDocuments() {
        val scanSize = SessionManager.getSessionDocuments()?.first()?.sessionSize ?: 1
        sendMultipleDocumentsUpdate(scanSize)

        val session = SessionManager.getSessionDocuments()?.first()
        SessionManager.setSessionDocuments(arrayListOf())
        session?.files?.let {
            val maxSessions = it.size
            repeat(maxSessions) { i ->
                val randomId = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
                ScanSession(randomId).apply {
                    documentType = session.documentType
                    files = arrayListOf()
                    meta = arrayListOf()
                    (files as ArrayList<String>).add(it[i])
                    meta.add(session.meta[i])
                }.also { splitSession ->
                    SessionManager.getSessionDocuments()?.add(splitSession)
                }
            }
        }

        // All split sessions go to the service in one multi-upload intent.
        SessionManager.getSessionDocuments()?.let {
            startForegroundService(UploadDocumentsService.createMultiUploadIntent(this, it))
        }
    }
}
