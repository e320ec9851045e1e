/*
 * Opens a chooser to share several file URIs at once. Before starting it, the code finds every
 * activity that can handle the send intent and grants each one read and write access to every URI,
 * so the receiving app can open the content. A null activity does nothing, and any exception is
 * only printed.
 */
package com.tortavik.lens.helpers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object LogShareLauncher {
    @SuppressLint("QueryPermissionsNeeded")
    fun sendMultipleFile(activity: Activity?, arrayListUri: ArrayList<Uri>) {
        if (activity == null)
            return

        try {
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "*/*"
                putExtra(Intent.EXTRA_STREAM, arrayListUri)
            }

            val chooserIntent = Intent.createChooser(intent, "Send email…")
            val resInfoList =
                activity.packageManager.queryIntentActivities(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )

            // Grants are made per app and per URI, so three apps and two URIs make six grants.
            arrayListUri.forEach { uri ->
                resInfoList.forEach { resolveInfo ->
                    activity.grantUriPermission(
                        resolveInfo.activityInfo.packageName,
                        uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }

            activity.startActivity(chooserIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
