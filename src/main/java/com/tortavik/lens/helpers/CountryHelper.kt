/*
 * Looks up the two-letter country code reported by the mobile network. It returns the code
 * lowercased, or null when the code is unavailable or any error occurs.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

object CountryHelper {
    var testMode = false  // Used only for unit test

    fun getUserCountry(context: Context): String? {
        try {
            if (testMode) throw Exception("unit test")
            val tm =
                context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val simCountry =
                tm?.networkCountryIso
            // Only values of exactly two characters pass. Anything else, including null when the
            // service is not a TelephonyManager, falls through to the null return.
            if (simCountry?.isNotEmpty() == true && simCountry.length == 2) {
                return simCountry.lowercase(Locale.US)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }
}
