package video.pose.app.chat

// Hands the membership groups to the roster sink with this fetch's ticket.
internal class ChatSyncRefreshMemberships(
    private val memberships: List<ChatMembership>,
    private val ticket: Long,
) : suspend (CameraRosterSink) -> Unit {
    override suspend fun invoke(sink: CameraRosterSink) {
        // toSet collapses duplicate groups; an empty list still sends an empty set.
        val groups = memberships.map { it.group }.toSet()
        sink.membershipsAnswer(groups, ticket)
    }
}
