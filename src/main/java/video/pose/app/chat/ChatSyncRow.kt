package video.pose.app.chat

/** The per-group sync watermarks. */
data class ChatSyncRow(
    val owner: String,
    val groupId: String?,
    val cursor: Long,
    val epoch: String,
    val nextAuthorSeq: Long,
    val nextArrivalSeq: Long,
    val lastSeenArrivalSeq: Long,
    val rosterAtMs: Long?,
    val inviteCode: String?,
    val inviteExpiresAt: Long?,
    val generation: Long,
    val inviteToken: String? = null,
)
