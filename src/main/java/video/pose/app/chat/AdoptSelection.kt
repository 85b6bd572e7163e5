package video.pose.app.chat

/** Adopt the state of the answered chat group. */
private class AdoptSelection(
    private val answer: ChatAnswer<ChatGroupState>,
    private val cameraTicket: Long?,
    private val graph: ChatGraph,
) {
    suspend operator fun invoke() {
        // Any answer other than Value throws here.
        graph.adoptGroupState((answer as ChatAnswer.Value).value, cameraTicket)
    }
}
