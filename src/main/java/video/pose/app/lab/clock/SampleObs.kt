package video.pose.app.lab.clock

/** One codec output sample. */
internal class SampleObs(
    val index: Int,
    val ptsUs: Long,
    val outputNs: Long,
    val sync: Boolean,
    val bytes: Int
)
