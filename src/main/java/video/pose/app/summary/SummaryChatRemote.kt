package video.pose.app.summary

/** Transport for the contextual assistant. Calls return a typed [ChatFetch]; send streams. */
interface SummaryChatRemote {
    /** Opens an assistant stream and passes each decoded event to [onEvent]. */
    suspend fun send(request: ChatSend, onEvent: suspend (ChatEvent) -> Unit): ChatFetch<Unit>

    /** Reads one thread page before the [before] cursor, up to [limit] messages. */
    suspend fun query(group: String, before: String?, limit: Int): ChatFetch<ChatThreadPage>

    /** Clears the thread. */
    suspend fun clear(group: String): ChatFetch<Unit>

    /** Undoes a recorded action. */
    suspend fun undo(group: String, actionId: String): ChatFetch<ChatUndo>

    /** Reads a page of summary versions for one day before the [before] cursor. */
    suspend fun versions(group: String, dayStartMs: Long, before: String?): ChatFetch<SummaryVersions>

    /** Restores [version] of one day's summary on top of [baseVersion]. */
    suspend fun restore(
        group: String,
        dayStartMs: Long,
        version: Long,
        baseVersion: Long,
    ): ChatFetch<SummaryVersionWrite>
}
