package video.pose.core.media

/**
 * One microphone connection's audio anchor: frame [framePosition] of
 * [physicalEpoch] at boot time [bootNs].
 *
 * [status] and [origin] say what the anchor is worth; they are kept as
 * separate fields.
 */
data class PhysicalAudioAnchor(
    val physicalEpoch: String,
    val framePosition: Long,
    val bootNs: Long,
    val status: AudioAnchorStatus,
    val origin: AudioAnchorOrigin,
)
