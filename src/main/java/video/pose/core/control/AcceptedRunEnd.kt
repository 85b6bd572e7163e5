package video.pose.core.control

/** The end of an accepted run, with the fingerprint of the key that accepted it. */
data class AcceptedRunEnd(
    val cameraId: String,
    val issuerId: String,
    val sessionId: String,
    val runId: String,
    val acceptedKeyFingerprint: String,
)
