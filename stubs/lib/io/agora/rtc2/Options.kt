// Stand-in for the Agora RTC SDK (io.agora.rtc2): the option and configuration holders
// video.pose.app's calls/SdkPort.kt fills in. Plain values; nothing here carries media.
package io.agora.rtc2

import android.content.Context
import io.agora.rtc2.audio.AudioParams
import io.agora.rtc2.video.VideoEncoderConfiguration

/**
 * These classes only hold values. Of RtcEngineConfig and ChannelMediaOptions, the engine in this
 * package reads only mEventHandler and publishCameraTrack. The app id, token and every other
 * option have no effect, unlike in the SDK, which applies them when creating the engine or joining
 * a channel.
 */
class RtcEngineConfig {
    var mContext: Context? = null
    var mAppId: String? = null
    var mEventHandler: IRtcEngineEventHandler? = null
    var mAreaCode: Int = -1
    var mChannelProfile: Int = Constants.CHANNEL_PROFILE_COMMUNICATION
    var mAutoRegisterAgoraExtensions: Boolean = true
    val extensions = mutableListOf<String>()

    fun addExtension(name: String) { extensions += name }
}

class ChannelMediaOptions {
    var channelProfile: Int? = null
    var clientRoleType: Int? = null
    var publishMicrophoneTrack: Boolean? = null
    var publishCameraTrack: Boolean? = null
    var publishScreenCaptureVideo: Boolean? = null
    var publishScreenCaptureAudio: Boolean? = null
    var autoSubscribeAudio: Boolean? = null
    var autoSubscribeVideo: Boolean? = null
    var enableAudioRecordingOrPlayout: Boolean? = null
    var token: String? = null
}

class RtcConnection(val channelId: String, val localUid: Int)

class SimulcastStreamConfig(
    val dimensions: VideoEncoderConfiguration.VideoDimensions,
    val bitrate: Int,
    val framerate: Int,
)

class ScreenCaptureParameters {
    var captureVideo = true
    var captureAudio = false
    val videoCaptureParameters = VideoCaptureParameters()

    class VideoCaptureParameters {
        var width = 1280
        var height = 720
        var framerate = 15
        var bitrate = 0
    }
}

/** Raw audio frames; the stand-in delivers none. */
interface IAudioFrameObserver {
    fun onRecordAudioFrame(channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int,
        samplesPerSec: Int, buffer: java.nio.ByteBuffer?, renderTimeMs: Long, avsyncType: Int): Boolean
    fun onPlaybackAudioFrame(channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int,
        samplesPerSec: Int, buffer: java.nio.ByteBuffer?, renderTimeMs: Long, avsyncType: Int): Boolean
    fun onMixedAudioFrame(channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int,
        samplesPerSec: Int, buffer: java.nio.ByteBuffer?, renderTimeMs: Long, avsyncType: Int): Boolean
    fun onEarMonitoringAudioFrame(type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int,
        samplesPerSec: Int, buffer: java.nio.ByteBuffer?, renderTimeMs: Long, avsyncType: Int): Boolean
    fun onPlaybackAudioFrameBeforeMixing(channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int,
        channels: Int, samplesPerSec: Int, uid: Int, buffer: java.nio.ByteBuffer?, renderTimeMs: Long, avsyncType: Int,
        rtpTimestamp: Int, presentationMs: Long): Boolean
    fun getObservedAudioFramePosition(): Int
    fun getRecordAudioParams(): AudioParams
    fun getPlaybackAudioParams(): AudioParams
    fun getMixedAudioParams(): AudioParams
    fun getEarMonitoringAudioParams(): AudioParams
}
