package com.tortavik.lens.cpp.__common

fun timeMessage(method: String, start: Long, end: Long): String {
    // Both values are millisecond readings, so start 1000 and end 1250 gives "... took 250
    // milliseconds".
    val ms = end - start
    return "$method took $ms milliseconds"
}
