package video.pose.app.chat

// Runs the given adopt step.
internal class ChatSyncAdoptGroup(
    private val adopt: suspend () -> Any?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Whatever adopt returns is discarded; only its side effects count.
        adopt()
    }
}
