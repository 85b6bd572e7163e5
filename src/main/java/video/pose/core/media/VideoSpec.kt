package video.pose.core.media

/**
 * Description of what is being encoded: capture geometry plus GOP and target bitrate.
 */
data class VideoSpec(
    val width: Int,
    val height: Int,
    val fps: Int,
    val iFrameIntervalSeconds: Int = 5,
    val targetBitrateBps: Int,
) {
    /**
     * All values must be positive, so specKey, e.g. "1280x720@30g5b2000000", never holds a zero or
     * negative part.
     */
    init {
        require(width > 0 && height > 0) { "invalid size ${width}x$height" }
        require(fps > 0) { "invalid fps $fps" }
        require(iFrameIntervalSeconds > 0) { "invalid GOP $iFrameIntervalSeconds" }
        require(targetBitrateBps > 0) { "invalid bitrate $targetBitrateBps" }
    }

    /** Key built from all spec values. */
    val specKey: String
        get() = "${width}x$height@${fps}g${iFrameIntervalSeconds}b${targetBitrateBps}"
}
