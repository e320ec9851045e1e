package com.tortavik.lens.helpers

import androidx.fragment.app.Fragment

class TortavikLensSettings {
    var showLCDIsNotAllowed: Boolean = false

    /**
     * Despite the Boolean-style name, this holds a Fragment and starts null, so no Fragment is set
     * by default.
     */
    var showInfoButton: Fragment? = null

    var showBrowserButton: Boolean = false
    var showGuideCounter: Int = 0

    var saveLogsIsOn: Boolean = true

    var rotateDocIsOn: Boolean = true

    var usesAlternativeOCRModel: Boolean = false

    var singleScanPackages: Boolean = false

    /**
     * Boolean to show a warning which says no document has been detected.
     */
    var showNoDocumentDetectedWarning: Boolean = true

    var showStitchCounterNumber: Boolean = false

    var shareLogsIsOn: Boolean = false

    var submitWithoutClose: Boolean = false
    var stitchIsOn: Boolean = true
    var whatsappClientStarted: Boolean = false
    /**
     * Colors are kept as "#RRGGBB" strings, and each light value has a separate Dark field that
     * can be set independently.
     */
    var toolbarIconsColor: String = "#4A454A"
    var toolbarIconsDarkColor: String = "#CEC6D6"
    var submitButtonFontColor: String = "#FFFFFF"
    var submitButtonFontColorDark: String = "#FFFFFF"
    var submitButtonBorderColor: String = "#005AC1"
    var submitButtonBorderColorDark: String = "#005AC1"
    var submitButtonBackgroundColor: String = "#005AC1"
    var submitButtonBackgroundColorDark: String = "#005AC1"
    var submitButtonCornerRadius: Int = 20
    var textFont: String = ""
    var titleFont: String = ""
    var showDocumentTypes: Boolean = false
    var softBinarizationIsOn: Boolean = false

    /**
     * Stitch title will be displayed when client set stitch title on.
     */
    var stitchTitleIsOn: Boolean = false

    var stitchOtherIsOn: Boolean = false

    /**
     * Both tag fields start null, which is a different state from an empty list.
     */
    var tags: ArrayList<String>? = null

    var tagsSelected: List<String>? = null

    var tryAgainLightIsOn: Boolean = false

    /**
     * Allow client to switch back camera to front camera
     */
    var switchCameraIsOn: Boolean = false

    var webhookIsOn: Boolean = false

    /**
     * Allow users to capture images using zoom
     */
    var zoomIsOn: Boolean = true
    /**
     * Nullable with a default of 2F, so null is a state apart from any multiplier value.
     */
    var stitchedPDFPixelDensityMultiplier: Float? = 2F

    var secondaryColor: String? = "#DBE2F9"
    var secondaryDarkColor: String? = "#3F4759"
}
