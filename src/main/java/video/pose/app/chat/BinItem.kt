package video.pose.app.chat

/** One row of the recoverable Recently Deleted bin. Messages carry their signed
 *  envelope + sig; calls carry their metadata. */
sealed interface BinItem {

    /** Stable per-item id. */
    val id: String
    /** This item as an [EntryRef] (message slot or call anchor). */
    val ref: EntryRef
    val deletedAt: Long

    /** When this row leaves the bin for good. */
    val expiresAt: Long

    /** A deleted message. Open metadata plus the optional signed [envelope] and its [sig]. */
    data class Message(
        override val id: String,
        val kind: String, val seq: Long, val sender: String,
        val sentAt: Long, override val deletedAt: Long, override val expiresAt: Long,
        val deletedBy: String?,
        val envelope: String?, val sig: String?,
    ) : BinItem {
        /**
         * Derived from id on each read, so a copy() with a new id never carries a stale ref.
         */
        override val ref get() = EntryRef.message(id)
    }

    /** A deleted call. [minutes] is `endedAt - createdAt` rounded down to whole minutes,
     *  at least 1 (an open call with no [endedAt] counts as 1); [initialMode] gives the
     *  starting mode, `null` when unknown. */
    data class Call(
        override val id: String,
        val initialMode: String?, val createdAt: Long,
        val endedAt: Long?, val createdBy: String?, val participants: List<String>,
        val spans: Int, override val deletedAt: Long, override val expiresAt: Long,
        val deletedBy: String?,
    ) : BinItem {
        override val ref get() = EntryRef.call(id)

        /**
         * Integer division truncates: a 150_000 ms call gives 2, a 30_000 ms call gives 0 and is
         * raised to 1. A null endedAt makes the span zero, so it also gives 1.
         */
        val minutes: Int
            get() = maxOf(1, (((endedAt ?: createdAt) - createdAt) / 60_000).toInt())
    }
}
