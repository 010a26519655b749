/*
 * Disposes a buffer only when it implements DisposableBuffer; any other buffer is left unchanged.
 */
package nio.buffers

import java.nio.Buffer

fun Buffer.disposeBuffer() {
    if (this is DisposableBuffer) dispose()
}
