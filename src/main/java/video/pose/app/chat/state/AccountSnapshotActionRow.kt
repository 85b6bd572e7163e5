package video.pose.app.chat.state

/** Frozen action evidence owned independently by one result path. */
data class AccountSnapshotActionRow(
    val owner: String,
    val accountId: String,
    val actionId: String,
    val groupId: String,
    val generation: Long,
    val throughAssociation: Long,
    val throughArrival: Long,
    val afterAssociation: Long = 0,
    val bits: Int = 0b1001,
)
