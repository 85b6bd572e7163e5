package video.pose.core.media

/**
 * The outcome of a probe encode: whether it passed, why not when it failed, and the
 * details gathered from the encoded output ([samples], codec config presence, sync frame
 * count, init and packaged-part checks, and the timescale when known).
 */
data class ProbeEncodeResult(
    val ok: Boolean,
    val reason: String?,
    val csdPresent: Boolean,
    val syncFrames: Int,
    val samples: List<ProbeSample>,
    val initOk: Boolean,
    val packagedPartOk: Boolean,
    val timescale: Long?,
)
