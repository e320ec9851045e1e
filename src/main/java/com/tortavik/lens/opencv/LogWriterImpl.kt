/*
 * Forwards each d call, tag and text unchanged, to the helpers Logger.debug.
 */
package com.tortavik.lens.opencv

import com.tortavik.lens.cpp.interfaces.Logger

class LogWriterImpl : Logger {

    override fun d(tag: String, log: String) {
        com.tortavik.lens.helpers.Logger.debug(tag, log)
    }
}
