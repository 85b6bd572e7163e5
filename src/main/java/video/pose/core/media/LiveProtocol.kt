/*
 * Enumerates two live protocols: SRT and enhanced RTMP.
 */
package video.pose.core.media

enum class LiveProtocol {
    SRT,
    ENHANCED_RTMP,
}
