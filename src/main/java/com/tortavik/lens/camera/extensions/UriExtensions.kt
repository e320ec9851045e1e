/*
 * Checks the URI's resolved MIME type, and a null or non-image type gives false.
 */
package com.tortavik.lens.camera.extensions

import android.content.Context
import android.net.Uri

internal fun Uri.isImage(context: Context): Boolean {
    val type = context.contentResolver.getType(this)
    return type?.startsWith("image/") == true
}
