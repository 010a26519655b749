/*
 * Checks WindowEglSurface on an EglCore, with FakeGpu.Ext installed as a Robolectric shadow that
 * records the surface made current and the presentation time it was given. One test draws through
 * makeCurrent, setPresentationTime and swapBuffers. The other shows that release replaces
 * eglSurface with EglSurfaces.empty() and releases the Android Surface only when the constructor's
 * flag was true.
 */
package egl

import android.graphics.SurfaceTexture
import android.view.Surface
import app.gl.FakeGpu
import gl.EglCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import surface.EglSurfaces

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeGpu.Ext::class])
class WindowEglSurfaceTest {
    private val core = EglCore()

    @Test
    fun drawsToTheWindowSurface() {
        val window = WindowEglSurface(core, Surface(SurfaceTexture(1)), true)
        val handle = window.eglSurface.handle
        assertNotSame(EglSurfaces.empty(), window.eglSurface)
        // makeCurrent binds the window's own handle, seen as FakeGpu.Ext.surface, and
        // setPresentationTime passes 42 through unchanged.
        window.makeCurrent()
        window.setPresentationTime(42L)
        assertSame(handle, FakeGpu.Ext.surface)
        assertEquals(42L, FakeGpu.Ext.nsec)
        assertTrue(window.swapBuffers())
        window.release()
    }

    @Test
    fun releasesTheSurfaceOnlyWhenAsked() {
        val owned = Surface(SurfaceTexture(1))
        val kept = Surface(SurfaceTexture(2))
        val first = WindowEglSurface(core, owned, true)
        val second = WindowEglSurface(core, kept, false)
        first.release()
        second.release()
        // Releasing the same object twice must not fail, and the empty surface stays in place.
        first.release()
        assertSame(EglSurfaces.empty(), first.eglSurface)
        assertSame(EglSurfaces.empty(), second.eglSurface)
        // Only the Surface built with true is released; the one built with false stays valid, so
        // the test releases it itself.
        assertFalse(owned.isValid)
        assertTrue(kept.isValid)
        kept.release()
    }
}
