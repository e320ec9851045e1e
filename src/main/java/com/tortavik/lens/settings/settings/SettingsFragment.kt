/*
 * Shows a bottom sheet of settings switches. Each switch is loaded from AppPreferences, and when
 * toggled it writes its new value back and logs an analytics event. onViewCreated runs setup in a
 * fixed order: it creates the preferences, fills switch states and visibility from the preferences
 * and the shared TortavikLensHelper settings, and only then attaches the change listeners, the
 * file picker and the version-text tap handler. Two of the toggles and any picked file are
 * reported to the registered SettingsListener. Tap-count fields keep state across clicks on the
 * version text to toggle hidden logging.
 */
package com.tortavik.lens.settings.settings

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tortavik.lens.R
import com.tortavik.lens.databinding.SettingsBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.ApiUrls
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.preferences.AppPreferences
import java.util.Objects
import unnamed.FontHelper

class SettingsFragment : BottomSheetDialogFragment() {

    //region - PUBLIC PROPERTIES
    companion object {
    }
    //endregion

    //region - PRIVATE PROPERTIES
    private lateinit var binding: SettingsBinding
    /**
     * Assigned in onViewCreated only when a context is available; updateSwitchStates and every
     * change handler read it.
     */
    private lateinit var preferences: AppPreferences
    /**
     * Receives onSettingsUpdate and onFileSelectedFromExplorer; while null, those notifications
     * are skipped.
     */
    private var settingsListener: SettingsListener? = null
    /**
     * Together with lastTapTime this holds the version-tap window, where a lastTapTime of 0 means
     * no window has started yet.
     */
    private var tapCount = 0
    private var lastTapTime: Long = 0
    private var settingsContract: SettingsChangeListener? = null
    //endregion

    //region - PRIVATE METHODS
    private fun logSettingChange(event: LensEvent, isChecked: Boolean) {
        // The status goes out as the string "true" or "false", not as a boolean.
        AnalyticsHelper.log(event, context, EventParameter.STATUS, if (isChecked) "true" else "false")
    }
    private fun setupSwitchListeners() {
        // Each handler persists the new value first and then logs it.
        binding.k.setOnCheckedChangeListener { button, isChecked -> handleAfterCaptureCloseChanged(button, isChecked) }
        binding.l.setOnCheckedChangeListener { button, isChecked -> handleBlurDetectionChanged(button, isChecked) }
        binding.n.setOnCheckedChangeListener { button, isChecked -> handleGlareDetectionChanged(button, isChecked) }
        binding.m.setOnCheckedChangeListener { button, isChecked -> handleAutoDocumentDetectChanged(button, isChecked) }
        binding.o.setOnCheckedChangeListener { button, isChecked -> handleAutoLightChanged(button, isChecked) }
        binding.p.setOnCheckedChangeListener { button, isChecked -> handleBackupChanged(button, isChecked) }
        binding.w.setOnCheckedChangeListener { button, isChecked -> handleHandsFreeChanged(button, isChecked) }
        binding.q.setOnCheckedChangeListener { button, isChecked -> handleCollectCategoryChanged(button, isChecked) }
        binding.v.setOnCheckedChangeListener { button, isChecked -> handleCollectTagChanged(button, isChecked) }
        binding.u.setOnCheckedChangeListener { button, isChecked -> handleCollectProjectChanged(button, isChecked) }
        binding.r.setOnCheckedChangeListener { button, isChecked -> handleCollectCostCodesChanged(button, isChecked) }
        binding.t.setOnCheckedChangeListener { button, isChecked -> handleCollectNotesChanged(button, isChecked) }
        binding.s.setOnCheckedChangeListener { button, isChecked -> handleCollectExternalIdChanged(button, isChecked) }

        // Tinting only changes drawables, not checked state, so running it after the listeners are
        // attached fires no handler.
        tintSwitches()
    }

    private fun tintSwitches() {
        // Lists the same thirteen switches as setupSwitchListeners, in a different order; a new
        // switch has to be added here, there, and in updateSwitchStates.
        listOf(
            binding.k, binding.l, binding.n, binding.m,
            binding.o, binding.p, binding.w, binding.q,
            binding.v, binding.u, binding.t, binding.s,
            binding.r
        ).forEach { tintSwitch(it) }
    }

    private fun handleAfterCaptureCloseChanged(button: CompoundButton?, isChecked: Boolean) {
        preferences.setAfterCaptureCloseView(isChecked)
        logSettingChange(LensEvent.SETTINGS_AUTO_CLOSE_CHANGED, isChecked)
    }

    private fun handleCollectCostCodesChanged(button: CompoundButton?, isChecked: Boolean) {
        preferences.setCollectCostCodes(isChecked)
        logSettingChange(LensEvent.SETTINGS_UPFRONT_COST_CODES_CHANGED, isChecked)
    }

    private fun handleBlurDetectionChanged(button: CompoundButton?, isChecked: Boolean) {
        preferences.setBlurDetection(isChecked)
        logSettingChange(LensEvent.SETTINGS_BLUR_DETECTION_CHANGED, isChecked)
    }

    private fun handleGlareDetectionChanged(button: CompoundButton?, isChecked: Boolean) {
        preferences.setGlareDetection(isChecked)
        logSettingChange(LensEvent.SETTINGS_GLARE_DETECTION_CHANGED, isChecked)
    }

    private fun handleAutoDocumentDetectChanged(button: CompoundButton?, isChecked: Boolean) {
        preferences.setAutoDocumentDetectCrop(isChecked)
        logSettingChange(LensEvent.SETTINGS_DOC_DETECTION_CHANGED, isChecked)
    }

    private fun handleAutoLightChanged(button: CompoundButton?, isChecked: Boolean) {
        preferences.setAutoLightDetection(isChecked)
        logSettingChange(LensEvent.SETTINGS_AUTO_TORCH_CHANGED, isChecked)
        // Unlike most toggles, this one also tells the host at once through the optional listener.
        settingsListener?.onSettingsUpdate()
    }

    private fun handleBackupChanged(button: CompoundButton?, isChecked: Boolean) {
        preferences.setBackUpImageInGallery(isChecked)
        logSettingChange(LensEvent.SETTINGS_BACK_UP_CHANGED, isChecked)
    }

    private fun handleHandsFreeChanged(button: CompoundButton?, isChecked: Boolean) {
        preferences.setHandsFreeDocumentCapture(isChecked)
        // Also written into the shared in-memory settings, so they match the stored preference
        // without a reload.
        TortavikLensHelper.getSettings().autoCaptureIsOn = isChecked
        logSettingChange(LensEvent.SETTINGS_AUTO_CAPTURE_CHANGED, isChecked)
        settingsListener?.onSettingsUpdate()
    }

    private fun handleCollectCategoryChanged(button: CompoundButton?, isChecked: Boolean) {
        preferences.setCollectCategory(isChecked)
        logSettingChange(LensEvent.SETTINGS_UPFRONT_CATEGORY_CHANGED, isChecked)
    }

    private fun handleCollectTagChanged(button: CompoundButton?, isChecked: Boolean) {
        preferences.setCollectTag(isChecked)
        logSettingChange(LensEvent.SETTINGS_UPFRONT_TAGS_CHANGED, isChecked)
    }

    private fun handleCollectProjectChanged(button: CompoundButton?, isChecked: Boolean) {
        preferences.setCollectProjectCustomer(isChecked)
        logSettingChange(LensEvent.SETTINGS_UPFRONT_PROJECT_CHANGED, isChecked)
    }

    private fun handleCollectNotesChanged(button: CompoundButton?, isChecked: Boolean) {
        preferences.setCollectNotes(isChecked)
        logSettingChange(LensEvent.SETTINGS_UPFRONT_NOTES_CHANGED, isChecked)
    }

    private fun handleCollectExternalIdChanged(button: CompoundButton?, isChecked: Boolean) {
        preferences.setCollectExternalId(isChecked)
        logSettingChange(LensEvent.SETTINGS_UPFRONT_EXTERNAL_ID_CHANGED, isChecked)
    }

    private fun tintSwitch(switch: Switch) {
        // Without an attached activity the switch keeps its inflated tint.
        activity?.let { activity ->
            val primaryColor = ThemeColorHelper.getPrimaryColorFromTortavikSettings(activity)

            // Alpha 77 of 255 is about 30% opacity; for example, primary 0xFF1E88E5 gives a
            // checked track of 0x4D1E88E5.
            val alpha = 77
            val redColor = Color.red(primaryColor)
            val greenColor = Color.green(primaryColor)
            val blueColor = Color.blue(primaryColor)

            val trackColor = Color.argb(alpha, redColor, greenColor, blueColor)

            // The checked state comes first because ColorStateList uses the first matching entry,
            // and the empty set matches every state, so it acts as the fallback.
            val thumbStates = arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            )

            val trackStates = arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            )

            val thumbColorStateList = ColorStateList(
                thumbStates,
                intArrayOf(primaryColor, Color.WHITE)
            )

            // The unchecked track is black at alpha 0x4D (77), the same opacity as the checked
            // track.
            val trackColorStateList = ColorStateList(
                trackStates,
                intArrayOf(trackColor, Color.parseColor("#4D000000"))
            )

            DrawableCompat.setTintList(switch.thumbDrawable, thumbColorStateList)
            DrawableCompat.setTintList(switch.trackDrawable, trackColorStateList)
        }
    }

    private fun setupFileSelector() {
        // Registered while the view is being created, before the fragment starts; the click
        // listener below captures this launcher.
        val selectFileLauncher: ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
                handleFileSelectionResult(result)
            }

        binding.e.setOnClickListener { view ->
            launchFilePicker(selectFileLauncher, view)
        }
    }

    private fun launchFilePicker(selectFileLauncher: ActivityResultLauncher<Intent>, view: View) {
        AnalyticsHelper.log(
            LensEvent.BROWSER_OPEN,
            context
        )
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf"))
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        selectFileLauncher.launch(intent)
    }

    private fun handleFileSelectionResult(result: ActivityResult?) {
        AnalyticsHelper.log(
            LensEvent.BROWSER_CLOSE,
            context
        )
        // The sheet closes on every result, including a cancel, before the result is examined.
        dismiss()
        result?.let {
            // Any code other than RESULT_OK ends silently, while an OK result without a URI shows
            // a toast instead of notifying the listener.
            if (it.resultCode == RESULT_OK) {
                val data = it.data
                val selectedUri = data?.data
                if (selectedUri == null) {
                    Toast.makeText(context, "File not valid", Toast.LENGTH_LONG).show()
                } else {
                    settingsListener?.onFileSelectedFromExplorer(selectedUri)
                }
            }
        }
    }

    private fun initPlaceholder()
    {
    }

    private fun setVersionText() {
        val versionName = getString(R.string.tortavik_lens_version) + " 2.1.0.5 (100979)"
        binding.x.text = versionName
    }

    private fun updatePartnerVisibility() {
        if (ApiUrls.isPartner()) {
            binding.f.visibility = View.GONE
        } else {
            binding.f.visibility = View.VISIBLE
        }
    }

    private fun updateSwitchStates() {
        // The background takes the secondary theme color; if the context or drawable is missing,
        // it stays as inflated.
        context?.let { context ->
            ContextCompat.getDrawable(
                context,
                R.drawable.background_dialogs_view_tortavik_lens
            )?.let { drawable ->
                val wrapDrawable = DrawableCompat.wrap(drawable)
                DrawableCompat.setTint(
                    wrapDrawable,
                    ThemeColorHelper.getSecondaryColorFromTortavikSettings(context)
                )
                binding.j.background = wrapDrawable
            }
        }

        // These run before setupSwitchListeners attaches listeners, so loading saved values
        // neither writes preferences back nor logs change events.
        binding.k.isChecked = preferences.getAfterCaptureCloseView()
        binding.l.isChecked = preferences.getBlurDetection()
        binding.n.isChecked = preferences.getGlareDetection()
        binding.m.isChecked = preferences.getAutoDocumentDetectCrop()
        binding.o.isChecked = preferences.getAutoLightDetection()
        binding.p.isChecked = preferences.getBackUpImageInGallery()
        binding.w.isChecked = preferences.getHandsFreeDocumentCapture()
        binding.q.isChecked = preferences.getCollectCategory()
        binding.v.isChecked = preferences.getCollectTag()
        binding.u.isChecked = preferences.getCollectProjectCustomer()
        binding.r.isChecked = preferences.getCollectCostCodes()
        binding.t.isChecked = preferences.getCollectNotes()
        binding.s.isChecked = preferences.getCollectExternalId()

        // These visibilities follow the shared runtime settings, not AppPreferences.
        binding.i.visibility = if (TortavikLensHelper.getSettings().browseIsOn) View.VISIBLE else View.GONE
        binding.b.visibility = if (TortavikLensHelper.getSettings().afterScanCloseCameraIsOn) View.VISIBLE else View.GONE
        // Only the first configured document type is checked; a null list leaves documentType
        // null, and Objects.equals then compares null with the LONG_RECEIPT value.
        val documentType: DocumentType? = TortavikLensHelper.getSettings().documentTypes?.first()
        if (Objects.equals(documentType?.value, DocumentType.LONG_RECEIPT.value))
        {
            // This view is only ever hidden here, never made visible again.
            binding.c.visibility = View.GONE
        }
    }

    private fun applyFont() {
        FontHelper.applyCustomFont(binding.root, null)
    }

    private fun setupSecretLogsTap() {
        binding.x.setOnClickListener { onVersionTapped(it) }
    }

    // Six taps on the version text within five seconds toggle the secret logs
    private fun onVersionTapped(view: View) {
        // Taps are ignored entirely unless saveLogsIsOn is set in the shared settings.
        if (TortavikLensHelper.getSettings().saveLogsIsOn) {
            val currentTime = System.currentTimeMillis()

            // The window is anchored at the first tap, because later taps do not move lastTapTime.
            // For example, taps at 0, 800, 1600, 2400, 3200 and 4000 ms reach a count of 6 and
            // toggle, whereas a tap at 5200 ms lies more than 5000 ms after the anchor and
            // restarts the count at 1.
            if (lastTapTime == 0L || (currentTime - lastTapTime) > 5000) {
                lastTapTime = currentTime
                tapCount = 1
            } else {
                tapCount++
                if (tapCount == 6) {
                    // Flips the stored flag, then reads it back so the toast shows the persisted
                    // value.
                    preferences.setSecretLogsOn(!preferences.isSecretLogsOn())
                    val status = preferences.isSecretLogsOn()
                    Toast.makeText(context, "Secret Logs enabled: $status", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    //endregion

    //region - PUBLIC METHODS

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        // The steps below read preferences, so this assignment must come first; with no context
        // the lateinit property stays unset.
        context?.let {
            preferences = AppPreferences(it)
        }

        updateSwitchStates()
        setupSwitchListeners()
        setupFileSelector()
        updatePartnerVisibility()
        setVersionText()
        initPlaceholder()
        setupSecretLogsTap()
        logScreenShow()
        applyFont()
    }

    private fun logScreenShow() {
        AnalyticsHelper.log(LensEvent.SCREEN_SHOW, context, EventParameter.TYPE, "settings")
    }

    /**
     * Logs the close event when the fragment itself is destroyed, not merely its view.
     */
    override fun onDestroy() {
        super.onDestroy()
        AnalyticsHelper.log(
            LensEvent.CAMERA_MENU_CLOSE,
            context
        )
    }

    /**
     * Only the most recent listener receives callbacks, and passing null stops them.
     */
    fun setOnSettingsListener(listener: SettingsListener?) {
        settingsListener = listener
    }

    fun setSettingsContract(settingsChangeListener: SettingsChangeListener?) {
        this.settingsContract = settingsChangeListener
    }
    //endregion
}
