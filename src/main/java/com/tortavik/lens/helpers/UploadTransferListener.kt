/*
 * Relays S3 TransferUtility callbacks for one file upload to an UploadCallback while logging
 * progress and upload speed. onStateChanged records the start time at the first IN_PROGRESS state
 * and reports success on COMPLETED. onProgressChanged uses that start time to compute bytes per
 * second. Errors from the transfer, or from the progress step, go to onErrorUploading as "error:
 * <message>".
 */
package com.tortavik.lens.helpers

import android.annotation.SuppressLint
import android.os.SystemClock
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import java.io.File
import java.util.concurrent.atomic.AtomicLong

class UploadTransferListener(private val file: File,
                             private val path: String,
                             private val documentListener: UploadCallback) : TransferListener {

    /**
     * Zero means not yet started; compareAndSet in onStateChanged lets only the first IN_PROGRESS
     * set it.
     */
    private val startTimeMillis = AtomicLong()
    private val bytesUploaded = AtomicLong()
    private var simulateError: Boolean = false

    override fun onError(id: Int, exception: Exception) {
        Logger.error("AddTransferListener", "Error during upload: $id", exception)
        val message = "error: ${exception.message}"
        Logger.debug("AddTransferListener", message)
        documentListener.onErrorUploading(message)
    }

    @SuppressLint("DefaultLocale")
    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
        bytesUploaded.set(bytesCurrent)
        val elapsedTimeMillis = SystemClock.elapsedRealtime() - startTimeMillis.get()

        if (elapsedTimeMillis > 0) {
            // Gives bytes per second; for example, 500000 bytes after 2000 ms gives 250000.
            val bytesPerSecond = (1000 * bytesCurrent) / elapsedTimeMillis
            val uploadSpeed = AwsUploader.speedToString(bytesPerSecond)
            ExportLogsHelper.appendLog("Network uploading speed: $uploadSpeed")
        }

        val message =
            String.format("Amazon SDk onProgressChanged: %d, total: %d, current: %d", id, bytesTotal, bytesCurrent)
        Logger.debug("AddTransferListener", message)
        try {
            if (simulateError) throw Exception("unit test")
            // For example, 250 of 1000 bytes gives 25.0. Float division by a zero total yields NaN
            // or Infinity rather than an exception.
            val percentDonef = (bytesCurrent.toFloat() / bytesTotal.toFloat()) * 100
            Logger.debug("AddTransferListener", "Percent: $percentDonef")
        } catch (e: Exception) {
            val message = "error: ${e.message}"
            Logger.debug("AddTransferListener", message)
            Logger.debug("AddTransferListener", "Amazon SDk onProgressChanged: $id", e)
            documentListener.onErrorUploading(message)
        }
    }

    override fun onStateChanged(id: Int, newState: TransferState) {
        Logger.debug("AddTransferListener", "onStateChanged: $id, $newState")
        if (newState == TransferState.COMPLETED) {
            // Reports the file and path given at construction, once the transfer reaches
            // COMPLETED.
            documentListener.onSuccessUploaded(file, path)
        }
        if (newState == TransferState.IN_PROGRESS) {
            startTimeMillis.compareAndSet(0, SystemClock.elapsedRealtime())
        }
    }

}
