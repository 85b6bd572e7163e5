package video.pose.app.ui.album

import androidx.compose.ui.geometry.Offset

/** One item's level correction label and where it is shown. */
internal data class LevelDeltaLabel(
    val text: String,
    /** Screen position the label is drawn at. */
    val at: Offset,
    /** Optional mirror turn shown with the label. */
    val mirrorTurn: Float?,
)
