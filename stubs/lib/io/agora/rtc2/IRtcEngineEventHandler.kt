// Stand-in for the Agora RTC SDK (io.agora.rtc2): the engine's callbacks that video.pose.app's
// calls/AgoraCallEngine.kt overrides. The stand-in engine (RtcEngine.kt) reports connection state,
// user joined and user offline, and a member's camera track as its remote video state; the other
// media callbacks are never called, since it carries no media.
package io.agora.rtc2

abstract class IRtcEngineEventHandler {
    open fun onConnectionStateChanged(state: Int, reason: Int) {}
    open fun onUserJoined(uid: Int, elapsed: Int) {}
    open fun onUserOffline(uid: Int, reason: Int) {}
    open fun onUserMuteAudio(uid: Int, muted: Boolean) {}
    open fun onUserMuteVideo(uid: Int, muted: Boolean) {}
    open fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {}
    open fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {}
    open fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {}
    open fun onAudioVolumeIndication(speakers: Array<AudioVolumeInfo>?, totalVolume: Int) {}
    open fun onStreamMessage(uid: Int, streamId: Int, data: ByteArray?) {}
    open fun onVideoSizeChanged(sourceType: Constants.VideoSourceType?, uid: Int, width: Int, height: Int, rotation: Int) {}
    open fun onLocalAudioStateChanged(state: Int, reason: Int) {}
    open fun onLocalVideoStateChanged(sourceType: Constants.VideoSourceType?, state: Int, reason: Int) {}
    open fun onLocalVideoStats(source: Constants.VideoSourceType?, stats: LocalVideoStats?) {}
    open fun onTokenPrivilegeWillExpire(token: String?) {}
    open fun onRequestToken() {}

    class AudioVolumeInfo {
        var uid = 0
        var volume = 0
    }

    class LocalVideoStats {
        var encodedFrameWidth = 0
        var encodedFrameHeight = 0
        var captureFrameWidth = 0
        var captureFrameHeight = 0
    }
}
