/*
 * Puts the Android Camera2 API behind the CameraBackend interface. It finds the first front or
 * back camera and samples its characteristics into CameraFacts, opens a device, builds one capture
 * session from a SessionSpec's encoder and viewfinder surfaces, and turns each RequestSpec into a
 * CaptureRequest. Control passes from open to a Device handed over in onOpened, then through
 * createSession to a Session handed over in onConfigured, which then serves repeat and capture
 * calls. Every camera, session and capture callback runs on the supplied handler's thread, either
 * directly or through an executor that posts to it. meteringField narrows the metering area to the
 * output stream's aspect ratio.
 */
package video.pose.app.media

import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.MediaCodec
import android.os.Build
import android.os.Handler
import android.view.Surface
import java.util.concurrent.Executor

class Camera2Backend(context: Context, private val handler: Handler) : CameraBackend {

    private companion object {
        // Share of the metering field's width and height that the focus box covers.
        const val FOCUS_REGION = 0.15f
    }

    private val manager =
        context.applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * SessionConfiguration takes an Executor instead of a Handler, so this adapter posts onto the
     * same handler and both session paths deliver callbacks on one thread.
     */
    private val executor = Executor { handler.post(it) }

    /**
     * The running platform's SDK level, the same value the version branches in this class test.
     */
    override val api: Int
        get() = Build.VERSION.SDK_INT

    override fun backCamera(): CameraFacts? = facing(CameraCharacteristics.LENS_FACING_BACK)

    override fun frontCamera(): CameraFacts? = facing(CameraCharacteristics.LENS_FACING_FRONT)

    // Finds the first camera facing `lens` and samples its facts.
    private fun facing(lens: Int): CameraFacts? {
        // Characteristics are read for each id until one faces `lens`, so when several cameras
        // face the same way, the order of cameraIdList decides which one is used; no match returns
        // null.
        val id = manager.cameraIdList.firstOrNull { cameraId ->
            manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING) == lens
        } ?: return null
        val c = manager.getCameraCharacteristics(id)
        val map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // The zoom ratio range is read only on API 30 and up, and stream use cases only on API 33
        // and up; otherwise both stay null and the fallbacks below apply.
        val zoomRange = if (Build.VERSION.SDK_INT >= 30)
            c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) else null
        val useCases = if (Build.VERSION.SDK_INT >= 33)
            c.get(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES) else null
        val aeRange = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        // zoomMax falls back to the maximum digital zoom and then to 1.0. exposureRange is null
        // when the compensation range is empty, such as 0..0. streamUseCases is true only when
        // VIDEO_RECORD is listed. For maxFps, a minimum frame duration of 33,333,333 ns gives
        // round(30.0000003) = 30, and sizes whose duration is unavailable or zero are left out of
        // the map.
        return CameraFacts(
            id = id,
            timestampSource = c.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)
                ?: CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN,
            perFrameControl = c.get(CameraCharacteristics.SYNC_MAX_LATENCY)
                == CameraCharacteristics.SYNC_MAX_LATENCY_PER_FRAME_CONTROL,
            sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
            encoderSizes = map?.getOutputSizes(MediaCodec::class.java)?.toList() ?: emptyList(),
            viewfinderSizes = map?.getOutputSizes(SurfaceTexture::class.java)?.toList() ?: emptyList(),
            fpsRanges = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?.toList() ?: emptyList(),
            streamUseCases = useCases?.contains(
                CameraMetadata.SCALER_AVAILABLE_STREAM_USE_CASES_VIDEO_RECORD.toLong()) == true,
            zoomMin = zoomRange?.lower ?: 1.0f,
            zoomMax = zoomRange?.upper
                ?: c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1.0f,
            focusRegions = (c.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0) > 0,
            front = lens == CameraCharacteristics.LENS_FACING_FRONT,
            flash = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true,
            aeLock = c.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE) == true,
            exposureRange = aeRange?.takeIf { it.lower < it.upper }?.let { it.lower..it.upper },
            exposureStep = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
                ?.toFloat() ?: 0f,
            // Highest fps each video size can stream, from its minimum frame duration.
            maxFps = (map?.getOutputSizes(MediaCodec::class.java) ?: emptyArray()).mapNotNull { size ->
                runCatching { map!!.getOutputMinFrameDuration(MediaCodec::class.java, size) }
                    .getOrNull()?.takeIf { it > 0 }?.let { ns ->
                        size to Math.round(1_000_000_000.0 / ns).toInt()
                    }
            }.toMap()
        )
    }

    /**
     * Characteristics are fetched before opening so the Device can use the active array, zoom and
     * AE region limits when it builds requests.
     */
    override fun open(id: String, events: CameraBackend.DeviceEvents) {
        val chars = manager.getCameraCharacteristics(id)
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) =
                events.onOpened(Device(camera, chars))
            override fun onDisconnected(camera: CameraDevice) {
                // runCatching discards any exception from close, so onFailed is still reported
                // with a reason string such as "camera_error:3".
                runCatching { camera.close() }; events.onFailed("camera_disconnected")
            }
            override fun onError(camera: CameraDevice, error: Int) {
                runCatching { camera.close() }; events.onFailed("camera_error:$error")
            }
            override fun onClosed(camera: CameraDevice) = events.onClosed()
        }, handler)
    }

    // One opened camera. Owns the creation of the one session it runs; the spec is handed to the
    // session so callbacks can ask it what they run for.
    private inner class Device(
        private val camera: CameraDevice,
        private val chars: CameraCharacteristics
    ) : CameraBackend.Device {

        override fun close() = camera.close()

        /**
         * Returns at once, before the session is configured. The report holds what was set on the
         * encoder output, and each field is null when there is no encoder or the API level is too
         * low to set it.
         */
        override fun createSession(spec: SessionSpec, events: CameraBackend.SessionEvents): SessionReport {
            var reportedTimestampBase: Int? = null
            var reportedReadoutDisabled: Boolean? = null
            val outputs = ArrayList<OutputConfiguration>()
            // The encoder output is added first and the viewfinder second; a spec without one of
            // them simply leaves it out.
            spec.encoder?.let { s ->
                val oc = OutputConfiguration(s)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (spec.sensorBase) {
                        oc.timestampBase = OutputConfiguration.TIMESTAMP_BASE_SENSOR
                    }
                    if (spec.streamUseCases) {
                        oc.streamUseCase = CameraMetadata.SCALER_AVAILABLE_STREAM_USE_CASES_VIDEO_RECORD.toLong()
                    }
                    // Reads back the config's base, so without sensorBase this reports the default
                    // base rather than the sensor one.
                    reportedTimestampBase = oc.timestampBase
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // On API 34 and up, readout timestamps are turned off for the encoder output,
                    // and the flag is read back so the report reflects what the configuration
                    // holds.
                    oc.isReadoutTimestampEnabled = false
                    reportedReadoutDisabled = !oc.isReadoutTimestampEnabled
                }
                outputs.add(oc)
            }
            spec.viewfinder?.let { s ->
                val oc = OutputConfiguration(s)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (spec.streamUseCases) {
                        // The viewfinder gets only the preview use case, and no timestamp
                        // settings.
                        oc.streamUseCase = CameraMetadata.SCALER_AVAILABLE_STREAM_USE_CASES_PREVIEW.toLong()
                    }
                }
                outputs.add(oc)
            }
            val callback = object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) =
                    events.onConfigured(Session(session, spec, events))
                override fun onConfigureFailed(session: CameraCaptureSession) = events.onConfigureFailed()
                override fun onClosed(session: CameraCaptureSession) = events.onClosed()
                override fun onActive(session: CameraCaptureSession) = events.onActive()
                // Camera2's onReady, when the session has no requests in flight, is reported as
                // onIdle.
                override fun onReady(session: CameraCaptureSession) = events.onIdle()
            }
            // On API 28 and up, the session parameters come from a request built with the record
            // template when there is an encoder and the preview template otherwise, so the fps
            // range is known when the streams are set up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val config = SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR, outputs, executor, callback)
                // Session parameters carry the target fps range.
                config.setSessionParameters(
                    camera.createCaptureRequest(template(spec.encoder != null)).apply {
                        set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, spec.fps)
                    }.build())
                camera.createCaptureSession(config)
            } else {
                // Before API 28: no session parameters.
                @Suppress("DEPRECATION")
                camera.createCaptureSessionByOutputConfigurations(outputs, callback, handler)
            }
            // Built from the values read back above, and sent whether or not configuration later
            // succeeds.
            return SessionReport(reportedTimestampBase, reportedReadoutDisabled)
        }

        /**
         * TEMPLATE_RECORD for requests that feed the encoder, TEMPLATE_PREVIEW for all others.
         */
        private fun template(recording: Boolean) =
            if (recording) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW

        // One configured capture session; carries the spec it was made for so every capture
        // callback can say back which request it ran and what it was for.
        private inner class Session(
            private val session: CameraCaptureSession,
            private val spec: SessionSpec,
            private val events: CameraBackend.SessionEvents
        ) : CameraBackend.Session {

            // The one callback for every capture the session makes.
            private val callback = object : CameraCaptureSession.CaptureCallback() {
                // The tag is the one build copies from RequestSpec, so the caller can match each
                // started frame to the request that produced it.
                override fun onCaptureStarted(s: CameraCaptureSession, request: CaptureRequest,
                                              timestamp: Long, frameNumber: Long) =
                    events.onStarted(request.tag, frameNumber, timestamp)
                // Camera2 calls this only on API 34 and up; it carries the frame number and
                // readout timestamp but no tag.
                override fun onReadoutStarted(s: CameraCaptureSession, request: CaptureRequest,
                                              timestamp: Long, frameNumber: Long) =
                    events.onReadout(frameNumber, timestamp)
                override fun onCaptureCompleted(s: CameraCaptureSession, request: CaptureRequest,
                                                result: TotalCaptureResult) {
                    // The sensor timestamp and AF state come from result metadata and may be null
                    // when the device does not report them.
                    events.onCompleted(result.frameNumber,
                        result.get(CaptureResult.SENSOR_TIMESTAMP),
                        result.get(CaptureResult.CONTROL_AF_STATE))
                }
                // For a whole failed capture, the second argument is true whenever the session has
                // an encoder surface, whatever the request targeted, and the third is false; the
                // note reads like "failure=flushed imageCaptured=false".
                override fun onCaptureFailed(s: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) =
                    events.onDropped(failure.frameNumber,
                        spec.encoder != null,
                        false,
                        note = "failure=" + (if (failure.reason == CaptureFailure.REASON_FLUSHED) "flushed" else "error") +
                                " imageCaptured=" + failure.wasImageCaptured())
                // For one lost buffer, the second argument is true only when the lost target is
                // the same object as the encoder surface, and the third is true.
                override fun onCaptureBufferLost(s: CameraCaptureSession, request: CaptureRequest,
                                                 target: Surface, frameNumber: Long) =
                    events.onDropped(frameNumber, target === spec.encoder, true)
                // Completion and abort are both reported as onSequenceEnded with only the id; the
                // last frame number is not passed on.
                override fun onCaptureSequenceCompleted(s: CameraCaptureSession, sequenceId: Int, frameNumber: Long) =
                    events.onSequenceEnded(sequenceId)
                override fun onCaptureSequenceAborted(s: CameraCaptureSession, sequenceId: Int) =
                    events.onSequenceEnded(sequenceId)
            }

            /**
             * Returns the sequence id from setRepeatingRequest; the same id later comes back
             * through onSequenceEnded.
             */
            override fun repeat(request: RequestSpec): Int =
                session.setRepeatingRequest(build(request), callback, handler)

            /**
             * A single capture also returns a sequence id and ends through the same callbacks.
             */
            override fun capture(request: RequestSpec): Int =
                session.capture(build(request), callback, handler)

            override fun stopRepeating() = session.stopRepeating()

            override fun close() = session.close()

            // Builds a fresh request from the session's surfaces and the request spec.
            private fun build(request: RequestSpec): CaptureRequest {
                // Each call makes a new builder from the template, so settings from an earlier
                // request never carry over.
                val builder = camera.createCaptureRequest(template(request.encoder))
                // A surface is targeted only when the request asks for it and the spec has it.
                if (request.encoder) spec.encoder?.let { builder.addTarget(it) }
                if (request.viewfinder) spec.viewfinder?.let { builder.addTarget(it) }
                // The fps range is set on every request, so the deprecated session path gets it
                // too.
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, request.fps)

                // With a zoom ratio range on API 30 and up, the camera zooms by ratio and
                // zoomRegion stays the full active array. Otherwise a centred crop is used: a
                // 4000x3000 array at zoom 2 gives a 2000x1500 crop, Rect(1000, 750, 3000, 2250).
                // Zoom at or below 1 sets no crop.
                val ar = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                var zoomRegion = ar
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) != null) {
                    builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, request.zoom)
                } else if (ar != null && request.zoom > 1f) {
                    val cropW = (ar.width() / request.zoom).toInt()
                    val cropH = (ar.height() / request.zoom).toInt()
                    zoomRegion = Rect(ar.centerX() - cropW / 2, ar.centerY() - cropH / 2,
                        ar.centerX() + cropW / 2, ar.centerY() + cropH / 2)
                    builder.set(CaptureRequest.SCALER_CROP_REGION, zoomRegion)
                }
                // Metering field: the crop, narrowed by meteringField to the output size when one is set.
                val outSize = spec.outputSize
                // Null when the active array size is unknown, and then no focus or metering
                // regions are set; with a 4000x3000 field and a 1920x1080 output, the field
                // becomes 4000x2250.
                val region = zoomRegion?.let { zr ->
                    outSize?.let { meteringField(zr, it.width, it.height) } ?: zr
                }
                // nx and ny are fractions of the metering field. Half-sizes are 15% of the field
                // over 2: for 4000x2250 that is 300 by 168, a 600x336 box. The centre is clamped
                // so the box stays inside, and nx = 0 puts the centre at left + 300.
                request.focus?.let { (nx, ny) ->
                    region?.let { r ->
                        val bw = (r.width() * FOCUS_REGION / 2).toInt()
                        val bh = (r.height() * FOCUS_REGION / 2).toInt()
                        val cx = (r.left + nx * r.width()).toInt().coerceIn(r.left + bw, r.right - bw)
                        val cy = (r.top + ny * r.height()).toInt().coerceIn(r.top + bh, r.bottom - bh)
                        val region = arrayOf(MeteringRectangle(Rect(cx - bw, cy - bh, cx + bw, cy + bh),
                            MeteringRectangle.METERING_WEIGHT_MAX))
                        // AF switches to AUTO mode only when a focus point is given; without one,
                        // the template's AF mode is kept.
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO)
                        builder.set(CaptureRequest.CONTROL_AF_REGIONS, region)
                        // AE metering regions only where the camera supports them.
                        val maxAe = chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: 0
                        if (maxAe > 0) {
                            builder.set(CaptureRequest.CONTROL_AE_REGIONS, region)
                        }
                    }
                }

                // Torch, AE lock and exposure compensation are set only when they differ from the
                // default, so otherwise the template's values apply.
                if (request.torch) builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH)
                if (request.aeLock) builder.set(CaptureRequest.CONTROL_AE_LOCK, true)
                if (request.exposure != 0) builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, request.exposure)

                // START and CANCEL set the AF trigger on this request only; NONE leaves the
                // trigger unset.
                when (request.trigger) {
                    RequestSpec.Trigger.START ->
                        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
                    RequestSpec.Trigger.CANCEL ->
                        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
                    RequestSpec.Trigger.NONE -> Unit
                }

                // The tag comes back in onCaptureStarted.
                builder.setTag(request.tag)
                return builder.build()
            }
        }
    }
}

/*
 * Crops a field rectangle to a stream's aspect ratio around its centre, for camera metering.
 */
/**
 * The largest rect with the stream's aspect ([width] x [height]) centred in [field].
 * A zero or negative size (no stream yet) passes [field] through, so a camera that is not
 * running meters on the full field.
 */
fun meteringField(field: Rect, width: Int, height: Int): Rect {
    // A non-positive width or height returns a copy of the field, never the caller's own Rect.
    if (width <= 0 || height <= 0) return Rect(field)
    // Long math keeps the product from overflowing; a 4000x3000 field and 1920x1080 stream give w
    // = min(4000, 5333) = 4000 and h = min(3000, 2250) = 2250.
    val w = minOf(field.width(), (field.height().toLong() * width / height).toInt())
    val h = minOf(field.height(), (field.width().toLong() * height / width).toInt())
    // The left and top edges subtract half rounded down and the right and bottom add half rounded
    // up, so the size is exactly w by h: w = 2251 around centre 2000 gives 875 to 3126.
    return Rect(
        field.centerX() - w / 2,
        field.centerY() - h / 2,
        field.centerX() + (w + 1) / 2,
        field.centerY() + (h + 1) / 2,
    )
}
