package video.pose.app.media

/** One decoder capability question: can a decoder handle this stream shape at the given frame
 *  rate and bitrate? */
data class DecoderVideoQuery(
    val codecString: String,
    val mime: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrateBps: Int,
) {
    /**
     * Blank strings and zero or negative size, rate or bitrate fail construction with
     * IllegalArgumentException.
     */
    init {
        require(
            codecString.isNotBlank() && mime.isNotBlank() && width > 0 && height > 0 && fps > 0 &&
                bitrateBps > 0,
        )
    }
}
