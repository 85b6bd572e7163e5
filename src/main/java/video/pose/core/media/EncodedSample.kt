package video.pose.core.media

/** One encoded sample: its presentation time on the elapsed clock, sync flag, payload, codec output time and timing trust. */
class EncodedSample(
    val ptsElapsedUs: Long,
    val sync: Boolean,
    val bytes: ByteArray,
    val outputNs: Long,
    val timing: SampleTiming = SampleTiming.NONE,
)
