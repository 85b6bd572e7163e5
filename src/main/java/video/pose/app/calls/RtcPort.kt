package video.pose.app.calls

import android.media.projection.MediaProjection
import android.view.View
import io.agora.rtc2.IRtcEngineEventHandler

/**
 * The surface calling needs from an RTC transport. Everything beyond the core
 * join/leave/audio methods has a default that does nothing.
 */
interface RtcPort {
    /**
     * Abstract, like every method down to renewToken, so each port must implement them.
     */
    fun join(token: String, channel: String, uid: Int, mic: Boolean): Int
    fun muteLocalAudioStream(muted: Boolean)
    fun publishMicrophone(on: Boolean)
    fun leave()
    fun destroy()
    fun enableLocalAudio(on: Boolean)
    fun renewToken(token: String): Int
    /** Turns wind-noise suppression on or off. A no-op by default. */
    fun setWindDenoise(on: Boolean) {}
    /** Taps the microphone's PCM into [sink]. By default the sink is just closed. */
    fun micTap(id: Int, sink: PcmSink?) { sink?.close() }
    /** Turns volume reports on at [intervalMs]. A no-op by default. */
    fun enableVolumeReports(intervalMs: Int) {}
    /**
     * Video methods default to no-ops, so an audio-only port needs none of them.
     */
    fun prepareVideo() {}
    fun openCamera(front: Boolean) {}
    fun closeCamera() {}
    fun switchCamera(): Int = 0
    /**
     * Defaults to -1, as startScreen does, while switchCamera defaults to 0.
     */
    fun reopenCamera(front: Boolean): Int = -1
    fun cameraControl(kind: Int, first: Float, second: Float) {}
    fun setCameraProfile(expanded: Boolean) {}
    fun setPortrait(portrait: Boolean) {}
    fun resetZoom() {}
    fun subscribeVideo(uid: Int, on: Boolean, big: Boolean) {}
    /**
     * Starts presenting the screen captured through [projection]. Returns -1
     * by default, for a port without screen sharing.
     */
    fun startScreen(projection: MediaProjection, token: String, channel: String, uid: Int, handler: IRtcEngineEventHandler): Int = -1
    /**
     * Stopping or renewing a screen share does nothing by default.
     */
    fun stopScreen() {}
    fun renewScreenToken(token: String) {}
    /** Binds the SDK's video into [view]. [local] picks the local preview over a
     * remote user's stream. */
    fun render(uid: Int, local: Boolean, view: View?) {}
}
