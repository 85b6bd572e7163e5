package video.pose.app.album

/**
 * One participant's ready report: who it is, which epoch the report belongs
 * to, its ready state, and how far it has buffered.
 */
data class SyncParticipant(
    val id: String,
    val syncEpoch: Long,
    val state: ReadyState,
    val progressPct: Int?,
    val basis: ProgressBasis?,
)
