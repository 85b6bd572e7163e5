package video.pose.app.chat

// Hands the fetched group state to the roster sink with this fetch's ticket.
internal class ChatSyncRefreshGroup(
    private val answer: ChatAnswer<ChatGroupState>,
    private val ticket: Long,
) : suspend (CameraRosterSink) -> Unit {
    override suspend fun invoke(sink: CameraRosterSink) {
        // The answer must be a Value holding a ChatGroupState; any other answer throws
        // ClassCastException.
        val delivery = (answer as ChatAnswer.Value<*>).value as ChatGroupState
        sink.groupAnswer(delivery, ticket)
    }
}
