/*
 * Sets up an EGL context whose window surface wraps the encoder's input surface, then exposes a
 * SurfaceTexture and Surface where screen frames arrive. Each draw latches the newest frame into
 * an external OES texture and draws it over a full-viewport quad, mapped through the texture's
 * transform. It then stamps the presentation time and swaps, which hands the frame to the encoder.
 * The context is made current during construction, so every later call must run on that same
 * thread. close frees the input side first, then the GL objects, and then the EGL surface and
 * context.
 */
package video.pose.app.media

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Copies the screen frames that arrive on [input] (backed by [texture]) to the encoder's [output]
 * surface with EGL, each drawn frame stamped with its time. Created and used on one thread, the
 * one its [texture] listener reports on.
 */
class ScreenSurfaceRenderer(output: Surface, private val width: Int, private val height: Int) : AutoCloseable {
    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val context: android.opengl.EGLContext
    private val window: android.opengl.EGLSurface
    private val program: Int
    private val textureId: Int
    private val transform = FloatArray(16)
    /**
     * Four corners with two floats each, at four bytes per float, gives 32 bytes, laid out in
     * triangle-strip order to cover clip space from -1 to 1. The position is rewound to 0 so that
     * glVertexAttribPointer reads from the first vertex.
     */
    private val quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).also { it.position(0) }
    val texture: SurfaceTexture
    val input: Surface

    init {
        val version = IntArray(2)
        // The major and minor version numbers are written into slots 0 and 1 of the same array.
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize" }
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE,
        )
        // eglChooseConfig can return true with no match, so a count above zero is also required
        // before configs[0] is used.
        check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) { "eglChooseConfig" }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        window = EGL14.eglCreateWindowSurface(display, configs[0], output, intArrayOf(EGL14.EGL_NONE), 0)
        // The context made current here is what every later GL call in init, draw and close runs
        // against.
        check(context != EGL14.EGL_NO_CONTEXT && window != EGL14.EGL_NO_SURFACE &&
            EGL14.eglMakeCurrent(display, window, window, context)) { "egl setup ${EGL14.eglGetError()}" }
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
        GLES20.glLinkProgram(program)
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        textureId = ids[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        // The frame producer's buffers are sized to width×height so that they match the viewport
        // that draw uses.
        texture = SurfaceTexture(textureId).apply { setDefaultBufferSize(width, height) }
        input = Surface(texture)
    }

    /** Draws the newest screen frame ([changed]: a new one arrived) or repeats the last one, stamped [nowNs]. */
    fun draw(changed: Boolean, nowNs: Long) {
        // When nothing new has arrived, the previously latched image is drawn again, which repeats
        // the last frame at a new timestamp.
        if (changed) texture.updateTexImage()
        texture.getTransformMatrix(transform)
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        // The sampler is never set, so it keeps its default unit 0, which matches the GL_TEXTURE0
        // activated above.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexture"), 1, false, transform, 0)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // The timestamp applies to the next swap, so it must be set before eglSwapBuffers.
        EGLExt.eglPresentationTimeANDROID(display, window, nowNs)
        check(EGL14.eglSwapBuffers(display, window)) { "eglSwapBuffers ${EGL14.eglGetError()}" }
    }

    /**
     * The GL deletions run while the context is still current; only then is it unbound, and after
     * that the surface and context are destroyed.
     */
    override fun close() {
        input.release()
        texture.release()
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        GLES20.glDeleteProgram(program)
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, window)
        EGL14.eglDestroyContext(display, context)
    }

    private fun shader(type: Int, source: String): Int = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source)
        GLES20.glCompileShader(it)
    }

    private companion object {
        const val EGL_RECORDABLE_ANDROID = 0x3142
        /**
         * aPosition.xy * 0.5 + 0.5 maps the corner (-1,-1) to (0,0) and (1,1) to (1,1), and the
         * SurfaceTexture transform is applied after that mapping.
         */
        const val VERTEX = "attribute vec4 aPosition; uniform mat4 uTexture; varying vec2 vTexture; " +
            "void main() { gl_Position = aPosition; vTexture = (uTexture * vec4(aPosition.xy * 0.5 + 0.5, 0.0, 1.0)).xy; }"
        /**
         * The extension directive must sit on its own line, which is why a newline follows it.
         */
        const val FRAGMENT = "#extension GL_OES_EGL_image_external : require\nprecision mediump float; " +
            "uniform samplerExternalOES sTexture; varying vec2 vTexture; void main() { gl_FragColor = texture2D(sTexture, vTexture); }"
    }
}
