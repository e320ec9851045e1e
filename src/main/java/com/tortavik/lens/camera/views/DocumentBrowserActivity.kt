/*
 * Hosts DocumentBrowserFragment, started in a new session when the activity is created, and is its
 * DocumentProcessingListener. Both save callbacks that upload hand the first session to
 * UploadDocumentsService as a foreground service, one as a PDF and one not, then return RESULT_OK
 * and finish. Screenshots are blocked with FLAG_SECURE unless the settings enable them, and theme
 * colours are applied again on every resume.
 */
package com.tortavik.lens.camera.views

import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.google.android.material.tabs.TabLayout
import com.tortavik.lens.R
import com.tortavik.lens.camera.listener.DocumentProcessingListener
import com.tortavik.lens.customviews.contentFragment.BaseContentActivity
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.databinding.DocumentBrowserBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.service.UploadDocumentsService

internal class DocumentBrowserActivity : BaseContentActivity(), DocumentProcessingListener {
    private lateinit var binding: DocumentBrowserBinding

    override fun getApplicationFragment(): Application = application

    override fun getTabLayout(): TabLayout? = null

    override val fragmentHolderViewId: Int get() = R.id.tortavik_lens_lyt_content

    override fun hasOngoingProcesses(): Boolean = false

    override fun showProgress() {
        binding.progress.visibility = View.VISIBLE
    }

    override fun showProgress(title: String) { showProgress() }

    override fun showProgress(resourceId: Int) { showProgress() }

    /**
     * Fades out only a visible progress view, so repeated calls do nothing.
     */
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
        binding = DocumentBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val fragment = DocumentBrowserFragment.startNewSession()
        startFragment(fragment, AnimationsHelper.APPEAR_FROM_BOTTOM)
    }

    override fun onDestroy() {
        super.onDestroy()
        AnalyticsHelper.log(LensEvent.SESSION_END, this)
    }

    public override fun onResume() {
        super.onResume()
        applyThemeColors()
    }

    /**
     * The upload starts before finish, which only schedules the close.
     */
    override fun onSaveDocument() {
        super.onSaveDocument()
        uploadSessionDocuments(false)
        setResult(RESULT_OK)
        finish()
    }

    override fun onSaveDictateDocument() {
        super.onSaveDictateDocument()
    }

    override fun onSavePDFDocument() {
        super.onSavePDFDocument()
        uploadSessionDocuments(true)
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Nothing is uploaded when there is no session, the session has no id, or it has no files.
     */
    private fun uploadSessionDocuments(isPdf: Boolean) {
        val scanSessions = SessionManager.getSessionDocuments()
        val session = scanSessions?.firstOrNull()
        if (session?.sessionId == null || session.files.isEmpty()) {
            return
        }
        startForegroundService(UploadDocumentsService.createUploadIntent(this, session, isPdf))
    }

    private fun applyThemeColors() {
        binding.loadingIndicator.apply {
            setIndicatorColor(ThemeColorHelper.getPrimaryColorFromTortavikSettings(this@DocumentBrowserActivity))
        }
        ThemeColorHelper.setSecondaryColorToStatusBar(this)
    }
}
