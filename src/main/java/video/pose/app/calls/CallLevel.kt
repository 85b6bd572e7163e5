package video.pose.app.calls

/** The highest artifact level a timeline card offers: live, a readable or
 * processing recording, a ready or pending transcript, or nothing. */
enum class CallLevel {
    LIVE, L3_RECORDING, L2_TRANSCRIPT, L1_PLAIN;

    companion object {
        /**
         * Checks run highest level first, so a card with both a readable span and a ready
         * transcript is L3_RECORDING; no ended data means L1_PLAIN.
         */
        fun of(card: CallTimelineEntry.Card): CallLevel = when {
            card.live != null -> LIVE
            card.ended?.spans.orEmpty().any {
                it.readable || it.processing
            } -> L3_RECORDING
            card.ended?.spans.orEmpty().any {
                it.transcript?.status == "ready" || it.transcript?.status == "pending"
            } -> L2_TRANSCRIPT
            else -> L1_PLAIN
        }
    }
}
