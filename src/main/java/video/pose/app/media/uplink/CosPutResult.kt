package video.pose.app.media.uplink

/**
 * Outcome of one CosObjectPutter.put. Carries classification, never the request or any
 * credential.
 */
data class CosPutResult(
    val ok: Boolean,
    val httpStatus: Int?,
    /** The failure is transient and the put may be retried. */
    val retryable: Boolean,
    /** The credentials were refused. */
    val authRefused: Boolean,
    val error: String?,
    /** The CRC64 integrity check was present on this PUT. */
    val crc64Present: Boolean,
)
