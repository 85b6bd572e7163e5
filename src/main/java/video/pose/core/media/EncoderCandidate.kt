package video.pose.core.media

/** A video encoder the platform lists for a codec family. */
data class EncoderCandidate(
    val name: String,
    val codec: VideoCodecFamily,
    val hardwareAccelerated: Boolean,
    val softwareOnly: Boolean,
    val surfaceInput: Boolean,
    val profiles: List<Int> = emptyList(),
) {
    val hardware: Boolean get() = hardwareAccelerated
}
