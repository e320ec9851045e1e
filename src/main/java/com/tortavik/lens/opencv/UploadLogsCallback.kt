/*
 * Logs the received upload-allowed flag at debug level under the ImageProcessor tag; nothing is
 * stored or uploaded.
 */
package com.tortavik.lens.opencv

import com.tortavik.lens.helpers.Logger

internal object UploadLogsCallback : (Boolean) -> Unit {
    override fun invoke(isUploadLogsAllowedDuringDocumentScanning: Boolean) {
        Logger.debug("ImageProcessor", "ExportLogsHelper.uploadLogs $isUploadLogsAllowedDuringDocumentScanning")
    }
}
