package video.pose.app.ui.album.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

/** Shared state and callbacks of the compare seam's panes; each slot is drawn through [Draw]. */
internal class SeamCell(
    val active: CompareActive,
    val labels: List<String>,
    val alone: Boolean,
    val onSelect: (Int) -> Unit,
    val playbackChip: (@Composable () -> Unit)?,
    val zoomPill: (@Composable () -> Unit)?,
    val onTransform: ((Int, Offset, Offset, Float) -> Unit)?,
    val zoomScale: (Int) -> Float,
    val pane: @Composable (Int) -> Unit,
    val hoistedChrome: Boolean,
) {
    /**
     * Every slot shares this cell's callbacks and state. index alone picks which pane SeamPane
     * draws.
     */
    @Composable
    fun Draw(index: Int, modifier: Modifier) = SeamPane(this, index, modifier)
}
