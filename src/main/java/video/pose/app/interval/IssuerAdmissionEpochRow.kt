/*
 * Pairs a camera, session, run and issuer device with an accepted epoch.
 */
package video.pose.app.interval

data class IssuerAdmissionEpochRow(
    val cameraId: String,
    val sessionId: String,
    val runId: String,
    val issuerDeviceId: String,
    val acceptedEpoch: Long,
)
