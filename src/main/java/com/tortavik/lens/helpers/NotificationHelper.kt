/*
 * Puts a Service into the foreground with an ongoing notification. Its cancel action broadcasts a
 * package-limited "stop" intent to a receiver registered on that same service. Both
 * buildNotification overloads create the channel if it is missing, register the receiver, build
 * the PendingIntent and call startForeground with the same id. A later call therefore replaces the
 * notification already shown. The overload that takes uploadId chooses extract or upload text from
 * TortavikLensHelper.isLensCreditCards and logs the id; the other always uses upload text.
 */
package com.tortavik.lens.helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import com.tortavik.lens.R

internal object NotificationHelper {
    /**
     * Starts the service in the foreground with an upload notification that has a cancel action.
     */
    fun buildNotification(
        uploadId: String,
        context: Service,
        stopReceiver: BroadcastReceiver
    ) {
        // Both overloads use this id, so either call replaces the notification posted by the
        // other.
        val NOTIFY_ID = 31383932
        // This must match the id that createNotificationChannel creates and checks.
        val CHANNEL_ID = "tortavik_channel_id"

        createNotificationChannel(context)

        // Stop action handler
        registerStopReceiver(context, stopReceiver)
        // The action must match the "stop" filter in registerStopReceiver. setPackage keeps the
        // broadcast inside this app.
        val stopIntent = Intent("stop")
        stopIntent.setPackage(context.packageName)
        // With request code 0 and an equal intent, calls reuse one PendingIntent. Android 12 and
        // later require a mutability flag such as FLAG_IMMUTABLE.
        val stopPendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val cancelAction =
            NotificationCompat.Action(
                R.drawable.ic_tortavik_lens_close_black,
                context.getString(R.string.tortavik_lens_cancel),
                stopPendingIntent,
            )
        val title: String
        val text: String
        // Credit-card mode shows extract wording; every other case shows upload wording.
        if (TortavikLensHelper.isLensCreditCards()) {
            title = context.getString(R.string.tortavik_lens_extract)
            text =
                context.getString(
                    R.string.tortavik_lens_extract_in_process,
                )
        } else {
            title = context.getString(R.string.tortavik_lens_upload)
            text =
                context.getString(
                    R.string.tortavik_lens_uploading_document_in_process,
                )
        }
        val builder =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
        builder.setSmallIcon(R.drawable.ic_tortavik_lens_file_upload)
        builder.addAction(cancelAction)
        // The overload that takes a foreground service type exists from Android Q; earlier
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForeground(
                NOTIFY_ID,
                builder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            context.startForeground(NOTIFY_ID, builder.build())
        }
        // Goes through Logger, so the id is only written in debug builds.
        Logger.d("NotificationHelper", "Notify : $uploadId")
    }

    /**
     * Starts the service in the foreground with an upload notification that has a cancel action.
     */
    fun buildNotification(
        context: Service,
        stopReceiver: BroadcastReceiver
    ) {
        val NOTIFY_ID = 31383932
        val CHANNEL_ID = "tortavik_channel_id"

        createNotificationChannel(context)

        // Stop action handler
        registerStopReceiver(context, stopReceiver)
        val stopIntent = Intent("stop")
        stopIntent.setPackage(context.packageName)
        val stopPendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val cancelAction =
            NotificationCompat.Action(
                R.drawable.ic_tortavik_lens_close_black,
                context.getString(R.string.tortavik_lens_cancel),
                stopPendingIntent,
            )
        // Unlike the other overload, this never checks isLensCreditCards and logs no id.
        val builder =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.tortavik_lens_upload))
                .setContentText(
                    context.getString(
                        R.string.tortavik_lens_uploading_document_in_process,
                    ),
                )
                .setOngoing(true)
        builder.setSmallIcon(R.drawable.ic_tortavik_lens_file_upload)
        builder.addAction(cancelAction)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForeground(
                NOTIFY_ID,
                builder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            context.startForeground(NOTIFY_ID, builder.build())
        }
    }

    // Creates notification channel
    private fun createNotificationChannel(service: Service) {
        // The name from settings only matters when the channel is first created.
        val name = TortavikLensHelper.settings.notificationChannelName
        val description = "tortavik_channel_description"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel("tortavik_channel_id", name, importance)
        channel.setDescription(description)
        val notificationManager = service.getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager
        // If the channel already exists it is kept as it is, so later changes to the name or
        // importance are not applied.
        if (notificationManager.getNotificationChannel("tortavik_channel_id") == null) {
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun isAndroid13OrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }

    private fun registerStopReceiver(context: Context, receiver: BroadcastReceiver) {
        val filter = IntentFilter()
        filter.addAction("stop")
        // Context.RECEIVER_NOT_EXPORTED exists from API 33 and limits the receiver to broadcasts
        // from this app; older versions use the two-argument registerReceiver.
        if (isAndroid13OrLater()) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }
}
