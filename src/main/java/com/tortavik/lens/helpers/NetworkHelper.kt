/*
 * Turns the active connection into a label: "WiFi", a mobile generation such as "3G", "Unknown",
 * or a no-network message. isWifi compares against that exact label, so the two must change
 * together.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

internal abstract class NetworkHelper {
    companion object {
        fun getNetwork(context: Context): String {
            val connectivityManager = context.getSystemService(
                ConnectivityManager::class.java,
            )
            // activeNetworkInfo is null when there is no active network, which gives the
            // no-network message.
            val info = connectivityManager.activeNetworkInfo
            return if (info == null || !info.isConnected) {
                "Not network available"
            } else {
                // Connection types other than Wi-Fi and mobile, such as Ethernet, give "Unknown".
                when (info.type) {
                    ConnectivityManager.TYPE_WIFI -> "WiFi"
                    ConnectivityManager.TYPE_MOBILE ->
                        when (info.subtype) {
                            TelephonyManager.NETWORK_TYPE_CDMA -> "2G"
                            TelephonyManager.NETWORK_TYPE_EDGE -> "2.5G"
                            TelephonyManager.NETWORK_TYPE_GPRS -> "2.5G"
                            TelephonyManager.NETWORK_TYPE_HSDPA -> "3G"
                            TelephonyManager.NETWORK_TYPE_HSPA -> "3G"
                            TelephonyManager.NETWORK_TYPE_HSUPA -> "3G"
                            TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
                            TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                            TelephonyManager.NETWORK_TYPE_UMTS -> "3G"
                            TelephonyManager.NETWORK_TYPE_GSM -> "2G"
                            TelephonyManager.NETWORK_TYPE_IWLAN -> "4G"
                            TelephonyManager.NETWORK_TYPE_NR -> "5G"
                            else -> "Unknown"
                        }
                    else -> "Unknown"
                }
            }
        }

        fun isWifi(context: Context): Boolean {
            // This compares against the literal returned by getNetwork, so renaming that label
            // would make this always false.
            return getNetwork(context) == "WiFi"
        }
    }
}
