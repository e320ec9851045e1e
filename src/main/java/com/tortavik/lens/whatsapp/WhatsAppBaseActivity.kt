/*
 * Hosts a scanning flow opened from a link: it reads campaign credentials from the intent data,
 * configures the scanning library with a fixed receipt-only setup, and opens its camera once
 * configuration succeeds. A delegate installed before every camera launch turns the library's
 * update, error, close and success callbacks into changes to the animation, the status text and
 * button visibility. The isStarted flag is cleared on each launch and set by the first "start"
 * update, which lets the close handler tell a session that never began from one that did. On
 * success the result goes to WhatsAppBotNotifier with the same credentials, and the delegate is
 * removed.
 */
package com.tortavik.lens.whatsapp

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.tortavik.lens.R
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.TortavikLensDelegate
import com.tortavik.lens.databinding.WhatsAppActivityBinding
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.preferences.AppPreferences
import org.json.JSONObject

abstract class WhatsAppBaseActivity: AppCompatActivity() {

    companion object {
        private const val TAG = "LensLite"
    }

    private lateinit var binding: WhatsAppActivityBinding
    /**
     * Set in setupTortavikLens before anything reads it; the success callback hands it to the
     * notifier.
     */
    private lateinit var credentials: WhatsAppCampaignCredentials
    /**
     * True once the current camera session has sent a "start" update; showCamera resets it to
     * false.
     */
    private var isStarted = false


    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflate the actual layout
        binding = WhatsAppActivityBinding.inflate(layoutInflater)
        // The binding must exist before setupUI and setupTortavikLens touch views.
        setContentView(binding.root)
        setupUI()
        setupTortavikLens()
    }

    // endregion

    // region Setup

    private fun retry() {
        // Puts the screen back into its loading look and hides retry before asking the library to
        // retry; the delegate's callbacks then decide what shows next.
        binding.animationView.setAnimation(R.raw.loading_animation)
        binding.retryButton.visibility = View.GONE
        TortavikLens.retryAll()
    }

    private fun setUpTortavikLensDelegate() {
        // Called on every camera launch, so the delegate is replaced each time rather than set
        // once in onCreate.
        TortavikLens.removeDelegate()
        TortavikLens.setDelegate(object: TortavikLensDelegate {
            override fun tortavikLensClose(json: JSONObject) {
                Logger.d(TAG, "tortavikLensClose: ${json.toString(2)}")
                // Closing before any "start" update offers scan, retry and back again; closing
                // after one hides all three buttons.
                binding.scanButton.visibility = if (!isStarted) View.VISIBLE else View.GONE
                binding.retryButton.visibility = if (!isStarted) View.VISIBLE else View.GONE
                binding.backToWhatsAppButton.visibility = if (!isStarted) View.VISIBLE else View.GONE
            }

            override fun tortavikLensError(json: JSONObject) {
                Logger.e(TAG, "tortavikLensError: ${json.toString(2)}")
                binding.animationView.setAnimation(R.raw.error_animation)
                val errorText = getString(R.string.tortavik_lens_whatsapp_error)
                // The error string is a format pattern filled with the "error" field, and
                // org.json's getString throws if that field is absent.
                val finalText = String.format(errorText, json.getString("error"))
                binding.statusText.text = finalText
                binding.scanButton.visibility = View.VISIBLE
                binding.retryButton.visibility = View.VISIBLE
                binding.backToWhatsAppButton.visibility = View.VISIBLE
            }

            override fun tortavikLensSuccess(json: JSONObject) {
                // The bot is notified before the screen changes; the delegate is removed at the
                // end and is only reinstalled by the next showCamera call.
                WhatsAppBotNotifier.notifyDocumentReady(this@WhatsAppBaseActivity, json, credentials)
                Logger.d(TAG, "tortavikLensSuccess: ${json.toString(2)}")
                binding.animationView.setAnimation(R.raw.check_animation)
                binding.statusText.text = getString(R.string.tortavik_lens_whatsapp_success)
                binding.scanButton.visibility = View.VISIBLE
                binding.retryButton.visibility = View.GONE
                binding.backToWhatsAppButton.visibility = View.VISIBLE
                TortavikLens.removeDelegate()
            }

            override fun tortavikLensUpdate(json: JSONObject) {
                // Only a "start" status flips isStarted, but every update shows the scanning state
                // with all buttons hidden.
                if (json.getString("status") == "start") isStarted = true
                Logger.d(TAG, "tortavikLensUpdate (isStarted=$isStarted): ${json.toString(2)}")
                binding.animationView.setAnimation(R.raw.loading_animation)
                binding.statusText.text = getString(R.string.tortavik_lens_whatsapp_scanning)
                binding.scanButton.visibility = View.GONE
                binding.retryButton.visibility = View.GONE
                binding.backToWhatsAppButton.visibility = View.GONE
            }
        })
    }

    private fun setupUI() {
        // A transparent status bar together with FLAG_LAYOUT_NO_LIMITS lets the layout draw behind
        // the system bars.
        window.statusBarColor = Color.TRANSPARENT
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        binding.scanButton.setOnClickListener { showCamera() }
        binding.retryButton.setOnClickListener { retry() }
        // Going back to WhatsApp simply finishes this activity.
        binding.backToWhatsAppButton.setOnClickListener { finish() }
    }

    private fun setupTortavikLens() {
        Logger.d(TAG, "Path=[${intent.data?.path}]  query=[${intent.data?.query}]")

        // Bail out if the credentials from the intent are invalid
        credentials = WhatsAppCampaignCredentials(intent.data)
        // With invalid credentials the activity closes before any settings are built or the
        // library is configured.
        if (!credentials.isValid()) {
            Logger.e(TAG, "Invalid credentials: $credentials")
            finish()
            return
        }

        // Configure Lens just-as-we-need-to
        val tortavikLensSettings = TortavikLensSettings()
        tortavikLensSettings.autoCaptureIsOn = false            // Always capture manually
        tortavikLensSettings.galleryIsOn = false                // Hide the gallery upload button
        tortavikLensSettings.browseIsOn = false                 // Hide the browse receipt button in settings
        tortavikLensSettings.moreMenuIsOn = false               // Hide the "3-dots" menu button
        tortavikLensSettings.closeCameraOnSubmit = true         // Do not go to after-capture-screen
        tortavikLensSettings.documentTypes = arrayListOf(DocumentType.RECEIPT)
        tortavikLensSettings.ignoreRemoteSettings = true
        tortavikLensSettings.fraudDetectionIsOn = true
        tortavikLensSettings.saveLogsIsOn = false
        tortavikLensSettings.autoSubmitDocumentOnCapture = false
        tortavikLensSettings.stitchIsOn = false
        tortavikLensSettings.barcodeExtractionIsOn = false
        tortavikLensSettings.whatsappClientStarted = true

        AppPreferences(this.application).cameraLandscapeToastCount = 3
        // On success the camera opens straight away. On failure only the back button is offered.
        // Offline, the answer comes on the licence check's own thread: views are touched on the main thread.
        TortavikLens.configure(this.application, credentials, tortavikLensSettings) { result: Boolean -> runOnUiThread {
            Logger.d(TAG, "Tortavik Lens configured (result=$result)")
            if (result) {
                showCamera()
            } else {
                binding.statusText.text = getString(R.string.tortavik_lens_whatsapp_error_configuring_tortavik_lens)
                binding.scanButton.visibility = View.GONE
                binding.retryButton.visibility = View.GONE
                binding.backToWhatsAppButton.visibility = View.VISIBLE
            }
        } }
    }

    // endregion

    // region Show/hide

    private fun showCamera() {
        // The delegate is reinstalled before the camera opens so this session's callbacks have a
        // receiver, and isStarted is cleared so the close handler judges this session alone.
        setUpTortavikLensDelegate()
        TortavikLens.showCamera()
        binding.scanButton.visibility = View.GONE
        binding.retryButton.visibility = View.GONE
        isStarted = false
    }

    // endregion
}
