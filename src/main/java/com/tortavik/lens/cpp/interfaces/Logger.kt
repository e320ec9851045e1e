package com.tortavik.lens.cpp.interfaces

/**
 * Debug log of the detectors and the model decryptor (LogWriterImpl sends it to helpers.Logger).
 */
interface Logger {
    fun d(tag: String, log: String)
}

typealias LogListener = Logger
