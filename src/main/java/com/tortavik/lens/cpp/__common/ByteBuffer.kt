/*
 * Copies a byte array into a new direct buffer that uses the platform's native byte order.
 */
package com.tortavik.lens.cpp.__common

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun ByteArray.toByteBuffer(): ByteBuffer {
    val directBuffer = ByteBuffer.allocateDirect(size)
    directBuffer.order(ByteOrder.nativeOrder())
    directBuffer.put(this)
    return directBuffer
}
