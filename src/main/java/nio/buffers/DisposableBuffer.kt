/*
 * Not a fun interface, so Kotlin code implements it with an object, not a lambda.
 */
package nio.buffers

/**
 * A buffer that frees what it holds on [dispose]; see disposeBuffer.
 */
interface DisposableBuffer {
    fun dispose()
}
