package video.pose.app.media

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES20
import android.view.Surface

/**
 * Draws the probe's test pattern into an encoder input [surface] with EGL: a grey field with a bar
 * that moves one step a frame (a full sweep each second at [fps]), each frame stamped with its
 * presentation time. Used on the thread that created it.
 */
internal class SyntheticSurfaceRenderer(surface: Surface, private val width: Int, private val height: Int, private val fps: Int) :
    AutoCloseable {
    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val context: android.opengl.EGLContext
    private val window: android.opengl.EGLSurface

    init {
        val version = IntArray(2)
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize" }
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE,
        )
        check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) { "eglChooseConfig" }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        window = EGL14.eglCreateWindowSurface(display, configs[0], surface, intArrayOf(EGL14.EGL_NONE), 0)
        check(context != EGL14.EGL_NO_CONTEXT && window != EGL14.EGL_NO_SURFACE &&
            EGL14.eglMakeCurrent(display, window, window, context)) { "egl setup ${EGL14.eglGetError()}" }
    }

    fun render(frameIndex: Int, ptsNs: Long) {
        GLES20.glViewport(0, 0, width, height)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        val bar = maxOf(1, width / 8)
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        GLES20.glScissor((frameIndex % fps) * (width - bar) / maxOf(1, fps - 1), 0, bar, height)
        GLES20.glClearColor(0.9f, 0.2f, 0.1f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        EGLExt.eglPresentationTimeANDROID(display, window, ptsNs)
        check(EGL14.eglSwapBuffers(display, window)) { "eglSwapBuffers ${EGL14.eglGetError()}" }
    }

    override fun close() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, window)
        EGL14.eglDestroyContext(display, context)
    }

    private companion object {
        const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
