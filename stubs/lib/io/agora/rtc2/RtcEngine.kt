// Stand-in for the Agora RTC SDK (io.agora.rtc2): the engine video.pose.app's calls/SdkPort.kt drives.
// It joins and leaves channels kept in this process (every engine on this machine's JVM that joins
// the same channel name sees the others), and reports connection state, user joined and user offline
// to the handlers, in order, on one callback thread, as the SDK does from its own thread.
// It carries no media: capture, encoding, rendering, screen capture and audio frames are accepted
// and do nothing; camera zoom, torch and focus read as unsupported. A member's camera track being
// published or not (its channel options) reaches the others as its remote video decoding or stopped.
package io.agora.rtc2

import android.media.projection.MediaProjection
import io.agora.rtc2.video.CameraCapturerConfiguration
import io.agora.rtc2.video.VideoCanvas
import io.agora.rtc2.video.VideoEncoderConfiguration
import java.util.concurrent.Executors

open class RtcEngine internal constructor(private val handler: IRtcEngineEventHandler?) {
    /** This engine's connections: the main one and any `joinChannelEx` ones. */
    private val joined = mutableListOf<Member>()

    fun joinChannel(token: String?, channelId: String, uid: Int, options: ChannelMediaOptions): Int =
        if (joined.any { it.handler === handler }) ERR_REFUSED else enter(channelId, uid, handler, options.publishCameraTrack == true)

    fun leaveChannel(): Int = leave { it.handler === handler }

    fun renewToken(token: String?): Int = if (joined.isEmpty()) ERR_NOT_READY else 0

    protected fun enter(channelId: String, uid: Int, h: IRtcEngineEventHandler?, camera: Boolean = false): Int {
        if (channelId.isEmpty() || uid < 0) return ERR_INVALID
        val me = Member(channelId, uid, h, camera)
        joined += me
        post {
            h?.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTING, 0)
            val others = synchronized(channels) {
                val list = channels.getOrPut(channelId) { mutableListOf() }
                list.toList().also { list += me }
            }
            h?.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, Constants.CONNECTION_CHANGED_JOIN_SUCCESS)
            for (o in others) {
                h?.onUserJoined(o.uid, 0)
                o.handler?.onUserJoined(uid, 0)
                if (o.camera) h?.onRemoteVideoStateChanged(o.uid, REMOTE_VIDEO_DECODING, 0, 0)
                if (camera) o.handler?.onRemoteVideoStateChanged(uid, REMOTE_VIDEO_DECODING, 0, 0)
            }
        }
        return 0
    }

    protected fun leave(which: (Member) -> Boolean): Int {
        val gone = joined.filter(which)
        joined -= gone.toSet()
        for (me in gone) post {
            val others = synchronized(channels) {
                val list = channels[me.channel] ?: return@post
                list.remove(me)
                if (list.isEmpty()) channels.remove(me.channel)
                list.toList()
            }
            for (o in others) o.handler?.onUserOffline(me.uid, Constants.USER_OFFLINE_QUIT)
            me.handler?.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED, Constants.CONNECTION_CHANGED_LEAVE_CHANNEL)
        }
        return 0
    }

    // Audio and video settings: accepted, no media.
    fun setAudioProfile(profile: Int): Int = 0
    fun enableLocalAudio(enabled: Boolean): Int = 0
    fun muteLocalAudioStream(muted: Boolean): Int = 0
    fun enableAudioVolumeIndication(interval: Int, smooth: Int, reportVad: Boolean): Int = 0
    fun setAINSMode(enabled: Boolean, mode: Int): Int = 0
    fun setRecordingAudioFrameParameters(sampleRate: Int, channel: Int, mode: Int, samplesPerCall: Int): Int = 0
    fun registerAudioFrameObserver(observer: IAudioFrameObserver?): Int = 0
    fun updateChannelMediaOptions(options: ChannelMediaOptions): Int =
        if (joined.isEmpty()) ERR_NOT_READY else publish(options) { it.handler === handler }
    fun enableVideo(): Int = 0
    fun enableLocalVideo(enabled: Boolean): Int = 0
    fun setVideoEncoderConfiguration(config: VideoEncoderConfiguration): Int = 0
    fun setDualStreamMode(mode: Constants.SimulcastStreamMode, config: SimulcastStreamConfig): Int = 0
    fun setCameraCapturerConfiguration(config: CameraCapturerConfiguration): Int = 0
    fun startPreview(): Int = 0
    fun stopPreview(): Int = 0
    fun switchCamera(): Int = 0
    fun setCameraZoomFactor(factor: Float): Int = ERR_NOT_SUPPORTED
    fun getCameraMaxZoomFactor(): Float = 1.0f
    val isCameraTorchSupported: Boolean get() = false
    fun setCameraTorchOn(on: Boolean): Int = ERR_NOT_SUPPORTED
    val isCameraFocusSupported: Boolean get() = false
    fun setCameraFocusPositionInPreview(x: Float, y: Float): Int = ERR_NOT_SUPPORTED
    fun setRemoteVideoStreamType(uid: Int, type: Constants.VideoStreamType): Int = 0
    fun muteRemoteVideoStream(uid: Int, muted: Boolean): Int = 0
    fun setupLocalVideo(canvas: VideoCanvas): Int = 0
    fun setupRemoteVideo(canvas: VideoCanvas): Int = 0
    fun loadExtensionProvider(path: String): Int = 0
    fun setExternalMediaProjection(projection: MediaProjection): Int = 0
    fun setScreenCaptureScenario(scenario: Constants.ScreenScenarioType): Int = 0
    fun startScreenCapture(parameters: ScreenCaptureParameters): Int = 0
    fun stopScreenCapture(): Int = 0

    /** A camera track published or withdrawn by the members [which] picks, told to the others in their channels. */
    protected fun publish(options: ChannelMediaOptions, which: (Member) -> Boolean): Int {
        val camera = options.publishCameraTrack ?: return 0
        for (me in joined.filter(which)) {
            if (me.camera == camera) continue
            me.camera = camera
            post {
                val others = synchronized(channels) { channels[me.channel].orEmpty().filter { it !== me } }
                for (o in others) o.handler?.onRemoteVideoStateChanged(me.uid, if (camera) REMOTE_VIDEO_DECODING else 0, if (camera) 0 else 5, 0)
            }
        }
        return 0
    }

    protected class Member(val channel: String, val uid: Int, val handler: IRtcEngineEventHandler?, @Volatile var camera: Boolean = false)

    companion object {
        const val ERR_INVALID = -2
        const val ERR_NOT_READY = -3
        const val ERR_NOT_SUPPORTED = -4
        const val ERR_REFUSED = -5
        /** The remote video state of a decoding track (the SDK's REMOTE_VIDEO_STATE_DECODING). */
        private const val REMOTE_VIDEO_DECODING = 2

        /** Channel name -> its members, for every engine in this process. */
        private val channels = HashMap<String, MutableList<Member>>()
        private val callbacks = Executors.newSingleThreadExecutor { r -> Thread(r, "rtc-callbacks").apply { isDaemon = true } }
        /** Engines alive, oldest first. The SDK keeps one a process; here each create makes a new one,
         *  so two clients can share one JVM, and destroy releases the newest that has left its channels
         *  (else the newest). */
        private val engines = ArrayDeque<RtcEngine>()

        private fun post(task: () -> Unit) { callbacks.execute(task) }

        @JvmStatic @Synchronized
        fun create(config: RtcEngineConfig): RtcEngine =
            RtcEngineEx(config.mEventHandler).also { engines.addLast(it) }

        @JvmStatic @Synchronized
        fun destroy() {
            val e = engines.lastOrNull { it.joined.isEmpty() } ?: engines.lastOrNull() ?: return
            engines.remove(e)
            e.leave { true }
        }
    }
}

class RtcEngineEx internal constructor(handler: IRtcEngineEventHandler?) : RtcEngine(handler) {
    fun joinChannelEx(token: String?, connection: RtcConnection, options: ChannelMediaOptions, handler: IRtcEngineEventHandler): Int =
        enter(connection.channelId, connection.localUid, handler, options.publishCameraTrack == true)

    fun leaveChannelEx(connection: RtcConnection): Int =
        leave { it.channel == connection.channelId && it.uid == connection.localUid }

    fun updateChannelMediaOptionsEx(options: ChannelMediaOptions, connection: RtcConnection): Int =
        publish(options) { it.channel == connection.channelId && it.uid == connection.localUid }
}
