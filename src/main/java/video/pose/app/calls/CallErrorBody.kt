package video.pose.app.calls

import kotlinx.serialization.Serializable

/** An error paired with the server's current snapshot when it has one. */
@Serializable
data class CallErrorBody(
    val error: CallError = CallError(),
    val snapshot: CallSnapshot? = null,
    val serverTime: Long = 0,
)
