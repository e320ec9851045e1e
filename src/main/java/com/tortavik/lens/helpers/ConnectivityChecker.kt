/*
 * Reports whether the device has usable network connectivity. isConnected looks up the
 * ConnectivityManager and hands it to either the capability-based check or the deprecated
 * NetworkInfo check, chosen by the private flag below.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object ConnectivityChecker {
    /**
     * Makes isConnected use checkConnectionOld instead of hasActiveNetwork; it starts as false.
     */
    private var useLegacyCheck = false

    /**
     * True only when the active network reports a Wi-Fi or cellular transport, so networks with
     * other transports such as Ethernet give false. Wi-Fi is tested first, so a network that has
     * both is logged as WIFI, and the chosen label is appended to the exported log.
     */
    private fun hasActiveNetwork(connectivityManager: ConnectivityManager, context: Context) : Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        var status = false
        val capabilities =
             connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        val data = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                "Active Network WIFI"
            }
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                "Active Network CELLULAR"
            }
            else -> null
        }
        if (data == null) {
            status = false
        } else {
            status = true
        }
        data?.let {
            ExportLogsHelper.appendLog(it, context)
        }
        return status
    }

    @Suppress("DEPRECATION")
    fun checkConnectionOld(connectivityManager: ConnectivityManager): Boolean {
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    fun isConnected(context: Context): Boolean {
        var connected = false
        // If the service is missing or the cast fails, the let block is skipped and the method
        // returns false.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        connectivityManager?.let {
            connected = if(useLegacyCheck) {
                checkConnectionOld(it)
            }
            else {
                hasActiveNetwork(it, context)
            }
        }
        return connected
    }
}
