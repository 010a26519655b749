/*
 * Checks the buffer helpers. allocateDirectBuffer and allocateFloatBuffer return direct buffers in
 * native byte order with the requested capacity, in bytes and in floats respectively.
 * disposeBuffer on a float buffer must leave its position and contents unchanged.
 */
package nio.buffers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteOrder

class BuffersTest {
    @Test
    fun allocatesDirectNativeOrderBuffers() {
        val bytes = allocateDirectBuffer(8)
        assertEquals(8, bytes.capacity())
        assertEquals(8, bytes.limit())
        assertTrue(bytes.isDirect)
        assertEquals(ByteOrder.nativeOrder(), bytes.order())

        val floats = allocateFloatBuffer(16)
        assertEquals(16, floats.capacity())
        assertTrue(floats.isDirect)
        assertEquals(ByteOrder.nativeOrder(), floats.order())
    }

    @Test
    fun disposalLeavesAPlainBufferUntouched() {
        // After put the position is 1; disposal must change neither the position nor the stored
        // value.
        val floats = allocateFloatBuffer(4).put(1f)
        floats.disposeBuffer()
        assertEquals(1, floats.position())
        assertEquals(1f, floats.get(0))
    }
}
