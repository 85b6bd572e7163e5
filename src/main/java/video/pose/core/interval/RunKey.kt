package video.pose.core.interval

import kotlinx.serialization.Serializable

/** Identifies a run within a session. Both parts must be non-blank, also when decoded. */
@Serializable
data class RunKey(val sessionId: String, val runId: String) {
    init {
        // A blank part throws IllegalArgumentException, on construction and on decode.
        require(sessionId.isNotBlank() && runId.isNotBlank())
    }
}
