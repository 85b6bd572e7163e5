package video.pose.app.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The recurring on-stage control shapes:
//   - VideoChip       : a chip drawn over video with a translucent fill.
//   - GoldButton      : the filled gold action and its disabled state.
//   - Modifier.selectedTile : selection chrome; selected reads as a tile fill
//                       plus a primary ring, unselected as a faint edge.
//   - SelectableTile  : a clickable tile using selectedTile.

// Recurring control stroke widths: the selected marker's ring and the edge
// drawn around free-floating controls.
const val IconStrokePx = 2.1f
val selectedRing = 2.5.dp
val controlEdge = 1.5.dp
val TouchTarget = 48.dp
val PlayStopTarget = 68.dp

/** A chip over video: clipped to [shape], translucent video-chip fill and
 * edge, at least [TouchTarget] in both directions. Clickable only when
 * [onClick] is given. */
@Composable
fun VideoChip(
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    onClick: (() -> Unit)? = null,
    role: Role = Role.Button,
    content: @Composable BoxScope.() -> Unit,
) {
    // The caller's modifier comes first, so its size constraints bound the 48dp minimum. Clipping
    // precedes the click, keeping the ripple inside the shape.
    val base = modifier
        .sizeIn(minWidth = TouchTarget, minHeight = TouchTarget)
        .clip(shape)
        .background(Pose.videoChip, shape)
        .border(controlEdge, Pose.videoChipEdge, shape)
    // Without onClick no clickable is added, so the chip has no click action and role is ignored.
    val tappable = if (onClick != null) base.clickable(role = role, onClick = onClick) else base
    Box(modifier = tappable, contentAlignment = Alignment.Center) { content() }
}

/** The filled gold action with an edge. Disabled quiets fill and edge to the
 * sunken/divider colors. */
@Composable
fun GoldButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(24.dp),
    minSize: Dp = TouchTarget,
    enabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    val fill = if (enabled) Pose.gold else Pose.sunken
    val edge = if (enabled) Pose.goldEdge else Pose.divider
    // Padding follows clickable, so the padded inset is tappable and sits inside the border. When
    // disabled, the button stays in place but ignores taps.
    Box(
        modifier = modifier
            .sizeIn(minWidth = minSize, minHeight = minSize)
            .clip(shape)
            .background(fill, shape)
            .border(controlEdge, edge, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** The recurring selection-tile chrome: a clipped, bordered tile.
 * Selected: selected fill, primary ring. Unselected: surface fill, outline
 * edge. Also marks the tile's selected state in semantics. */
@Composable
fun Modifier.selectedTile(selected: Boolean, shape: Shape = RoundedCornerShape(16.dp)): Modifier {
    val fill = if (selected) Pose.selected else Pose.surface
    // Border is drawn inside the bounds, so switching between the 2.5dp ring and the 1.5dp edge
    // never changes the tile's size.
    val edge = BorderStroke(if (selected) selectedRing else controlEdge, if (selected) Pose.primary else Pose.outline)
    // Keyed on selected, so the same semantics lambda is reused across recompositions until the
    // selection changes.
    val selection: SemanticsPropertyReceiver.() -> Unit = remember(selected) { { this.selected = selected } }
    return this.clip(shape).background(fill, shape).border(edge, shape).semantics(properties = selection)
}

@Composable
fun SelectableTile(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(16.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    // selectedTile comes before clickable, so the press ripple is clipped to the tile shape. Only
    // the height gets a minimum; width follows the caller.
    Box(
        modifier = modifier
            .heightIn(min = TouchTarget)
            .selectedTile(selected, shape)
            .clickable(role = Role.RadioButton, onClick = onClick),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}
