/*
 * Allocates direct buffers in native byte order with the limit set to full capacity; the float
 * variant sizes by element, so 8 floats take 32 bytes.
 */
package nio.buffers

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

fun allocateDirectBuffer(size: Int): ByteBuffer {
    return ByteBuffer
        .allocateDirect(size * Byte.SIZE_BYTES)
        .order(ByteOrder.nativeOrder())
        .also { it.limit(it.capacity()) }
}

fun allocateFloatBuffer(size: Int): FloatBuffer {
    return allocateDirectBuffer(size * Float.SIZE_BYTES)
        .asFloatBuffer()
}
