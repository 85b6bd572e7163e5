package video.pose.app.summary

/**
 * The serialisable "actions done" card.
 *
 * `consequenceKey` selects the subtitle slot, `verbKey` the past-tense toast slot.
 */
data class ActionCard(
    val id: String,
    val tool: String,
    val titleKey: String,
    val state: CardState,
    val target: List<String> = emptyList(),
    val chat: String = "summary",
    val cls: String = "direct",
    val scope: String = "server",
    val summary: String? = null,
    val consequenceKey: String? = null,
    val verbKey: String? = null,
    val code: String? = null,
    val undoable: Boolean = false,
    val undoOf: String? = null,
    val at: Long = 0L,
    /** Rich payload for the detail view; may be absent. */
    val detail: SummaryCardDetail? = null,
    val busy: Boolean = false,
) {
    /**
     * These are plain string constants rather than enum entries, so `tool` still accepts values
     * not listed here. The match is on exact spelling.
     */
    companion object {
        /** Fixed wire strings of the entity tools. */
        const val FACT_REMEMBERED = "factRemembered"
        const val FACT_FORGOTTEN = "factForgotten"
        const val SUMMARY_EDITED = "summaryEdited"
        const val SUMMARY_RESTORED = "summaryRestored"
    }
}
