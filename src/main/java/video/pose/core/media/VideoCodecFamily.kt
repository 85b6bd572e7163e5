package video.pose.core.media

/**
 * A video codec family with its mime string. [PREFERENCE] is the negotiation order,
 * best first.
 */
enum class VideoCodecFamily(val mime: String) {
    AV1("video/av01"),
    HEVC("video/hevc"),
    H264("video/avc"),
    ;

    /**
     * fromMime compares exact strings, so a mime that differs in case or carries parameters gives
     * null.
     */
    companion object {
        /** Preference order (best first) used when negotiating a shared codec. */
        val PREFERENCE: List<VideoCodecFamily> = listOf(AV1, HEVC, H264)

        /** The family for [mime], or null if none matches. */
        fun fromMime(mime: String): VideoCodecFamily? = entries.firstOrNull { it.mime == mime }
    }
}
