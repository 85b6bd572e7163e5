package video.pose.app.summary

import java.time.LocalDate

/**
 * Record of skipped days and the action card behind them, kept for undo.
 */
data class ChatUndo(
    val skipped: List<SkippedDay> = emptyList(),
    val card: ActionCard? = null,
) {
    /**
     * Each skipped day keeps its editedBy value, which may be null.
     */
    data class SkippedDay(val day: LocalDate, val editedBy: String?)
}
