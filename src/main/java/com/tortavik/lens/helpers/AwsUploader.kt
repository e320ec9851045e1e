/*
 * Uploads files to Amazon S3 with Cognito credentials and reports progress, timing, speed and
 * failures to app helpers, analytics and EventBus. Each upload path first rebuilds a
 * TransferUtility from the current UploadConfig (bucket, regions, identity and token). It stores
 * that client in the shared transferUtility field, then queues the file under a key built from the
 * config. Package uploads use startUploading and UploadTransferListener, which on each error
 * re-validates the client and retries with the same client, then once with acceleration off, then
 * gives up. Document and log uploads are handed to DocumentTransferListener.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.location.Location
import android.os.SystemClock
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.tortavik.lens.helpers.preferences.AppPreferences
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds mutable per-instance state, so two uploads running at once on one instance share one retry
 * counter and one transferUtility.
 */
internal class AwsUploader(
    val context: Context,
    private var location: Location?
) {

    /**
     * Replaced by every successful setup step, and an upload reads whichever client was stored
     * last. If no setup has succeeded yet, `!!` throws, and the surrounding catch blocks turn that
     * into an error report.
     */
    var transferUtility: TransferUtility? = null
    /**
     * Resolved once at construction and again at the start of each setup method, so keys, buckets
     * and tokens follow the latest settings and location.
     */
    private var tortavikLensRegion: UploadConfig =
        RegionHelper.getTortavikLensRegion(context, location, TortavikLensHelper.settings)
    /**
     * Counts transfer errors for the current package upload. onError increments it, and it goes
     * back to 0 on COMPLETED or when uploadWithRetry gives up. It is sent with every error report.
     */
    private var retryCount = 0
    /**
     * Test hook read by the setup methods. 1 makes both accelerated setups throw; 2 makes the
     * standard setup throw and swaps the accelerated identity; 3 swaps the accelerated identity; 4
     * swaps identities in both. At 0 no branch is taken.
     */
    private var failureStage = 0
    /**
     * Read only by reportUploadError. The accelerated setups set it to "AccelerateModeEnable" and
     * uploadStandard sets "AccelerateModeDisable", so an error report names the client mode last
     * set up.
     */
    private var accelerateModeLabel: String = "AccelerateModeEnable"


    /**
     * Returns the config stored by the latest setup, not a fresh lookup.
     */
    fun getTortavikLensRegion(): UploadConfig {
        return tortavikLensRegion
    }

    /**
     * callback receives the upload time in milliseconds and a success flag; a failed validation
     * reports (0, false) without touching S3.
     */
    fun startUploading(uploadId: String, file: File, callback: (Long, Boolean) -> Unit) {
        // Each call gets a new single-thread executor, so validation and client setup run off the
        // caller's thread.
        // The executor is shut down once the task is queued, so its thread ends with the task.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            // Comparing with `== true` means a null result, if one is given, counts as failure.
            PartnerHelper.validateClientId(null, context, ApiUrls.isPartner()) { success ->
                if (success == true) {
                    // validateOnly is false, so a successful setup goes straight on to
                    // startTransfer.
                    uploadWithAccelerate(uploadId, file, false, callback)
                } else {
                    callback(0L, false)
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Sets up a client on the caller's thread, with no executor unlike startUploading. Once that
     * succeeds, it uploads the file to the config's bucket under folder/documentId/fileName.
     * Errors reach documentListener as messages, and the Long passed to the callback is ignored.
     */
    fun attachFiles(file: File, documentId: String, documentListener: UploadCallback) {

        // The upload is tried only after a successful setup, using the current
        // transferUtility.
        val callback: (Long, Boolean) -> Unit = { totalTimeMillis, success ->
            val key = "${getTortavikLensRegion().folder}/$documentId/${file.name}"
            val listener = DocumentTransferListener(file, key, documentListener)
            if (!success) documentListener.onErrorUploading("Upload client setup failed")
            else try {
                // Key and bucket come from the config the setup just refreshed; for example,
                // folder "x", documentId "d1" and file "a.jpg" give the key x/d1/a.jpg.
                transferUtility!!
                    .upload(getTortavikLensRegion().bucket, key, file)
                    .setTransferListener(listener)
            } catch (e: Exception) {
                // A throw while queueing, for example from `!!` on a null client, goes to
                // analytics and to the listener; no retry follows.
                reportUploadError(e)
                documentListener.onErrorUploading("" + e.message)
            }
        }
        // With validateOnly true, the setup invokes callback with (0, true) instead of starting a
        // transfer itself.
        uploadWithAccelerate(documentId, file, true, callback)
    }

    /**
     * Builds the accelerated S3 client, then either reports success (validateOnly) or starts the
     * package transfer. Any exception, including a null pool or bucket region hitting `!!`, is
     * reported, posted as a PackageUploadEvent and turned into callback(0, false).
     */
    private fun uploadWithAccelerate(
        uploadId: String,
        file: File,
        validateOnly: Boolean,
        callback: (Long, Boolean) -> Unit
    ) {
        try {
            if (failureStage == 1) {
                throw Exception("Unit test")
            }

            val clientConfiguration = ClientConfiguration()
            // Timeouts are in milliseconds: 3 minutes to connect and 30 seconds per socket read.
            // This configuration reaches only the non-partner credentials provider.
            clientConfiguration.connectionTimeout = 180000
            clientConfiguration.socketTimeout = 30000
            tortavikLensRegion =
                RegionHelper.getTortavikLensRegion(context, location, TortavikLensHelper.settings)

            // Only the cloud extraction engine needs S3; for any other engine the method returns
            // here, before any client is built.
            if (TortavikLensHelper.settings.dataExtractionEngine !== TortavikLensSettings.ExtractionEngine.TortavikCloudAPI) {
                // DO not need upload to S3
                return
            }

            val poolRegion = RegionHelper.getRegion(getTortavikLensRegion().getPoolRegion()!!, context)

            val cognitoCachingCredentialsProvider: CognitoCachingCredentialsProvider
            // These are vars so the failureStage hook can replace them; the identity provider
            // below captures these local values, not later config changes.
            var identityId = getTortavikLensRegion().getIdentityId()
            var poolId = getTortavikLensRegion().getPoolId()

            if (failureStage == 2 || failureStage == 3 || failureStage == 4) {
                // fixed identity to simulate failures in unit tests
                identityId = "us-west-2:00000000-0000-0000-0000-000000000000"
                poolId = "us-west-2:00000000-0000-0000-0000-000000000000"
            }

            // Partner flow uses a developer identity provider whose token comes from the config.
            // refresh stores that token and re-registers it with the identity ID before returning
            // it, and the caching provider exchanges it for AWS credentials.
            val identityProvider = object : AWSAbstractCognitoDeveloperIdentityProvider(
                null,
                identityId,
                poolRegion
            ) {
                override fun refresh(): String {
                    // Reads the tortavikLensRegion field at refresh time, not at construction. A
                    // token refresh therefore uses whatever region the latest setup stored.
                    token = tortavikLensRegion.getToken()
                    update(identityId, token)
                    return token
                }

                override fun getIdentityId(): String {
                    return identityId.toString()
                }

                // The token from the validation response logs in under Cognito's own provider name.
                override fun getProviderName(): String = "cognito-identity.amazonaws.com"

                override fun getIdentityPoolId(): String {
                    return poolId.toString()
                }
            }
            // Partner apps authenticate with the developer provider above. Otherwise the provider
            // is built from the identity ID string and the client configuration, and
            // identityProvider goes unused.
            if (ApiUrls.isPartner()) {
                cognitoCachingCredentialsProvider =
                    CognitoCachingCredentialsProvider(context, identityProvider, poolRegion)
            } else {
                cognitoCachingCredentialsProvider = CognitoCachingCredentialsProvider(
                    context,
                    identityId,
                    poolRegion,
                    clientConfiguration
                )
            }

            // The client's region is the bucket region, which can differ from the pool region used
            // for credentials.
            val s3Client = AmazonS3Client(
                cognitoCachingCredentialsProvider,
                Region.getRegion(
                    RegionHelper.getRegion(
                        getTortavikLensRegion().getBucketRegion()!!,
                        context
                    )
                )
            )
            accelerateModeLabel = "AccelerateModeEnable"
            // The accelerate host is AWS's own, so an S3 endpoint set elsewhere (the SDK's regions
            // file) is used as it is.
            s3Client.setS3ClientOptions(
                S3ClientOptions.builder().setAccelerateModeEnabled(s3Client.endpoint.endsWith(".amazonaws.com")).build()
            )
            // Stored in the field so that startTransfer, the attachFiles callback and later
            // retries all use this client.
            transferUtility = TransferUtility.builder()
                .context(context)
                .s3Client(s3Client)
                .build()
            if (validateOnly) {
                callback.invoke(0L, true)
            } else {
                startTransfer(uploadId, file, callback)
            }

        } catch (e: Exception) {
            // The report carries the retry count and mode label current at the moment of failure.
            reportUploadError(e)
            EventBus.getDefault().post(PackageUploadEvent(e, uploadId))
            callback.invoke(0L, false)
        }
    }

    /**
     * Uploads a log file to the config's log bucket under
     * lens/android/clientId/day/username/documentId/fileName, where the day comes from DateHelper.
     * Unlike package uploads, it neither checks the extraction engine nor validates the client
     * first. Each failure path gives documentListener its own message.
     */
    fun uploadLogFile(
        file: File,
        documentId: String,
        clientId: String,
        username: String,
        documentListener: UploadCallback
    ) {
        // prepareLogUpload calls back before returning, so the existence check and the upload run
        // on the caller's thread.
        prepareLogUpload { success ->
            if (success) {
                if (file.exists()) {
                    val today: String = DateHelper.getTodayS3Format()
                    val key = "lens/android/" + clientId + "/" + today + "/" + username + "/" + documentId + "/" + file.name
                    val listener = DocumentTransferListener(file, key, documentListener)
                    try {
                        transferUtility!!
                            .upload(getTortavikLensRegion().logBucket, key, file)
                            .setTransferListener(listener)
                    } catch (e: Exception) {
                        reportUploadError(e)
                        documentListener.onErrorUploading("" + e.message)
                    }
                } else {
                    documentListener.onErrorUploading("file not exist uploadLogFile failed")
                }
            } else {
                documentListener.onErrorUploading("setAccelerateModeEnableLogs failed")
            }
        }
    }

    /**
     * Does the same setup as uploadWithAccelerate, but for the log bucket. RegionHelper is called
     * without a context, the client region is the log bucket region, and there is no engine check
     * and no test identity swap. It reports true or false and never starts a transfer itself.
     */
    private fun prepareLogUpload(callback: (Boolean) -> Unit) {
        try {
            if (failureStage == 1) {
                throw Exception("Unit test")
            }

            val clientConfiguration = ClientConfiguration()
            clientConfiguration.connectionTimeout = 180000
            clientConfiguration.socketTimeout = 30000
            tortavikLensRegion =
                RegionHelper.getTortavikLensRegion(context, location, TortavikLensHelper.settings)

            val regions = RegionHelper.getRegion(getTortavikLensRegion().getPoolRegion()!!)
            val identityId = getTortavikLensRegion().getIdentityId()

            val identityProvider = object : AWSAbstractCognitoDeveloperIdentityProvider(
                null,
                identityId,
                regions
            ) {
                override fun refresh(): String {
                    token = tortavikLensRegion.getToken()
                    update(identityId, token)
                    return token
                }

                override fun getIdentityId(): String {
                    return identityId.toString()
                }

                // The token from the validation response logs in under Cognito's own provider name.
                override fun getProviderName(): String = "cognito-identity.amazonaws.com"

                // Reads the pool ID from the field on each call, so it tracks later config
                // refreshes, unlike the identity ID captured above.
                override fun getIdentityPoolId(): String {
                    return tortavikLensRegion.getPoolId().toString()
                }
            }

            val cognitoCachingCredentialsProvider: CognitoCachingCredentialsProvider
            if (ApiUrls.isPartner()) {
                cognitoCachingCredentialsProvider =
                    CognitoCachingCredentialsProvider(context, identityProvider, regions)
            } else {
                cognitoCachingCredentialsProvider = CognitoCachingCredentialsProvider(
                    context,
                    identityId,
                    regions,
                    clientConfiguration
                )
            }

            val s3Client = AmazonS3Client(
                cognitoCachingCredentialsProvider,
                Region.getRegion(RegionHelper.getRegion(getTortavikLensRegion().getLogBucketRegion()!!))
            )
            // The label stays "AccelerateModeEnable" here too, so a log-upload error is reported
            // under the accelerated mode.
            accelerateModeLabel = "AccelerateModeEnable"
            s3Client.setS3ClientOptions(
                S3ClientOptions.builder().setAccelerateModeEnabled(s3Client.endpoint.endsWith(".amazonaws.com")).build()
            )
            transferUtility = TransferUtility.builder()
                .context(context)
                .s3Client(s3Client)
                .build()
            callback.invoke(true)

        } catch (e: Exception) {
            reportUploadError(e)
            callback.invoke(false)
        }
    }


    /**
     * Queues the package file under folder/fileName, with no upload ID in the key. Each call makes
     * a new UploadTransferListener, so every retry gets a fresh timer and speed baseline.
     */
    private fun startTransfer(uploadId: String, file: File, callback: (Long, Boolean) -> Unit) {
        TransferNetworkLossHandler.getInstance(context)
        val listener = UploadTransferListener(uploadId, file, callback)
        val key = "${getTortavikLensRegion().folder}/${file.name}"
        try {
            transferUtility!!
                .upload(getTortavikLensRegion().bucket, key, file)
                .setTransferListener(listener)
        } catch (e: Exception) {
            // The exception reaches analytics and the callback only; here there is no retry and no
            // PackageUploadEvent.
            reportUploadError(e)
            callback.invoke(0L, false)
        }
    }

    /**
     * Picks the next step by retryCount, which onError has already incremented. Counts 1 and 2
     * requeue with the current client, 3 rebuilds a standard client via uploadStandard, and 4 or
     * more gives up. So the first three errors bring two plain retries and then one standard
     * attempt, and the fourth ends the upload.
     */
    private fun uploadWithRetry(
        uploadId: String,
        errorMessage: String,
        file: File,
        callback: (Long, Boolean) -> Unit
    ) {
        if (retryCount <= 2) {
            startTransfer(uploadId, file, callback)
        } else if (retryCount == 3) {
            uploadStandard(uploadId, file, callback)
        } else {
            // The failure goes to the process helper as a JSON error with code "300" for this
            // uploadId, then to analytics without e-mail.
            TortavikLensHelper.uploadingProcessHelper.uploadFailed(
                uploadId,
                JsonResponseHelper.getJsonResponseError(errorMessage, "300", uploadId)
            )
            AnalyticsReporter.sendAnalytics(
                context = context,
                data = AnalyticsData(
                    url = "",
                    note = "AWS failed after AccelerateModeDisable",
                    state = AnalyticsReporter.getAndroidInfo(),
                    section = "",
                    statusCode = "300",
                    packageId = uploadId,
                    skipSendingEmail = true
                ),
                callback = { }
            )
            Logger.d("TRACK_UPLOAD", errorMessage)
            // Reset before the callback, so the next upload on this instance starts again from the
            // first retry.
            retryCount = 0
            callback.invoke(0L, false)
        }
    }

    /**
     * Fallback setup that gives the S3 client no accelerate options and sets the label to Disable.
     * Otherwise it builds credentials as uploadWithAccelerate does and then starts the transfer
     * directly. Failures are handled the same way as there.
     */
    private fun uploadStandard(uploadId: String, file: File, callback: (Long, Boolean) -> Unit) {
        try {
            if (failureStage == 2) {
                throw Exception("Unit test")
            }
            val clientConfiguration = ClientConfiguration()
            clientConfiguration.connectionTimeout = 180000
            clientConfiguration.socketTimeout = 30000
            tortavikLensRegion =
                RegionHelper.getTortavikLensRegion(context, location, TortavikLensHelper.settings)
            if (TortavikLensHelper.settings.dataExtractionEngine == TortavikLensSettings.ExtractionEngine.TortavikCloudAPI) {

                val poolRegion = RegionHelper.getRegion(getTortavikLensRegion().getPoolRegion()!!, context)
                val cognitoCachingCredentialsProvider: CognitoCachingCredentialsProvider

                var identityId = getTortavikLensRegion().getIdentityId()
                var poolId = getTortavikLensRegion().getPoolId()

                if (failureStage == 4) {
                    identityId = "unit-test"
                    poolId = "unit-test"
                }

                val identityProvider = object : AWSAbstractCognitoDeveloperIdentityProvider(
                    null,
                    identityId,
                    poolRegion
                ) {
                    override fun refresh(): String {
                        token = tortavikLensRegion.getToken()
                        update(identityId, token)
                        return token
                    }

                    override fun getIdentityId(): String {
                        return identityId.toString()
                    }

                    // The token from the validation response logs in under Cognito's own provider name.
                    override fun getProviderName(): String = "cognito-identity.amazonaws.com"

                    override fun getIdentityPoolId(): String {
                        return poolId.toString()
                    }
                }
                if (ApiUrls.isPartner()) {
                    cognitoCachingCredentialsProvider =
                        CognitoCachingCredentialsProvider(context, identityProvider, poolRegion)
                } else {
                    cognitoCachingCredentialsProvider = CognitoCachingCredentialsProvider(
                        context,
                        identityId,
                        poolRegion,
                        clientConfiguration
                    )
                }

                // No setS3ClientOptions call follows, so this client uses the regular,
                // non-accelerated S3 endpoint of the bucket region.
                val s3Client = AmazonS3Client(
                    cognitoCachingCredentialsProvider,
                    Region.getRegion(
                        RegionHelper.getRegion(getTortavikLensRegion().getBucketRegion()!!, context)
                    )
                )
                accelerateModeLabel = "AccelerateModeDisable"
                transferUtility = TransferUtility.builder()
                    .context(context)
                    .s3Client(s3Client)
                    .build()
                // The new client has replaced the accelerated one in transferUtility before the
                // same folder/fileName key is queued again.
                startTransfer(uploadId, file, callback)
            }

        } catch (e: Exception) {
            reportUploadError(e)
            EventBus.getDefault().post(PackageUploadEvent(e, uploadId))
            callback.invoke(0L, false)
        }
    }

    /**
     * Sends one analytics event per failure, marked POST with status "300". The host always names
     * the regular S3 endpoint of the bucket region, whatever mode or bucket was used. The note
     * appends the current connectivity state to the exception message.
     */
    private fun reportUploadError(e: Exception) {
        Logger.d("TRACK_UPLOAD", "Amazon transferUtility Error: ", e)
        // log error
        val host = "s3.${getTortavikLensRegion().getBucketRegion()}.amazonaws.com"
        val message = (e.message ?: "") + " (connectivity=${ConnectivityChecker.isConnected(context)})"
        val analyticsEvent = AnalyticsData(
            url = host,
            note = message,
            state = AnalyticsReporter.getAndroidInfo(),
            section = "POST",
            statusCode = "300",
            packageId = "",
            retry = retryCount,
            amazonMode = accelerateModeLabel,
            tortavikLensRegion = tortavikLensRegion,
            skipSendingEmail = true
        )
        AnalyticsReporter.sendAnalytics(context, analyticsEvent) { }
    }

    /**
     * An inner class, so it can read and update the uploader's retryCount and call its retry
     * methods. Each instance serves one queued transfer.
     */
    private inner class UploadTransferListener(
        val uploadId: String,
        val file: File,
        val callback: (Long, Boolean) -> Unit
    ) : TransferListener {
        /**
         * Elapsed-realtime start of the first IN_PROGRESS state, used as the baseline for average
         * speed.
         */
        private val startTime = AtomicLong()
        private val bytesDone = AtomicLong()
        /**
         * Measures upload time: started at construction and again on each IN_PROGRESS, and stopped
         * on every other state.
         */
        private val timer: StopWatch = StopWatch()

        init {
            timer.start()
        }

        /**
         * The report is sent before retryCount++, so it carries the count of earlier failures. The
         * client is then re-validated, and on success uploadWithRetry picks the next step from the
         * new count. A failed validation ends with (0, false) and leaves retryCount raised.
         */
        override fun onError(id: Int, e: Exception) {
            Logger.e("AWSHelper", "Error during upload: $id", e)
            val msg = "Transfer Id: $id AWS upload on error: $e"
            EventBus.getDefault().post(PackageUploadEvent(e, uploadId))
            reportUploadError(e)
            retryCount++
            PartnerHelper.validateClientId(null, context, ApiUrls.isPartner()) { success ->
                if (success == true) {
                    uploadWithRetry(uploadId, msg, file, callback)
                } else {
                    callback.invoke(0L, false)
                }
            }
        }

        /**
         * Speed is the average since the first IN_PROGRESS, 1000 * bytes / elapsed ms. For
         * example, 5,000,000 bytes after 2,000 ms gives 2,500,000 per second, shown as "2.50
         * Mbps".
         */
        override fun onProgressChanged(id: Int, bytesTransferred: Long, bytesTotal: Long) {
            bytesDone.set(bytesTransferred)
            // startTime stays 0 until the first IN_PROGRESS state; no speed is measured before it.
            val timeTransfer = SystemClock.elapsedRealtime() - startTime.get()
            if (startTime.get() > 0 && timeTransfer > 0) {
                val speed = 1000 * bytesTransferred / timeTransfer
                val log = "Network uploading speed: " + speedToString(speed)
                ExportLogsHelper.appendLog(log)
                Logger.d("AWSHelper", log)
                AppPreferences(context).setUploadingSpeed(speedToString(speed))
            }
            // Float division: 512 of 2048 bytes gives 25.0, and with bytesTotal 0 the result is
            // NaN or Infinity rather than an exception.
            val percent = bytesTransferred.toFloat() / bytesTotal * 100
            Logger.d("AWSHelper", "Percent: $percent")
            TortavikLensHelper.uploadingProcessHelper.uploadProgress(uploadId, percent)
        }

        override fun onStateChanged(id: Int, newState: TransferState) {
            Logger.d("AWSHelper", "onStateChanged: $id, $newState")
            when (newState) {
                TransferState.COMPLETED -> {
                    retryCount = 0
                    // 101 is above any percentage computed from bytes, which peaks at 100.
                    TortavikLensHelper.uploadingProcessHelper.uploadProgress(uploadId, 101f)
                    timer.stop()
                    val uploadingTime = timer.elapsedTimeMillis
                    val log = "Uploading time: $uploadingTime ms"
                    ExportLogsHelper.appendLog(log)
                    Logger.d("AWSHelper", log)
                    // The callback gets the StopWatch time rather than the SDK's, and it runs
                    // before the preference is written.
                    callback.invoke(uploadingTime, true)
                    AppPreferences(context).setUploadingTime("$uploadingTime ms")
                }
                TransferState.IN_PROGRESS -> {
                    // compareAndSet keeps the first start time, so pauses and resumes do not reset
                    // the speed baseline.
                    startTime.compareAndSet(0, SystemClock.elapsedRealtime())
                    timer.start()
                }
                else -> {
                    // Any other state, including failed, paused or canceled, only stops the timer;
                    // retries are driven by onError, not here.
                    timer.stop()
                }
            }
        }
    }

    companion object {
        /**
         * Scales a per-second byte count by powers of 1000 and formats it with two decimals: 999
         * gives "999.00 Bps", 1500 gives "1.50 kbps" and 2,500,000 gives "2.50 Mbps".
         * String.format uses the default locale, so the decimal separator may be a comma.
         */
        fun speedToString(speedMbps: Long): String {
            var speed = speedMbps.toFloat()
            var unit = "Bps"
            if (speedMbps >= 1000000) {
                speed = speedMbps / 1000000f
                unit = "Mbps"
            } else if (speedMbps >= 1000) {
                speed = speedMbps / 1000f
                unit = "kbps"
            }
            return String.format("%.2f %s", speed, unit)
        }
    }
}
