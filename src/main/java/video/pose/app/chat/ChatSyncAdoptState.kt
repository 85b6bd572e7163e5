package video.pose.app.chat

// Hands the group state to the roster sink, using the camera ticket when one
// is given and the sink's own ticket otherwise.
internal class ChatSyncAdoptState(
    private val state: ChatGroupState,
    private val cameraTicket: Long?,
) : suspend (CameraRosterSink) -> Unit {
    override suspend fun invoke(sink: CameraRosterSink) {
        // sink.ticket() is called only when no camera ticket was supplied.
        val epochSig = cameraTicket ?: sink.ticket()
        sink.groupAnswer(state, epochSig)
    }
}
