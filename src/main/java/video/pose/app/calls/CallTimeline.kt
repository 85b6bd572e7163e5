package video.pose.app.calls

import video.pose.app.ui.t

internal fun tMe(): String = t("Me", "\u6211")

/** Folding and ordering of call cards in a chat. */
internal object CallTimeline {
    /**
     * Merges consecutive plain (L1) call cards into one group only while no message
     * falls between them: a message sent after the previous call of the run flushes
     * what was folded so far, so the reply reads before the next call. The fold sits
     * at the first call's time.
     */
    fun fold(
        entries: List<CallTimelineEntry>,
        messageTimes: List<Long> = emptyList(),
    ): List<CallTimelineEntry> {
        val out = mutableListOf<CallTimelineEntry>()
        var run = mutableListOf<CallTimelineEntry.Card>()

        fun flush() {
            // A run of one stays a plain card, so every Fold holds at least two calls.
            if (run.size >= 2) {
                out += CallTimelineEntry.Fold(run)
            } else {
                out += run
            }
            // This is a fresh list rather than clear(), because the Fold just added keeps the old
            // list.
            run = mutableListOf()
        }
        for (entry in entries) {
            val plain = entry is CallTimelineEntry.Card && entry.level == CallLevel.L1_PLAIN
            if (!plain) {
                // A non-plain entry closes the run, so a fold never spans it.
                flush()
                out += entry
                continue
            }
            val card = entry
            val previous = run.lastOrNull()
            // The window is (previous.at, card.at]. A message at the earlier call's start does not
            // split the run, but one at the later call's start does.
            if (previous != null &&
                messageTimes.any { it > previous.at && it <= card.at }
            ) {
                flush()
            }
            run += card
        }
        flush()
        return out
    }

    /**
     * Cards for ended calls without a recording (skipping the live one), plus the
     * live call, sorted by start time.
     */
    fun build(
        history: List<CallHistoryItem>,
        live: CallSnapshot?,
        inCall: Boolean,
    ): List<CallTimelineEntry> {
        val entries = mutableListOf<CallTimelineEntry>()
        val liveId = live?.callId
        history.forEach {
            // The live call appears only once, as the live card.
            if (it.callId == liveId) return@forEach
            if (it.recording != null) return@forEach
            entries += CallTimelineEntry.Card(
                callId = it.callId,
                at = it.createdAt,
                live = null,
                ended = it,
                inCall = false,
            )
        }
        live?.let {
            entries += CallTimelineEntry.Card(
                callId = it.callId, at = it.createdAt, live = it, ended = null, inCall = inCall,
            )
        }
        // The sort is stable, so equal start times keep history order with the live card last.
        // fold relies on this ordering.
        return entries.sortedBy { it.at }
    }
}
