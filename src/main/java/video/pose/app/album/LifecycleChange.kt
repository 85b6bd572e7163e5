package video.pose.app.album

/** A lifecycle state change of a run in a session. */
data class LifecycleChange(
    val sessionId: String,
    val runId: String,
    val state: String,
    val deletedAtMs: Long?,
    val expiresAtMs: Long?,
    val rider: String? = null,
)
