package video.pose.app.media

/** One probed encoder capability in codec_capabilities_v2, keyed by build, app version, mime and spec. */
data class CodecCapabilityRow(
    val buildFingerprint: String,
    val appVersionCode: Long,
    val mime: String,
    val specKey: String,
    val status: String,
    val encoderName: String?,
    val reason: String?,
    val probedAtMs: Long,
    val payloadJson: String,
)
