/*
 * Checks Shader and ShaderVariable against the FakeGpu shadow. A compiled shader's handle leads
 * back to its source. A source without main() throws with the type, log and source in the message,
 * and the shader is deleted. Variable lookups return declaration positions.
 */
package app.gl

import android.opengl.GLES20
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeGpu.Gles::class])
class ShaderTest {
    private val vertex = "attribute vec4 aPosition;\nattribute vec2 aCoord;\nuniform mat4 uMatrix;\nvoid main() {}"

    @Test
    fun compilesAndReportsAFailedCompile() {
        val shader = Shader(GLES20.GL_VERTEX_SHADER, vertex)
        assertEquals(vertex, FakeGpu.Gles.sources[shader.getHandle()])

        // The broken source gets handle 2; only it is deleted, so the deleted set holds one
        // handle.
        val e = assertThrows(RuntimeException::class.java) { Shader(GLES20.GL_FRAGMENT_SHADER, "void broken") }
        assertEquals("Could not compile shader 35632: 'no main()' source: void broken", e.message)
        assertEquals(1, FakeGpu.Gles.deleted.size)
    }

    @Test
    fun looksUpAttributesAndUniforms() {
        Shader(GLES20.GL_VERTEX_SHADER, vertex)
        assertEquals(1, ShaderVariable.attrib(1, "aCoord").getLocation())
        assertEquals(0, ShaderVariable.uniform(1, "uMatrix").getHandle())

        // aCoord is declared as an attribute, so a uniform lookup does not find it, and the error
        // quotes its name.
        val e = assertThrows(RuntimeException::class.java) { ShaderVariable.uniform(1, "aCoord") }
        assertTrue(e.message!!.contains("'aCoord'"))
    }
}
