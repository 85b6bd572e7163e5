/*
 * Implements RtcPort on top of an Agora RtcEngineEx, which is created when the object is
 * constructed and released by destroy. The main session is joined audio-first: prepareVideo turns
 * the video engine on with local capture off, openCamera and closeCamera publish and unpublish the
 * camera, and subscribeVideo opens remote video one uid at a time. The encoder and capture formats
 * are recomputed from CallEncoderSpec using the phone flag and the portrait and expanded state.
 * Screen sharing runs as a second connection that is stored in screen. Mic taps receive the
 * recorded PCM through tapObserver, which is registered only while the taps map is non-empty.
 */
package video.pose.app.calls

import android.content.Context
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IAudioFrameObserver
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.ScreenCaptureParameters
import io.agora.rtc2.SimulcastStreamConfig
import io.agora.rtc2.audio.AudioParams
import io.agora.rtc2.video.CameraCapturerConfiguration
import io.agora.rtc2.video.VideoCanvas
import io.agora.rtc2.video.VideoEncoderConfiguration
import java.util.concurrent.ConcurrentHashMap

/**
 * SDK-backed port: owns the engine, the mic-tap audio observer, and
 * frame rendering.
 */
class SdkPort(
    context: Context,
    appId: String,
    area: Int?,
    handler: IRtcEngineEventHandler,
) : RtcPort {

    /**
     * Last profile passed to setCameraProfile; setPortrait re-applies the encoder only while this
     * is true.
     */
    @Volatile private var expandedNow = false
    @Volatile private var portraitNow = false

    /**
     * When the profile is not expanded, nothing is re-applied here; the new orientation is used
     * the next time encoder or cameraConfig runs, for example at openCamera.
     */
    override fun setPortrait(portrait: Boolean) {
        if (portrait == portraitNow) return
        portraitNow = portrait
        if (expandedNow) rtc.setVideoEncoderConfiguration(encoder(true))
    }

    /**
     * Extensions are not auto-registered, so only the noise suppression extension added here is
     * loaded; the screen-capture extension is loaded later by startScreen.
     */
    private val rtc: RtcEngineEx = (RtcEngine.create(
        RtcEngineConfig().apply {
            mContext = context
            mAppId = appId
            mEventHandler = handler
            // Without an area, the config keeps its own default area code.
            if (area != null) mAreaCode = area
            mChannelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION
            // Load only the AI-NS extension.
            mAutoRegisterAgoraExtensions = false
        }.also { it.addExtension("agora_ai_noise_suppression_extension") },
    ) as RtcEngineEx)
        .apply {
            setAudioProfile(4)
        }

    /**
     * Tracks which lens is active; openCamera, switchCamera and reopenCamera update it, the last
     * two only when the engine returns 0.
     */
    @Volatile private var front = true
    // Phone-class by smallest screen width.
    private val phone =
        context.resources.configuration.smallestScreenWidthDp < 600

    // Channel of the current session, the fallback for the secondary
    // (screen-share) connection. Set at join.
    private var channel = ""

    // tap id -> sink
    private val taps = ConcurrentHashMap<Int, PcmSink>()
    // Idle teardown is posted to the main thread rather than run on the
    // audio thread.
    private val tapIdle = Handler(Looper.getMainLooper())
    /**
     * True only after registerAudioFrameObserver returned 0, so a failed registration is retried
     * by the next micTap call.
     */
    @Volatile private var observing = false

    /**
     * Returns the engine's code unchanged. Camera publishing and video auto-subscribe start off,
     * so remote video appears only after subscribeVideo.
     */
    override fun join(token: String, channel: String, uid: Int, mic: Boolean): Int {
        this.channel = channel
        return rtc.joinChannel(
            token,
            channel,
            uid,
            ChannelMediaOptions().apply {
                channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION
                clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
                publishMicrophoneTrack = mic
                publishCameraTrack = false
                autoSubscribeAudio = true
                autoSubscribeVideo = false
                enableAudioRecordingOrPlayout = true
            },
        )
    }

    override fun setWindDenoise(on: Boolean) {
        // Any exception is caught and logged rather than thrown to the caller.
        val rc = runCatching { rtc.setAINSMode(on, 1) }
        Log.i("PoseCalls", "ains on=$on mode=1 rc=${rc.getOrElse { "threw ${it.javaClass.simpleName}" }}")
    }

    override fun renewToken(token: String): Int = rtc.renewToken(token)
    override fun enableLocalAudio(on: Boolean) { rtc.enableLocalAudio(on) }
    override fun muteLocalAudioStream(muted: Boolean) { rtc.muteLocalAudioStream(muted) }
    /**
     * Only the microphone flag is sent; the other channel options are left as they are.
     */
    override fun publishMicrophone(on: Boolean) {
        rtc.updateChannelMediaOptions(ChannelMediaOptions().apply { publishMicrophoneTrack = on })
    }

    override fun enableVolumeReports(intervalMs: Int) {
        rtc.enableAudioVolumeIndication(intervalMs, 3, false)
    }

    /**
     * Local capture is switched off both before and after enableVideo, so it stays off once the
     * video engine is on until openCamera enables it.
     */
    override fun prepareVideo() {
        // Video engine on with local capture parked off, the idle encoder
        // profile, and a small simulcast layer.
        rtc.enableLocalVideo(false)
        rtc.enableVideo()
        rtc.enableLocalVideo(false)
        rtc.setVideoEncoderConfiguration(encoder(false))
        // The low simulcast layer is 320x180 at 150 kbps and 10 fps; subscribeVideo picks it when
        // big is false.
        rtc.setDualStreamMode(
            Constants.SimulcastStreamMode.AUTO_SIMULCAST_STREAM,
            SimulcastStreamConfig(VideoEncoderConfiguration.VideoDimensions(320, 180), 150, 10),
        )
    }

    // Capture format comes from the device class and orientation.
    private fun cameraConfig(front: Boolean): CameraCapturerConfiguration {
        val dir = if (front) CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_FRONT
        else CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_REAR
        val c = CameraCapturerConfiguration(dir)
        val spec = CallEncoderSpec.captureOf(phone, portraitNow)
        c.captureFormat =
            CameraCapturerConfiguration.CaptureFormat(spec.width, spec.height, spec.fps)
        return c
    }

    /**
     * Order: capture config, enable capture, reset zoom, preview, then publish, so the published
     * track starts from the configured format at 1x.
     */
    override fun openCamera(front: Boolean) {
        this.front = front
        rtc.setCameraCapturerConfiguration(cameraConfig(front))
        rtc.enableLocalVideo(true)
        // Fresh hardware session → back to the base zoom before framing.
        resetZoom()
        rtc.startPreview()
        rtc.updateChannelMediaOptions(
            ChannelMediaOptions().apply { publishCameraTrack = true },
        )
    }

    /**
     * Only the camera track is unpublished; the microphone and the connection are untouched.
     */
    override fun closeCamera() {
        // Unpublish the track first, then tear down the camera.
        rtc.updateChannelMediaOptions(
            ChannelMediaOptions().apply { publishCameraTrack = false },
        )
        rtc.stopPreview()
        rtc.enableLocalVideo(false)
    }

    override fun switchCamera(): Int {
        val rc = rtc.switchCamera()
        Log.i("PoseCalls", "switchCamera rc=$rc")
        if (rc == 0) { front = !front; resetZoom() }
        return rc
    }

    /**
     * Disable → full config (new lens and format) → enable. The `front`
     * flag changes only after the sequence succeeds.
     */
    override fun reopenCamera(front: Boolean): Int {
        // The disable result is only logged, so the returned code comes from the config and enable
        // steps.
        val off = rtc.enableLocalVideo(false)
        val cfg = rtc.setCameraCapturerConfiguration(cameraConfig(front))
        val rc = rtc.enableLocalVideo(true)
        Log.i("PoseCalls", "reopenCamera front=$front off=$off config=$cfg on=$rc")
        // The first non-zero code wins. For example, with cfg=0 and rc=-3, -3 is returned and
        // front keeps its old value.
        val r = listOf(cfg, rc).firstOrNull { it != 0 } ?: 0
        if (r == 0) { this.front = front; resetZoom() }
        return r
    }

    // Each camera session starts back at 1x.
    override fun resetZoom() {
        // A call that throws is logged as rc -1 (or max -1.0) instead of failing.
        val rc = runCatching { rtc.setCameraZoomFactor(1.0f) }.getOrDefault(-1)
        val max = runCatching { rtc.getCameraMaxZoomFactor() }.getOrDefault(-1.0f)
        Log.i("PoseCalls", "zoom reset 1x rc=$rc max=$max")
    }

    override fun cameraControl(kind: Int, a: Float, b: Float) {
        val rc = when (kind) {
            // Zoom: a is the factor, clamped to [1, max].
            1 -> {
                // If the max query throws, it falls back to 1.0, which pins zoom at 1x. The
                // coerceAtLeast guards against a max below 1, which would make coerceIn throw.
                // Example: a=8, max=4 gives 4; a=0.5 gives 1.
                val max = runCatching { rtc.getCameraMaxZoomFactor() }.getOrDefault(1.0f)
                val f = a.coerceIn(1.0f, max.coerceAtLeast(1.0f))
                rtc.setCameraZoomFactor(f)
            }
            // Kind 2 toggles the torch (any positive a turns it on), kind 3 focuses at (a, b) in
            // the preview, and other kinds log -1. The result is logged only and never returned.
            2 -> if (rtc.isCameraTorchSupported) rtc.setCameraTorchOn(a > 0f) else -1
            3 -> if (rtc.isCameraFocusSupported) rtc.setCameraFocusPositionInPreview(a, b) else -1
            else -> -1
        }
        Log.i("PoseCalls", "cameraControl kind=$kind a=$a b=$b rc=$rc")
    }

    /**
     * Recorded before applying, so a later setPortrait knows whether to rebuild the encoder.
     */
    override fun setCameraProfile(expanded: Boolean) {
        expandedNow = expanded
        rtc.setVideoEncoderConfiguration(encoder(expanded))
    }

    /**
     * The stream type is set only when subscribing; turning off just mutes the uid and leaves its
     * layer choice as it was.
     */
    override fun subscribeVideo(uid: Int, on: Boolean, big: Boolean) {
        // Layer first, then the subscribe flip.
        if (on) {
            rtc.setRemoteVideoStreamType(
                uid,
                if (big) Constants.VideoStreamType.VIDEO_STREAM_HIGH else Constants.VideoStreamType.VIDEO_STREAM_LOW,
            )
        }
        rtc.muteRemoteVideoStream(uid, !on)
    }

    /**
     * Returns 0 on success or the first failing engine code. screen is set only after every step
     * has succeeded.
     */
    override fun startScreen(
        projection: MediaProjection,
        token: String,
        channel: String,
        uid: Int,
        handler: IRtcEngineEventHandler,
    ): Int {
        // The screen-capture extension loads once per port.
        if (!screenLoaded) {
            rtc.loadExtensionProvider(SCREEN_EXTENSION)
            screenLoaded = true
        }
        // Capture first, then join the secondary connection.
        val prepared = rtc.setExternalMediaProjection(projection)
        // Nothing has started yet, so no cleanup is needed before returning.
        if (prepared != 0) return prepared
        rtc.setScreenCaptureScenario(Constants.ScreenScenarioType.SCREEN_SCENARIO_DOCUMENT)
        val captured = rtc.startScreenCapture(
            ScreenCaptureParameters().apply {
                captureVideo = true
                captureAudio = false
                // The share is fixed at 1280x720, 10 fps and a 1200 bitrate, with no captured
                // audio.
                videoCaptureParameters.width = 1280
                videoCaptureParameters.height = 720
                videoCaptureParameters.framerate = 10
                videoCaptureParameters.bitrate = 1200
            },
        )
        if (captured != 0) return captured
        // An empty channel falls back to the channel stored by join.
        val conn = RtcConnection(channel.ifEmpty { this.channel }, uid)
        val joined = rtc.joinChannelEx(
            token,
            conn,
            ChannelMediaOptions().apply {
                channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION
                clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
                publishScreenCaptureVideo = true
                publishScreenCaptureAudio = false
                publishMicrophoneTrack = false
                publishCameraTrack = false
                // This connection only publishes the screen. It receives nothing and plays
                // nothing, so it cannot duplicate the main session's audio.
                autoSubscribeAudio = false
                autoSubscribeVideo = false
                enableAudioRecordingOrPlayout = false
            },
            handler,
        )
        // Capture is stopped so a failed join does not leave it running without a connection.
        if (joined != 0) {
            rtc.stopScreenCapture()
            return joined
        }
        screen = conn
        return 0
    }

    override fun stopScreen() {
        // A failure to leave is ignored, and capture is stopped even when no connection was
        // stored.
        screen?.let { runCatching { rtc.leaveChannelEx(it) } }
        screen = null
        rtc.stopScreenCapture()
    }

    override fun renewScreenToken(token: String) {
        // Without a live screen connection the token is dropped.
        val c = screen ?: return
        rtc.updateChannelMediaOptionsEx(
            ChannelMediaOptions().apply { this.token = token },
            c,
        )
    }

    override fun render(uid: Int, local: Boolean, view: View?) {
        // Screen-share uids render fit; everything else fills the view.
        val screenUid = uid in 1_900_000_000L..1_999_999_999L
        val canvas = VideoCanvas(
            view,
            if (screenUid) Constants.RENDER_MODE_FIT else Constants.RENDER_MODE_HIDDEN,
            uid,
        )
        if (local) rtc.setupLocalVideo(canvas) else rtc.setupRemoteVideo(canvas)
    }

    /**
     * A replaced sink is closed as well. Calling micTap(7, b) while 7 maps to a first sink closes
     * that first sink and keeps b.
     */
    override fun micTap(id: Int, sink: PcmSink?) {
        // A replaced or removed sink is closed; close failures are ignored.
        if (sink == null) {
            taps.remove(id)?.let { runCatching { it.close() } }
        } else {
            taps.put(id, sink)?.let { runCatching { it.close() } }
        }
        // The observer is registered only while some tap is listening.
        if (taps.isNotEmpty() && !observing) {
            // The 48 kHz mono parameters match the format check in onRecordAudioFrame, which
            // ignores frames of any other format.
            rtc.setRecordingAudioFrameParameters(48_000, 1, 0, 960)
            observing = rtc.registerAudioFrameObserver(tapObserver) == 0
        } else if (taps.isEmpty() && observing) {
            rtc.registerAudioFrameObserver(null)
            observing = false
        }
    }

    /**
     * Only the main channel is left; a screen connection must be stopped with stopScreen.
     */
    override fun leave() {
        rtc.leaveChannel()
    }

    /**
     * Sinks are closed and the observer is detached before the engine is destroyed, so no frame
     * reaches a closed sink afterwards.
     */
    override fun destroy() {
        taps.values.forEach { runCatching { it.close() } }
        taps.clear()
        if (observing) {
            runCatching { rtc.registerAudioFrameObserver(null) }
            observing = false
        }
        RtcEngine.destroy()
    }

    /**
     * The frame rate is snapped to one of two values: a spec of 30 fps or more gives 30, anything
     * lower (for example 24) gives 15.
     */
    private fun encoder(expanded: Boolean): VideoEncoderConfiguration {
        val s = CallEncoderSpec.of(expanded, phone, portraitNow)
        return VideoEncoderConfiguration(
            VideoEncoderConfiguration.VideoDimensions(s.width, s.height),
            if (s.fps >= 30) VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30
            else VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
            s.bitrateKbps,
            VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE,
        ).also {
            it.degradationPrefer =
                VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_BALANCED
        }
    }

    // Audio-frame observer feeding the mic taps from the recorded signal.
    private val tapObserver = object : IAudioFrameObserver {
        override fun onRecordAudioFrame(
            channelId: String?,
            type: Int,
            samplesPerChannel: Int,
            bytesPerSample: Int,
            channels: Int,
            samplesPerSec: Int,
            buffer: java.nio.ByteBuffer?,
            renderTimeMs: Long,
            avsyncType: Int,
        ): Boolean {
            // Only 16-bit mono 48 kHz frames are copied; any other format passes through
            // untouched.
            if (buffer != null && taps.isNotEmpty() &&
                channels == 1 && bytesPerSample == 2 && samplesPerSec == 48_000
            ) {
                // Mono 16-bit means two bytes per sample, so 960 samples give n = 1920 bytes.
                val n = samplesPerChannel * 2
                val bytes = ByteArray(n)
                // The copy reads a duplicate from position 0, so the engine's buffer position is
                // not moved. A buffer shorter than n skips the frame.
                buffer.duplicate().apply { position(0) }.let {
                    if (it.remaining() < n) return true
                    it.get(bytes, 0, n)
                }
                // A sink whose write fails is dropped and closed; the
                // observer is unregistered off this thread.
                taps.forEach { (id, sink) ->
                    if (!sink.write(bytes, n)) {
                        // The map is a ConcurrentHashMap, so a sink can be removed while it is
                        // being iterated without failing the loop.
                        taps.remove(id)
                        runCatching { sink.close() }
                    }
                }
                // Unregistering is posted to the main thread rather than done here.
                if (taps.isEmpty() && observing) {
                    tapIdle.post {
                        // Checked again on the main thread because micTap may have added a tap
                        // after the post.
                        if (taps.isEmpty() && observing) {
                            runCatching { rtc.registerAudioFrameObserver(null) }
                            observing = false
                        }
                    }
                }
            }
            // Returns true whether or not any sink was fed.
            return true
        }
        // The remaining callbacks ignore their frames and just return true.
        override fun onPlaybackAudioFrame(
            channelId: String?,
            type: Int,
            samplesPerChannel: Int,
            bytesPerSample: Int,
            channels: Int,
            samplesPerSec: Int,
            buffer: java.nio.ByteBuffer?,
            renderTimeMs: Long,
            avsyncType: Int,
        ) = true
        override fun onMixedAudioFrame(
            channelId: String?,
            type: Int,
            samplesPerChannel: Int,
            bytesPerSample: Int,
            channels: Int,
            samplesPerSec: Int,
            buffer: java.nio.ByteBuffer?,
            renderTimeMs: Long,
            avsyncType: Int,
        ) = true
        override fun onEarMonitoringAudioFrame(
            type: Int,
            samplesPerChannel: Int,
            bytesPerSample: Int,
            channels: Int,
            samplesPerSec: Int,
            buffer: java.nio.ByteBuffer?,
            renderTimeMs: Long,
            avsyncType: Int,
        ) = true
        override fun onPlaybackAudioFrameBeforeMixing(
            channelId: String?,
            type: Int,
            samplesPerChannel: Int,
            bytesPerSample: Int,
            channels: Int,
            samplesPerSec: Int,
            uid: Int,
            buffer: java.nio.ByteBuffer?,
            renderTimeMs: Long,
            avsyncType: Int,
            rtpTimestamp: Int,
            presentationMs: Long,
        ) = true
        override fun getObservedAudioFramePosition() = 2
        // Each frame source reports the same 48 kHz mono format as
        // setRecordingAudioFrameParameters.
        override fun getRecordAudioParams() = AudioParams(48_000, 1, 0, 960)
        override fun getPlaybackAudioParams() = AudioParams(48_000, 1, 0, 960)
        override fun getMixedAudioParams() = AudioParams(48_000, 1, 0, 960)
        override fun getEarMonitoringAudioParams() = AudioParams(48_000, 1, 0, 960)
    }

    private companion object {
        const val SCREEN_EXTENSION = "agora_screen_capture_extension"
    }
    /**
     * Set once the screen extension is loaded, and never reset, so later shares skip loading it.
     */
    private var screenLoaded = false
    /**
     * The live secondary connection; it is non-null only between a successful startScreen and
     * stopScreen.
     */
    private var screen: RtcConnection? = null
}
