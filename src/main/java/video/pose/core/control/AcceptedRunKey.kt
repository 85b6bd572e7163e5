package video.pose.core.control

/** Identity of an accepted run. */
data class AcceptedRunKey(
    val cameraId: String,
    val issuerId: String,
    val sessionId: String,
    val runId: String,
)
