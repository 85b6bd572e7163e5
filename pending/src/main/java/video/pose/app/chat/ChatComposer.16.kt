package video.pose.app.chat

/**
 * Clip preparation failures go to report as text and are never thrown to callers.
 */
class ChatComposer(
    private val report: (String) -> Unit,
) {
    // Runs the unsafe clip preparation, reports any failure and returns the blob or null.
    private suspend fun prepareClip(pending: ChatPendingSendRow): ChatEnvelope.Blob? =
        runCatching { prepareClipUnsafe(pending) }.onFailure { e ->
            report("event=chat clip failed id=${pending.id} ${describe(e)}")
        }.getOrNull()

    companion object
}
