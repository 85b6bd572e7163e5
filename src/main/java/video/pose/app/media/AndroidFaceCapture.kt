package video.pose.app.media

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import video.pose.app.album.VoiceoverJournal
import video.pose.core.media.Fmp4

/**
 * The face camera of a voiceover: camera2 frames drawn upright (GL, [faceUprightTransform]) into
 * an AVC encoder and the [preview], packaged as a fragmented MP4 (an init, then one part per
 * second starting on a key frame) appended through [FaceTrackWriter] to [file]. The first frame
 * writes the face line `["face", voice ms, w, h, layout]` to the [journal]. Everything runs on
 * one handler thread.
 */
internal class AndroidFaceCapture(
    context: Context,
    private val config: FaceCaptureFactory.Config,
    private val preview: Surface?,
    private val file: File,
    private val clock: () -> Long,
    private val journal: VoiceoverJournal,
    private val mode: () -> String,
    private val capacity: (Long) -> Boolean,
    private val lensChanged: (String) -> Unit,
) : FaceTrackRecorder.Driver {
    private val manager = context.getSystemService(CameraManager::class.java)!!
    private val thread = HandlerThread("pose-face-capture").apply { start() }
    private val handler = Handler(thread.looper)
    private var lens = config.lens
    private var zoom = 1f
    private var failed: () -> Unit = {}
    private var broken = false
    private var stopping: ((Boolean) -> Unit)? = null
    private var released = false

    private var writer: FaceTrackWriter? = null
    private var encoder: MediaCodec? = null
    private var camera: CameraDevice? = null
    private var cameraOpen = false
    private var opening = 0
    private var session: CameraCaptureSession? = null

    private var display = EGL14.EGL_NO_DISPLAY
    private var eglContext = EGL14.EGL_NO_CONTEXT
    private var encoderWindow = EGL14.EGL_NO_SURFACE
    private var previewWindow = EGL14.EGL_NO_SURFACE
    private var program = 0
    private var textureId = 0
    private var texture: SurfaceTexture? = null
    private var cameraSurface: Surface? = null
    private val stMatrix = FloatArray(16)
    private val drawMatrix = FloatArray(16)
    private val quad = buffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val coordinates = buffer(0f, 0f, 0f, 1f, 1f, 0f, 0f, 1f, 0f, 1f, 0f, 1f, 1f, 1f, 0f, 1f)

    private var trackId = 1
    private var firstPtsUs = -1L
    private var lastPtsUs = 0L
    private var sequence = 1
    private val samples = ArrayList<Fmp4.Sample>()

    override fun start(failed: () -> Unit) {
        this.failed = failed
        handler.post { runCatching { open() }.onFailure { fail() } }
    }

    override fun switchLens(): Boolean {
        val other = config.other ?: return false
        handler.post {
            if (stopping != null || broken) return@post
            closeCamera()
            lens = if (lens == other) config.lens else other
            runCatching { openCamera() }.onFailure { fail() }
            lensChanged(if (lens.front) "front" else "back")
        }
        return true
    }

    override fun zoom(ratio: Float) {
        handler.post {
            zoom = ratio.coerceIn(1f, lens.zoomMax)
            repeat()
        }
    }

    override fun stop(closed: (Boolean) -> Unit) {
        handler.post {
            if (stopping != null) return@post
            stopping = closed
            closeCamera()
            // The encoder drains to its end of stream, bounded by a second.
            runCatching { encoder!!.signalEndOfInputStream() }.onFailure { end() }
            handler.postDelayed(::end, 1_000L)
        }
    }

    private fun fail() {
        if (broken) return
        broken = true
        failed()
    }

    private fun open() {
        writer = FaceTrackWriter(file, { handler.post(::fail) })
        val codec = MediaCodec.createByCodecName(config.encoder)
        encoder = codec
        codec.configure(
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, config.w, config.h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            },
            null, null, MediaCodec.CONFIGURE_FLAG_ENCODE,
        )
        val input = codec.createInputSurface()
        codec.setCallback(output, handler)
        setupGl(input)
        codec.start()
        openCamera()
    }

    private fun setupGl(input: Surface) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize" }
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE,
        )
        check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) { "eglChooseConfig" }
        eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        encoderWindow = EGL14.eglCreateWindowSurface(display, configs[0], input, intArrayOf(EGL14.EGL_NONE), 0)
        if (preview != null) {
            previewWindow = runCatching {
                EGL14.eglCreateWindowSurface(display, configs[0], preview, intArrayOf(EGL14.EGL_NONE), 0)
            }.getOrDefault(EGL14.EGL_NO_SURFACE)
        }
        check(EGL14.eglMakeCurrent(display, encoderWindow, encoderWindow, eglContext)) { "eglMakeCurrent" }
        program = linkFaceProgram()
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        textureId = ids[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        texture = SurfaceTexture(textureId).apply { setOnFrameAvailableListener({ draw(it) }, handler) }
        cameraSurface = Surface(texture)
    }

    @SuppressLint("MissingPermission")
    private fun openCamera() {
        texture!!.setDefaultBufferSize(lens.sourceWidth, lens.sourceHeight)
        cameraOpen = true
        val attempt = ++opening
        manager.openCamera(lens.camera, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                if (stopping != null) return device.close()
                camera = device
                @Suppress("DEPRECATION")
                device.createCaptureSession(listOf(cameraSurface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        session = s
                        repeat()
                    }

                    override fun onConfigureFailed(s: CameraCaptureSession) = fail()
                }, handler)
            }

            override fun onDisconnected(device: CameraDevice) {
                device.close()
                fail()
            }

            override fun onError(device: CameraDevice, error: Int) {
                device.close()
                fail()
            }

            override fun onClosed(device: CameraDevice) {
                if (attempt == opening) cameraOpen = false
            }
        }, handler)
    }

    private fun closeCamera() {
        runCatching { session?.close() }
        session = null
        camera?.close()
        camera = null
    }

    /** The repeating request at the current zoom. */
    private fun repeat() {
        val device = camera ?: return
        val s = session ?: return
        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            addTarget(cameraSurface!!)
            if (Build.VERSION.SDK_INT >= 30) {
                set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom)
            } else {
                manager.getCameraCharacteristics(lens.camera).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)?.let { a ->
                    val w = (a.width() / zoom).toInt() / 2
                    val h = (a.height() / zoom).toInt() / 2
                    set(CaptureRequest.SCALER_CROP_REGION, Rect(a.centerX() - w, a.centerY() - h, a.centerX() + w, a.centerY() + h))
                }
            }
        }.build()
        runCatching { s.setRepeatingRequest(request, null, handler) }.onFailure { fail() }
    }

    /** Draws the newest camera frame upright into the encoder, then into the preview. */
    private fun draw(st: SurfaceTexture) {
        if (released) return
        runCatching {
            EGL14.eglMakeCurrent(display, encoderWindow, encoderWindow, eglContext)
            st.updateTexImage()
            if (stopping != null) return
            st.getTransformMatrix(stMatrix)
            val upright = faceUprightTransform(lens.sourceWidth, lens.sourceHeight, lens.sensorOrientation,
                lens.rotation, lens.front, config.w, config.h)
            Matrix.multiplyMM(drawMatrix, 0, stMatrix, 0, upright, 0)
            quadTo(encoderWindow)
            EGLExt.eglPresentationTimeANDROID(display, encoderWindow, st.timestamp)
            EGL14.eglSwapBuffers(display, encoderWindow)
            if (previewWindow != EGL14.EGL_NO_SURFACE && EGL14.eglMakeCurrent(display, previewWindow, previewWindow, eglContext)) {
                quadTo(previewWindow)
                EGL14.eglSwapBuffers(display, previewWindow)
            }
        }.onFailure { fail() }
    }

    private fun quadTo(window: EGLSurface) {
        check(window != EGL14.EGL_NO_SURFACE)
        GLES20.glViewport(0, 0, config.w, config.h)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTransform"), 1, false, drawMatrix, 0)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad)
        val coordinate = GLES20.glGetAttribLocation(program, "aCoordinates")
        GLES20.glEnableVertexAttribArray(coordinate)
        GLES20.glVertexAttribPointer(coordinate, 4, GLES20.GL_FLOAT, false, 0, coordinates)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private val output = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) = Unit

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            runCatching {
                val init = Fmp4.avcInitFromCsd(bytes(format.getByteBuffer("csd-0")!!), bytes(format.getByteBuffer("csd-1")!!),
                    config.w, config.h)
                trackId = Fmp4.parseTrackId(init.bytes)
                append(init.bytes)
            }.onFailure { fail() }
        }

        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            val data = runCatching { codec.getOutputBuffer(index) }.getOrNull()
            if (data != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                data.position(info.offset)
                data.limit(info.offset + info.size)
                sample(info.presentationTimeUs, info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0, bytes(data))
            }
            runCatching { codec.releaseOutputBuffer(index, false) }
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) end()
        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) = fail()
    }

    /** Keeps the samples of a part; a key frame a second or more after the part's first closes it. */
    private fun sample(ptsUs: Long, sync: Boolean, data: ByteArray) {
        if (firstPtsUs < 0) {
            if (!sync) return
            firstPtsUs = ptsUs
            journal.faceLine("[\"face\",${clock()},${config.w},${config.h},\"${mode()}\"]")
        }
        if (sync && samples.isNotEmpty() && ptsUs - samples[0].ptsUs >= 1_000_000L) flush(ptsUs)
        samples += Fmp4.Sample(ptsUs, sync, data)
        lastPtsUs = ptsUs
    }

    private fun flush(nextPtsUs: Long) {
        if (samples.isEmpty()) return
        val part = runCatching {
            Fmp4.part(sequence++, trackId, samples.toList(), nextPtsUs, firstPtsUs, Fmp4.DEFAULT_VIDEO_TIMESCALE,
                MediaFormat.MIMETYPE_VIDEO_AVC)
        }.getOrNull()
        samples.clear()
        if (part == null) fail() else append(part)
    }

    private fun append(data: ByteArray) {
        val out = writer ?: return
        if (!capacity(data.size.toLong()) || !out.append(data)) fail()
    }

    /** After the stop: the last part, then the file sealed and everything released. */
    private fun end() {
        val closed = stopping ?: return
        if (released) return
        released = true
        flush(lastPtsUs + FRAME_US)
        runCatching { encoder?.stop() }
        runCatching { encoder?.release() }
        encoder = null
        cameraSurface?.release()
        texture?.release()
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (previewWindow != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, previewWindow)
            if (encoderWindow != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, encoderWindow)
            if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, eglContext)
        }
        val sealed = {
            handler.post {
                closed(!cameraOpen)
                thread.quitSafely()
            }
            Unit
        }
        writer?.finish(sealed) ?: sealed()
    }

    companion object {
        private const val EGL_RECORDABLE_ANDROID = 0x3142
        private const val FRAME_US = 33_333L

        private fun buffer(vararg values: Float) = ByteBuffer.allocateDirect(values.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(values).also { it.position(0) }

        private fun bytes(data: ByteBuffer): ByteArray = ByteArray(data.remaining()).also { data.get(it) }

        /** The first camera of [facing] (a `CameraCharacteristics.LENS_FACING_*`), or null. */
        fun camera(context: Context, facing: Int): String? {
            val manager = context.getSystemService(CameraManager::class.java) ?: return null
            return manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing
            }
        }
    }
}
