package video.pose.app.chat

// Hands the membership groups to the roster sink, using the camera ticket
// when one is given and the sink's own ticket otherwise.
internal class ChatSyncAdoptMemberships(
    private val memberships: List<ChatMembership>,
    private val cameraTicket: Long?,
) : suspend (CameraRosterSink) -> Unit {
    override suspend fun invoke(sink: CameraRosterSink) {
        // toSet collapses duplicate groups; an empty list still sends an empty set.
        val groups = memberships.map { it.group }.toSet()
        // sink.ticket() is called only when no camera ticket was supplied.
        val epochSig = cameraTicket ?: sink.ticket()
        sink.membershipsAnswer(groups, epochSig)
    }
}
