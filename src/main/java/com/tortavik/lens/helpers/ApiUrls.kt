/*
 * Builds the endpoint URLs, auth header values and user agent for the SDK from process-wide
 * mutable state. setCredentials stores the client id, username and API key, can replace both base
 * URLs, and then calls checkURL, which puts back the default bases when the production base is
 * malformed. Each URL getter picks the production or dev base from settings.isProduction, and
 * several also switch between v8 partner paths and v7 paths using the partner flag. setCredentials
 * and setIsPartner must therefore run before the getters for their values to take effect. The vars
 * are plain fields with no synchronization.
 */
package com.tortavik.lens.helpers

import android.os.Build
import android.webkit.URLUtil

object ApiUrls {

    @JvmStatic
    var clientId: String = ""
        private set
    /**
     * The property's JVM getter is renamed so it does not clash with the explicit getUsername()
     * below, which would otherwise have the same JVM signature.
     */
    @JvmStatic
    @get:JvmName("usernameValue")
    var username: String = ""
        private set

    @JvmStatic
    fun getUsername(): String = username
    /**
     * Only setCredentials writes this, and both header functions read it.
     */
    private var apiKey: String = ""

    /**
     * Chooses the v8 partner paths over the v7 paths in getAttachBaseUrl, getPartnerDocReadyUrl
     * and getUrl.
     */
    private var partner: Boolean = false

    // Urls
    private var productionBaseUrl: String = "https://api.docscan.example/"
    /**
     * Every getter appends a path such as "api/v7/analytics/" directly to the base, so a base must
     * end in "/".
     */
    private var devBaseUrl: String = "https://devapi.docscan.example/"
    /**
     * Both WhatsApp URLs start with the same value, and setWhatsAppBotUrl always overwrites both
     * together.
     */
    private var whatsAppProductionUrl: String = "https://whatsapp-bot-qa.docscan.example/"
    private var whatsAppDevUrl: String = "https://whatsapp-bot-qa.docscan.example/"

    @JvmStatic
    fun checkURL(url: String) {
        if (!URLUtil.isValidUrl(url) || url.last().toString() != "/") {
            productionBaseUrl = "https://api.docscan.example/"
            devBaseUrl = "https://devapi.docscan.example/"
            Logger.error("HeaderHelper", "TortavikLens wrong URL using default")
        }
    }

    @JvmStatic
    fun isPartner(): Boolean = partner

    /**
     * Points the WhatsApp bot (both environments) at another server, a base ending in "/".
     */
    @JvmStatic
    fun setWhatsAppBotUrl(url: String) {
        whatsAppProductionUrl = url
        whatsAppDevUrl = url
    }

    @JvmStatic
    fun setIsPartner(isPartner: Boolean) {
        partner = isPartner
    }

    /**
     * Credentials
     */
    @JvmStatic
    fun setCredentials(tortavikLensCredentials: TortavikLensCredentials) {
        clientId = tortavikLensCredentials.clientId
        username = tortavikLensCredentials.username
        apiKey = tortavikLensCredentials.apiKey
        // ifEmpty keeps the current base when the credentials carry no url. A non-empty url sets
        // dev and production to the same base, so isProduction then only changes the path, not the
        // host.
        devBaseUrl = tortavikLensCredentials.url.ifEmpty { devBaseUrl }
        productionBaseUrl = tortavikLensCredentials.url.ifEmpty { productionBaseUrl }
        // Only the production base is validated, but a failure restores the defaults for both
        // bases.
        checkURL(productionBaseUrl)
    }

    /**
     * Urls
     */
    @JvmStatic
    fun getAnyDocumentUrl(settings: TortavikLensSettings): String {
        return if (settings.isProduction) "${productionBaseUrl}api/v8/partner/any-documents/"
        else "${devBaseUrl}api/v8/partner/any-documents/"
    }

    @JvmStatic
    fun getAnalyticsUrl(settings: TortavikLensSettings): String {
        return if (settings.isProduction) "${productionBaseUrl}api/v7/analytics/"
        else "${devBaseUrl}api/v7/analytics/"
    }

    @JvmStatic
    fun getAttachBaseUrl(settings: TortavikLensSettings): String {
        // receiptId becomes a path segment followed by "/", for example ".../api/v7/receipts/42/"
        // for a non-partner client.
        return if (ApiUrls.partner) {
            if (settings.isProduction)"${productionBaseUrl}api/v8/partner/documents/${settings.receiptId}/"
            else "${devBaseUrl}api/v8/partner/documents/${settings.receiptId}/"
        } else {
            if (settings.isProduction)"${productionBaseUrl}api/v7/receipts/${settings.receiptId}/"
            else "${devBaseUrl}api/v7/receipts/${settings.receiptId}/"
        }
    }

    @JvmStatic
    fun getBankStatementsURL(settings: TortavikLensSettings): String =
        if (settings.isProduction) "${productionBaseUrl}api/v8/partner/bank-statements/"
        else "${devBaseUrl}api/v8/partner/bank-statements/"

    @JvmStatic
    fun getBusinessCardUrl(settings: TortavikLensSettings): String =
        if (settings.isProduction) "${productionBaseUrl}api/v8/partner/business-cards/"
        else "${devBaseUrl}api/v8/partner/business-cards/"

    @JvmStatic
    fun getCheckURL(settings: TortavikLensSettings): String {
        return if (settings.isProduction) "${productionBaseUrl}api/v8/partner/checks/"
        else "${devBaseUrl}api/v8/partner/checks/"
    }

    /**
     * Produces "apikey <username>:<apiKey>", using whatever setCredentials last stored.
     */
    @JvmStatic
    fun getHeaderForUser(): String = "apikey $username:$apiKey"

    @JvmStatic
    fun getHeaderForXApiKey(): String = apiKey

    @JvmStatic
    fun getPartnerDocReadyUrl(settings: TortavikLensSettings): String =
        if (partner) {
            if (settings.isProduction) "${productionBaseUrl}api/v8/partner/document-ready/"
            else "${devBaseUrl}api/v8/partner/document-ready/"
        } else {
            if (settings.isProduction) "${productionBaseUrl}api/v7/document-ready/"
            else "${devBaseUrl}api/v7/document-ready/"
        }

    @JvmStatic
    fun getPartnerValidateUrl(settings: TortavikLensSettings): String {
        return if (settings.isProduction) "${productionBaseUrl}api/v1/lens/partner/validate-client/"
        else "${devBaseUrl}api/v1/lens/partner/validate-client/"
    }

    @JvmStatic
    fun getUrl(settings: TortavikLensSettings) =
        if (ApiUrls.partner) {
            if (settings.isProduction) "${productionBaseUrl}api/v8/partner/documents/"
            else "${devBaseUrl}api/v8/partner/documents/"
        } else {
            if (settings.isProduction) "${productionBaseUrl}api/v7/receipts/"
            else "${devBaseUrl}api/v7/receipts/"
        }

    @JvmStatic
    fun getUserAgent(): String {
        val device = "Android ${Build.VERSION.SDK_INT}"
        var packageId = ""
        // Any exception while reading the package name leaves the suffix empty, so the user agent
        // is still built.
        try { if (TortavikLensHelper.application.packageName == "com.tortavik.lensdemo") packageId = " demo" }
        catch (e: Exception) {}
        val lensVersion = "2.1.0.5(100979)"
        // The result has the form "DocScan-SDK/<lensVersion> (Android <sdk>)", with " demo"
        // appended only for the demo package.
        return "DocScan-SDK/$lensVersion ($device)$packageId"
    }

    @JvmStatic
    fun getTortavikValidateUrl(settings: TortavikLensSettings): String {
        // These fixed hosts ignore the configured base URLs, so a url passed to setCredentials
        // does not change this endpoint.
        return if (settings.isProduction) "https://api.docscan.example/api/v7/validate-client/"
        else "https://devapi.docscan.example/api/v7/validate-client/"
    }

    @JvmStatic
    fun getW2URL(settings: TortavikLensSettings): String {
        return if (settings.isProduction) "${productionBaseUrl}api/v8/partner/w2s/"
        else "${devBaseUrl}api/v8/partner/w2s/"
    }

    @JvmStatic
    fun getW9URL(settings: TortavikLensSettings): String {
        return if (settings.isProduction) "${productionBaseUrl}api/v8/partner/w9s/"
        else "${devBaseUrl}api/v8/partner/w9s/"
    }

    @JvmStatic
    fun getWhatsAppBotDocumentReadyUrl(settings: TortavikLensSettings): String {
        // No "/" is inserted here, so a URL given to setWhatsAppBotUrl must end in "/".
        return if (settings.isProduction) "$whatsAppProductionUrl" + "appclip/document-ready"
        else "$whatsAppDevUrl" + "appclip/document-ready"
    }
}
