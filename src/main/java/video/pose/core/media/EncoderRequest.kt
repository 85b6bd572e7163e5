package video.pose.core.media

/** The explicit profile and level an encoder is asked for, taken from the [PlaybackCatalog]. */
data class EncoderRequest(
    val codec: VideoCodecFamily,
    val profile: Int,
    val level: Int,
    val highTier: Boolean,
    val bitDepth: Int,
    val codecString: String,
) {
    fun describe(): String = PlaybackCatalog.describe(codecString)

    companion object {
        /** The first catalog entry of [codec] for this shape, at its level; null when none is declared. */
        fun forSpec(codec: VideoCodecFamily, width: Int, height: Int, fps: Int): EncoderRequest? =
            PlaybackCatalog.entries
                .firstOrNull { it.codec == codec && it.width == width && it.height == height && it.fps == fps }
                ?.let { EncoderRequest(it.codec, it.profile, it.maxLevel, it.highTier, it.bitDepth, it.probeCodecString) }
    }
}
