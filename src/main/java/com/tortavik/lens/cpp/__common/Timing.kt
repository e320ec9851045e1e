/*
 * Builds a log message giving the elapsed milliseconds between two timestamps.
 */
package com.tortavik.lens.cpp.__common

fun timeMessage(functionName: String, startMillis: Long, endMillis: Long): String {
    val ms = endMillis - startMillis
    return "$functionName took $ms milliseconds"
}
