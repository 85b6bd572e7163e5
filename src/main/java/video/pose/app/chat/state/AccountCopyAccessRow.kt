/*
 * Value row linking an owner and account to a rider, session, run, camera and authority epoch.
 */
package video.pose.app.chat.state

data class AccountCopyAccessRow(
    val owner: String,
    val accountId: String,
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val cameraId: String,
    val authorityEpoch: Long,
)
