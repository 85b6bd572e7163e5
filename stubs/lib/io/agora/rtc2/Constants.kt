// Stand-in for the Agora RTC SDK (io.agora.rtc2), which no registry here serves: the constants
// video.pose.app's calls/SdkPort.kt and calls/AgoraCallEngine.kt name. It carries no media.
package io.agora.rtc2

object Constants {
    const val CHANNEL_PROFILE_COMMUNICATION = 0
    const val CLIENT_ROLE_BROADCASTER = 1
    const val RENDER_MODE_HIDDEN = 1
    const val RENDER_MODE_FIT = 2

    const val CONNECTION_STATE_DISCONNECTED = 1
    const val CONNECTION_STATE_CONNECTING = 2
    const val CONNECTION_STATE_CONNECTED = 3
    const val CONNECTION_CHANGED_JOIN_SUCCESS = 1
    const val CONNECTION_CHANGED_LEAVE_CHANNEL = 5
    const val USER_OFFLINE_QUIT = 0

    enum class VideoSourceType { VIDEO_SOURCE_CAMERA_PRIMARY, VIDEO_SOURCE_SCREEN_PRIMARY }
    enum class SimulcastStreamMode { AUTO_SIMULCAST_STREAM }
    enum class VideoStreamType { VIDEO_STREAM_HIGH, VIDEO_STREAM_LOW }
    enum class ScreenScenarioType { SCREEN_SCENARIO_DOCUMENT }
}
