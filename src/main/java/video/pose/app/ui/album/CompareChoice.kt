package video.pose.app.ui.album

import androidx.compose.runtime.Composable

/**
 * One tappable row in a [CompareChoiceSection]. [thumb] draws a decorative frame to the left of
 * the label when set.
 */
data class CompareChoice(
        val source: CompareSource,
        val label: String,
        val detail: String = "",
        /** Where this version's own time axis starts, in milliseconds; null when unknown. */
        val atMs: Long? = null,
        /** Searchable words beyond the label; empty when the label is the whole story. */
        val keywords: String = "",
        /** A decorative frame for the left edge. */
        val thumb: (@Composable () -> Unit)? = null,
        /** Marks a sound track choice. */
        val audio: Boolean = false,
        /** Marks a favorite choice. */
        val favorite: Boolean = false,
        /** Disabled choices stay visible but cannot be picked. */
        val enabled: Boolean = true,
        /** A short word under the row's control; none when null. */
        val status: String? = null,
) {
    /** Whether the row can join a comparison: enabled and not a sound track (the chooser's Lock and Block otherwise). */
    val selectable: Boolean get() = enabled && !audio
}
