/*
 * Holds one rider device's JSON plan payload for a session run, with a revision number and a
 * pending-sync flag.
 */
package video.pose.app.interval

data class RiderPlanRow(
    val localOrder: Long = 0L,
    val sessionId: String,
    val runId: String,
    val riderDeviceId: String,
    val planRevision: Long,
    val pendingSync: Boolean,
    val payloadJson: String,
    val channelId: String? = null,
    val folderId: String? = null,
    val saveToDemo: Boolean = false,
)
