package video.pose.core.cloud

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Encodes a stream veto as a JSON request body. A reason that is not a
 * lowercase token falls back to [FALLBACK_REASON].
 */
public object StreamTimingVetoWire {
    public const val VERSION: String = "pose-stream-timing-veto-v1"
    public const val MAX_BODY_BYTES: Int = 2_048
    public const val FALLBACK_REASON: String = "assurance_retracted"
    /**
     * The whole string must be 1 to 64 lowercase letters, digits or underscores.
     */
    private val TOKEN = Regex("^[a-z0-9_]{1,64}$")

    public fun encode(veto: StreamTimingVeto): String = buildJsonObject {
        put("version", VERSION)
        put("streamId", veto.streamId)
        put("cameraId", veto.cameraId)
        // A reason such as "Bad Reason" or one of 65 characters is sent as the fallback.
        put("reason", veto.reason.takeIf { it.matches(TOKEN) } ?: FALLBACK_REASON)
    }.toString()
}
