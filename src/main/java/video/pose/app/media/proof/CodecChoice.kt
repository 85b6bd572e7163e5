/*
 * Maps a codec option to codec families; AUTO has no family and expands to the whole
 * VideoCodecFamily.PREFERENCE list.
 */
package video.pose.app.media.proof

import video.pose.core.media.VideoCodecFamily

enum class CodecChoice(val family: VideoCodecFamily?) {
    AUTO(null),
    AV1(VideoCodecFamily.AV1),
    HEVC(VideoCodecFamily.HEVC),
    H264(VideoCodecFamily.H264),
    ;

    val families: List<VideoCodecFamily>
        get() = family?.let(::listOf) ?: VideoCodecFamily.PREFERENCE
}
