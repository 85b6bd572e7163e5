package video.pose.app.media.live

import video.pose.app.media.live.rtmp.HevcFlvMode

/**
 * Enhanced RTMP 的设置面。
 *
 * <ul>
 *   <li>[impl]：POSE = 自研 EnhancedRtmpClient；ROOTENCODER = RootEncoder 实现。</li>
 *   <li>[hevc]：HEVC 的 FLV 封装模式。</li>
 *   <li>[boundSendBuffer]：仅对 POSE 实现生效 —— 绑定发送缓冲并应用 socket 调优。</li>
 * </ul>
 */
data class RtmpOptions(
    val impl: RtmpImpl = RtmpImpl.POSE,
    val hevc: HevcFlvMode = HevcFlvMode.ENHANCED,
    val boundSendBuffer: Boolean = true,
) {
    enum class RtmpImpl { POSE, ROOTENCODER }

    /**
     * Enum names are lowercased, so POSE and ENHANCED appear as "pose" and "enhanced".
     * boundSendBuffer stays a Boolean.
     */
    fun describe(): Map<String, Any> = mapOf(
        "rtmpImpl" to impl.name.lowercase(),
        "rtmpHevc" to hevc.name.lowercase(),
        "rtmpBoundSendBuffer" to boundSendBuffer,
    )
}
