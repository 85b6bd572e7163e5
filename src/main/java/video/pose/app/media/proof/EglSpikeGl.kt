/*
 * Sets up one EGL display and config, then two contexts, and startInput must run before
 * startOutput because the output context is created sharing the input one. On the input side,
 * createCamera hands out a Surface backed by a SurfaceTexture, and copy renders that camera's
 * newest frame into a numbered slot texture. On the output side, createOutput wraps a
 * SurfaceTexture in an EGL window, and present draws a slot into it, scaled to fit and rotated.
 * Slot textures are shared objects, so one filled on the input context can be sampled on the
 * output context. GL errors are drained into a counter that resources reports next to live counts.
 */
package video.pose.app.media.proof

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicInteger

/**
 * OpenGL ES compositor for the spike: SurfaceTexture-backed camera textures are
 * copied into a ring of plain GPU textures, which are then presented to window surfaces.
 */
class EglSpikeGl : SpikeGl {
    private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    /**
     * Chosen once in startInput and reused for both contexts, both pbuffers and every output
     * window.
     */
    private var config: EGLConfig? = null
    private var inputContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var outputContext: EGLContext = EGL14.EGL_NO_CONTEXT
    /**
     * Each pbuffer is 1x1 and only lets its context be made current without a window.
     */
    private var inputPbuffer: EGLSurface = EGL14.EGL_NO_SURFACE
    private var outputPbuffer: EGLSurface = EGL14.EGL_NO_SURFACE

    private var inputProgram = 0
    private var outputProgram = 0

    private val slotTexture = IntArray(SLOTS)
    private val slotFramebuffer = IntArray(SLOTS)
    /**
     * Size of each slot texture's storage, zero until copy first allocates it; present treats zero
     * as an empty slot.
     */
    private val slotWidth = IntArray(SLOTS)
    private val slotHeight = IntArray(SLOTS)

    /**
     * Live camera and output counts, plus the number of GL errors seen, as read by resources.
     */
    private val cameras = AtomicInteger()
    private val outputs = AtomicInteger()
    private val glErrors = AtomicInteger()

    /**
     * Overwritten by every copy with the SurfaceTexture transform, so copy calls must not overlap.
     */
    private val textureMatrix = FloatArray(16)
    /**
     * Used as the position matrix in copy and as the texture transform in present.
     */
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    /**
     * Clip-space corners bottom-left, bottom-right, top-left, top-right, drawn as a four-vertex
     * triangle strip; quadTexture maps the same corners onto 0..1.
     */
    private val quad = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val quadTexture = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

    override fun startInput() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) throw IllegalStateException("no EGL display")
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw IllegalStateException("eglInitialize")
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // The config must support both pbuffers and windows, so one config serves both, with 8
        // bits per RGBA channel.
        val attributes = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT or EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_NONE,
        )
        // The call can succeed yet match nothing, so a zero count is also treated as failure.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
            throw IllegalStateException("eglChooseConfig")
        }
        config = configs[0]
        // Created without sharing, so it becomes the root that the output context shares with.
        inputContext = context(EGL14.EGL_NO_CONTEXT)
        inputPbuffer = pbuffer()
        // GL calls below need a current context; the programs and textures they create belong to
        // the input context.
        if (!EGL14.eglMakeCurrent(display, inputPbuffer, inputPbuffer, inputContext)) {
            throw IllegalStateException("eglMakeCurrent(input)")
        }
        inputProgram = program(EXTERNAL_FRAGMENT)
        // Framebuffer objects are not shared between contexts, so these are only used by copy on
        // the input context.
        GLES20.glGenTextures(SLOTS, slotTexture, 0)
        GLES20.glGenFramebuffers(SLOTS, slotFramebuffer, 0)
        // Only filtering and wrapping are set here; storage is allocated later by copy once a
        // camera size is known.
        for (texture in slotTexture) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            parameters(GLES20.GL_TEXTURE_2D)
        }
        check("startInput")
    }

    override fun startOutput() {
        // Sharing with inputContext is what makes the slot textures readable by present.
        outputContext = context(inputContext)
        outputPbuffer = pbuffer()
        if (!EGL14.eglMakeCurrent(display, outputPbuffer, outputPbuffer, outputContext)) {
            throw IllegalStateException("eglMakeCurrent(output)")
        }
        outputProgram = program(PLAIN_FRAGMENT)
        check("startOutput")
    }

    /**
     * Must run with the input context current, since the external texture is created in whatever
     * context is current.
     */
    override fun createCamera(width: Int, height: Int, onFrameAvailable: () -> Unit): SpikeGl.Camera {
        val texture = IntArray(1)
        GLES20.glGenTextures(1, texture, 0)
        // A SurfaceTexture writes into an external OES texture, which needs its own target and the
        // extension sampler.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0])
        parameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        val surfaceTexture = SurfaceTexture(texture[0])
        // Fixes the producer buffer size; the same width and height are stored on the Camera and
        // later size the slot.
        surfaceTexture.setDefaultBufferSize(width, height)
        surfaceTexture.setOnFrameAvailableListener { onFrameAvailable() }
        cameras.incrementAndGet()
        check("createCamera")
        // The handle is opaque to callers; consume, copy and releaseCamera cast it back, so the
        // Camera must come from this class.
        return SpikeGl.Camera(Surface(surfaceTexture), width, height, CameraHandle(texture[0], surfaceTexture))
    }

    /**
     * Latches the newest frame without drawing it, dropping that frame.
     */
    override fun consume(camera: SpikeGl.Camera) {
        (camera.handle as CameraHandle).surfaceTexture.updateTexImage()
    }

    /**
     * slot must be within 0 until SLOTS, otherwise the slot arrays throw an index exception.
     */
    override fun copy(camera: SpikeGl.Camera, slot: Int) {
        val handle = camera.handle as CameraHandle
        handle.surfaceTexture.updateTexImage()
        handle.surfaceTexture.getTransformMatrix(textureMatrix)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, slotTexture[slot])
        // Storage is reallocated only on a size change, e.g. a 1280x720 camera into a slot last
        // sized 1920x1080; the null data leaves it undefined until the draw below fills it.
        if (slotWidth[slot] != camera.width || slotHeight[slot] != camera.height) {
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, camera.width, camera.height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null,
            )
            slotWidth[slot] = camera.width
            slotHeight[slot] = camera.height
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, slotFramebuffer[slot])
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, slotTexture[slot], 0,
        )
        // Viewport equals the slot size, so the full-screen quad covers the whole slot texture.
        GLES20.glViewport(0, 0, camera.width, camera.height)
        // The SurfaceTexture transform is applied here, so the slot holds the frame already
        // corrected.
        draw(inputProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, handle.texture, identity, textureMatrix)
        // Rebinding the default framebuffer keeps later drawing out of the slot.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // Waits until the slot is fully written before another context can sample it.
        GLES20.glFinish()
        check("copy")
    }

    override fun releaseCamera(camera: SpikeGl.Camera) {
        val handle = camera.handle as CameraHandle
        // The listener is cleared first so no frame callback arrives while the texture is being
        // released.
        handle.surfaceTexture.setOnFrameAvailableListener(null)
        handle.surfaceTexture.release()
        camera.surface.release()
        GLES20.glDeleteTextures(1, intArrayOf(handle.texture), 0)
        cameras.decrementAndGet()
    }

    override fun createOutput(texture: SurfaceTexture): SpikeGl.Output {
        val surface = Surface(texture)
        // Uses the shared config so the window is compatible with the output context.
        val window = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        if (window == null || window == EGL14.EGL_NO_SURFACE) {
            // The Surface is released on failure so only a successful call leaves one held.
            surface.release()
            throw IllegalStateException("eglCreateWindowSurface ${EGL14.eglGetError()}")
        }
        // present makes its own window current before drawing. This leaves the new window current on the
        // output context.
        if (!EGL14.eglMakeCurrent(display, window, window, outputContext)) {
            EGL14.eglDestroySurface(display, window)
            surface.release()
            throw IllegalStateException("eglMakeCurrent(window) ${EGL14.eglGetError()}")
        }
        // Present without waiting for vsync.
        EGL14.eglSwapInterval(display, 0)
        outputs.incrementAndGet()
        return SpikeGl.Output(OutputHandle(surface, window))
    }

    /**
     * Returns false without drawing if the window or slot has no size or the window cannot be made
     * current; otherwise returns whether the swap succeeded.
     */
    override fun present(output: SpikeGl.Output, slot: Int, rotationDegrees: Int): Boolean {
        val handle = output.handle as OutputHandle
        val size = IntArray(2)
        EGL14.eglQuerySurface(display, handle.window, EGL14.EGL_WIDTH, size, 0)
        EGL14.eglQuerySurface(display, handle.window, EGL14.EGL_HEIGHT, size, 1)
        val width = slotWidth[slot]
        val height = slotHeight[slot]
        if (size[0] <= 0 || size[1] <= 0 || width <= 0 || height <= 0) return false
        if (!EGL14.eglMakeCurrent(display, handle.window, handle.window, outputContext)) return false

        // Any odd multiple of 90 swaps the source sides; -90 % 180 is -90, so negative angles also
        // count as rotated.
        val rotated = rotationDegrees % 180 != 0
        val sourceWidth = if (rotated) height.toFloat() else width.toFloat()
        val sourceHeight = if (rotated) width.toFloat() else height.toFloat()
        val sourceAspect = sourceWidth / sourceHeight
        val outputAspect = size[0].toFloat() / size[1]
        val position = FloatArray(16)
        Matrix.setIdentityM(position, 0)
        // Fits the source inside the window: slot 1280x720 at 90 degrees gives source 720x1280
        // (0.5625); in a 1920x1080 window (1.778) x is scaled by 0.5625/1.778, about 0.32, leaving
        // side bars.
        if (sourceAspect > outputAspect) {
            Matrix.scaleM(position, 0, 1f, outputAspect / sourceAspect, 1f)
        } else {
            Matrix.scaleM(position, 0, sourceAspect / outputAspect, 1f, 1f)
        }
        // Rotate the content by -rotationDegrees around the view's center.
        Matrix.rotateM(position, 0, -rotationDegrees.toFloat(), 0f, 0f, 1f)

        GLES20.glViewport(0, 0, size[0], size[1])
        // Clears to black so the bars left by the fit are black.
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // Identity texture transform, since copy already applied the SurfaceTexture transform to
        // the slot.
        draw(outputProgram, GLES20.GL_TEXTURE_2D, slotTexture[slot], position, identity)
        GLES20.glFinish()
        check("present")
        return EGL14.eglSwapBuffers(display, handle.window)
    }

    override fun destroyOutput(output: SpikeGl.Output?, texture: SurfaceTexture) {
        (output?.handle as? OutputHandle)?.let { handle ->
            if (!EGL14.eglMakeCurrent(display, outputPbuffer, outputPbuffer, outputContext)) {
                throw IllegalStateException("eglMakeCurrent(pbuffer) ${EGL14.eglGetError()}")
            }
            if (!EGL14.eglDestroySurface(display, handle.window)) {
                throw IllegalStateException("eglDestroySurface ${EGL14.eglGetError()}")
            }
            handle.surface.release()
            outputs.decrementAndGet()
        }
        // The SurfaceTexture is released in every case, including a null output.
        texture.release()
    }

    /**
     * contexts counts how many of the two contexts have been created, from 0 to 2.
     */
    override fun resources(): Map<String, Int> = mapOf(
        "cameraTextures" to cameras.get(),
        "outputs" to outputs.get(),
        "ringTextures" to SLOTS,
        "contexts" to listOf(inputContext, outputContext).count { it != EGL14.EGL_NO_CONTEXT },
        "glErrors" to glErrors.get(),
    )

    private fun context(share: EGLContext): EGLContext {
        // Client version 2 matches the ES2 renderable type requested in startInput.
        val attributes = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE,
        )
        val context = EGL14.eglCreateContext(display, config, share, attributes, 0)
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw IllegalStateException("eglCreateContext ${EGL14.eglGetError()}")
        }
        return context
    }

    private fun pbuffer(): EGLSurface {
        val attributes = intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE)
        val surface = EGL14.eglCreatePbufferSurface(display, config, attributes, 0)
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            throw IllegalStateException("eglCreatePbufferSurface ${EGL14.eglGetError()}")
        }
        return surface
    }

    /**
     * Linear filters avoid mipmap minification, which would leave these mipmap-less textures
     * incomplete; external textures also allow only clamp-to-edge wrapping.
     */
    private fun parameters(target: Int) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        // A failed compile throws with the driver's info log.
        if (status[0] == 0) {
            throw IllegalStateException("shader: ${GLES20.glGetShaderInfoLog(shader)}")
        }
        return shader
    }

    /**
     * Both programs share the VERTEX shader and differ only in the fragment sampler type.
     */
    private fun program(fragment: String): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragment))
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            throw IllegalStateException("program: ${GLES20.glGetProgramInfoLog(program)}")
        }
        return program
    }

    /**
     * Uniforms and attributes are looked up by name on every call, so names must match those in
     * the shader constants.
     */
    private fun draw(program: Int, target: Int, texture: Int, position: FloatArray, textureTransform: FloatArray) {
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, texture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uPosition"), 1, false, position, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexture"), 1, false, textureTransform, 0)
        val aPosition = GLES20.glGetAttribLocation(program, "aPosition")
        val aTexture = GLES20.glGetAttribLocation(program, "aTexture")
        GLES20.glEnableVertexAttribArray(aPosition)
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(aTexture)
        GLES20.glVertexAttribPointer(aTexture, 2, GLES20.GL_FLOAT, false, 0, quadTexture)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Attributes and the texture binding are reset so the next draw, on either context, starts
        // from a clean state.
        GLES20.glDisableVertexAttribArray(aPosition)
        GLES20.glDisableVertexAttribArray(aTexture)
        GLES20.glBindTexture(target, 0)
    }

    private fun check(where: String) {
        // glGetError returns one flag per call, so it is read until GL_NO_ERROR; each error is
        // logged and counted, never thrown.
        var error = GLES20.glGetError()
        while (error != GLES20.GL_NO_ERROR) {
            glErrors.incrementAndGet()
            Log.w("pose-media-proof", "vf spike GL error 0x${Integer.toHexString(error)} in $where")
            error = GLES20.glGetError()
        }
    }

    private fun floats(vararg values: Float): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().apply {
                put(values)
                // Rewound so GL reads from the first value.
                position(0)
            }

    private class CameraHandle(val texture: Int, val surfaceTexture: SurfaceTexture)

    private class OutputHandle(val surface: Surface, val window: EGLSurface)

    private companion object {
        /**
         * Number of slot textures and framebuffers in the ring.
         */
        const val SLOTS = 3

        /**
         * aTexture is fed two components, so z is 0 and w is 1, which lets the matrix's
         * translation column act on texture coordinates.
         */
        const val VERTEX =
            "attribute vec4 aPosition; attribute vec4 aTexture; uniform mat4 uPosition; uniform mat4 uTexture; varying vec2 vTexture; void main() { gl_Position = uPosition * aPosition; vTexture = (uTexture * aTexture).xy; }"

        /**
         * The extension directive needs its own line, hence the newline before the rest of the
         * source.
         */
        const val EXTERNAL_FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float; uniform samplerExternalOES sTexture; varying vec2 vTexture; void main() { gl_FragColor = texture2D(sTexture, vTexture); }"

        const val PLAIN_FRAGMENT =
            "precision mediump float; uniform sampler2D sTexture; varying vec2 vTexture; void main() { gl_FragColor = texture2D(sTexture, vTexture); }"
    }
}
