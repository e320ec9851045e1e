package com.tortavik.lens.cpp.__common

fun timeMessage(functionName: String, startMillis: Long, endMills: Long): String {
    // Both values are millisecond readings, so start 1000 and end 1250 gives "... took 250
    // milliseconds".
    val ms = endMills - startMillis
    return "$functionName took $ms milliseconds"
}
