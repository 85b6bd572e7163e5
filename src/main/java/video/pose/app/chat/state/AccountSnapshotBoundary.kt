package video.pose.app.chat.state

/** Exact current container and server-frozen membership cut for one query. */
data class AccountSnapshotBoundary(
    val scope: AccountChannelScope,
    val throughAssociation: Long,
)
