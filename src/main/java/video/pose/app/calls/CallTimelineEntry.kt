package video.pose.app.calls

/** One call card, or a group of consecutive plain calls. */
sealed interface CallTimelineEntry {
    val at: Long
    val key: String

    data class Card(
        val callId: String,
        override val at: Long,
        val live: CallSnapshot?,
        val ended: CallHistoryItem?,
        val inCall: Boolean,
    ) : CallTimelineEntry {
        override val key get() = "call:$callId"
        /** Whether the ended call was missed by the current user. */
        val missed get() = ended?.missedByMe == true

        /**
         * An open ended call (no endedAt) or a live-only card has length 0.
         */
        val lengthMs get() = ended?.let { (it.endedAt ?: it.createdAt) - it.createdAt } ?: 0L
        /**
         * Whole minutes are rounded down, with a minimum of 1: 150_000 ms gives 2, and 0 or 30_000
         * ms gives 1.
         */
        val minutes get() = maxOf(1, (lengthMs / 60_000).toInt())
        val level get() = CallLevel.of(this)

        val video get() = (ended?.initialMode ?: live?.initialMode) == "video"

        /**
         * Display name of who started the call: the ended call's participant matching
         * `createdBy`, else its first joined participant with a name, else the first
         * named participant of the live call, else "Me".
         */
        val starter: String
            get() = ended?.participants
                ?.firstOrNull { it.accountId == ended.createdBy && it.displayName.isNotBlank() }
                ?.displayName
                ?: ended?.participants
                    ?.firstOrNull { it.joined && it.displayName.isNotBlank() }
                    ?.displayName
                ?: live?.inCall?.firstOrNull { it.displayName.isNotBlank() }?.displayName
                ?: tMe()
    }

    data class Fold(val calls: List<Card>) : CallTimelineEntry {
        /**
         * first() would throw on an empty list. fold only builds Fold from two or more calls.
         */
        override val key get() = "call:fold:${calls.first().callId}"
        override val at get() = calls.first().at
        val totalMinutes get() = calls.sumOf { it.minutes }
        val video get() = calls.all { it.video }
        /**
         * Unlike Card.missed, this is a count.
         */
        val missed get() = calls.count { it.missed }
    }
}
