package video.pose.app.chat

/**
 * One `{type,id}` entry target. [isCall] tells call entries
 * from message entries, so the literal lives in one place.
 */
data class EntryRef(val type: String, val id: String) {
    /**
     * Any type other than call, including unknown types, counts as not a call.
     */
    val isCall: Boolean get() = type == CALL

    companion object {
        const val MESSAGE = "message"
        const val CALL = "call"

        /** A message entry. */
        fun message(id: String) = EntryRef(MESSAGE, id)

        /** A call entry. */
        fun call(id: String) = EntryRef(CALL, id)
    }
}
