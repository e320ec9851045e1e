package com.tortavik.lens.helpers

import androidx.core.util.PatternsCompat

abstract class UrlHelper {
    companion object {
        private fun addHttpsPrefix(url: String): String {
            // Uses contains, not startsWith, so a scheme anywhere in the string prevents the
            // prefix.
            return if (!url.contains("https://") && !url.contains("http://")) {
                "https://$url"
            } else {
                url
            }
        }

        fun urlIsValid(url: String): Boolean {
            val normalizedUrl = addHttpsPrefix(url)

            return PatternsCompat.WEB_URL
                .matcher(normalizedUrl)
                .matches()
        }
    }
}
