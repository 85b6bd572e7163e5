/*
 * Draws the drawing-mode toolbar row: Cancel at the start, Done at the end, and between them
 * either a centred Return button or a horizontally scrolling group of mark-kind buttons, a colour
 * chip and Undo. No state is held here. The caller passes the current draft, the colour index and
 * the flags, and each tap is only reported back through a callback. The highlighted tool therefore
 * follows draft.kind only once the caller supplies an updated draft. Both private helpers draw 48
 * dp circular touch targets that carry their own semantics label.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Draw
import androidx.compose.material.icons.rounded.HorizontalRule
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import video.pose.app.album.MarkDrawing
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * The draw-mode strip — full-width icon-only tools, each carrying a readable name as
 * its semantics, with Cancel at the start and Done at the end.
 *
 * [ready] greys the tool group and Done out, and [onReturn], when set, shows a Return
 * button in place of the tools.
 *
 * [levels] off keeps the Level tool out of it.
 */
@Composable
fun DrawToolBar(
    draft: MarkDraft,
    enabled: Boolean,
    tools: Boolean,
    levels: Boolean,
    colour: Int,
    onColour: () -> Unit,
    onKind: (MarkKind) -> Unit,
    onUndo: () -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit,
    ready: Boolean = true,
    onReturn: (() -> Unit)? = null,
) {
    // The tools and Done need both enabled and ready.
    val live = enabled && ready
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cancel/Done stay anchored at the ends; the tool icons scroll in between.
        DrawBarIcon(Icons.Rounded.Close, t("Cancel", "取消"), enabled, onClick = onCancel)
        // Return takes the tools' place, centred between Cancel and Done.
        if (onReturn != null) {
            // weight(1f) makes this row take all the width left between Cancel and Done, so Done
            // is pushed to the far end exactly as in the tool layout.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onReturn, modifier = Modifier.heightIn(min = 48.dp), enabled = enabled) {
                    Text(t("Return", "返回"), color = Pose.textPrimary)
                }
            }
        } else {
            // weight(1f) comes before horizontalScroll, so the scrolling region is bounded to the
            // leftover width instead of measuring unbounded and squeezing out Cancel or Done.
            Row(
                modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With tools off, only Undo stays in the middle: the kind buttons, Level and the
                // colour chip are all dropped, not greyed.
                if (tools) {
                    // Highlighting compares against draft.kind, so tapping a kind changes the ring
                    // only after the caller handles onKind and passes a new draft.
                    DrawBarIcon(Icons.Rounded.NorthEast, t("Arrow", "箭头"), live, active = draft.kind == MarkKind.ARROW) { onKind(MarkKind.ARROW) }
                    DrawBarIcon(LineIcon, t("Line", "直线"), live, active = draft.kind == MarkKind.LINE) { onKind(MarkKind.LINE) }
                    DrawBarIcon(Icons.Rounded.Draw, t("Pen", "画笔"), live, active = draft.kind == MarkKind.PEN) { onKind(MarkKind.PEN) }
                    if (levels) {
                        DrawBarIcon(Icons.Rounded.HorizontalRule, t("Level", "水平线"), live, active = draft.kind == MarkKind.LEVEL) { onKind(MarkKind.LEVEL) }
                    }
                    DrawBarColour(colour, live, onClick = onColour)
                }
                // Undo needs at least one finished shape on top of live: with enabled and ready
                // both true but draft.shapes empty, it stays disabled.
                DrawBarIcon(Icons.Rounded.Undo, t("Undo", "撤销"), enabled = live && draft.shapes.isNotEmpty(), onClick = onUndo)
            }
        }
        // Done is gated on live, while Cancel uses only enabled, so Cancel stays tappable while
        // ready is false.
        TextButton(onClick = onDone, modifier = Modifier.heightIn(min = 48.dp), enabled = live) { Text(t("Done", "完成")) }
    }
}

/**
 * Circular 48 dp icon button whose active state shows as a fill, a ring and the semantics selected
 * flag, so accessibility services can report which tool is current.
 */
@Composable
private fun DrawBarIcon(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .size(48.dp).clip(CircleShape)
            // The active tool floods the whole button.
            .background(if (active) Pose.selected else Color.Transparent)
            // ...and also gets a ring in the primary colour.
            .then(if (active) Modifier.border(2.5.dp, Pose.primary, CircleShape) else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label; selected = active },
        contentAlignment = Alignment.Center,
    ) {
        // The Box semantics already carries label, so the icon itself has no description, avoiding
        // a duplicate. The tint switch is what greys a disabled button, since a disabled clickable
        // alone does not change its look.
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp),
            tint = if (enabled) Pose.textPrimary else Pose.textDisabled)
    }
}

/** A circular chip of the current colour, with an outline border. */
@Composable
private fun DrawBarColour(colour: Int, enabled: Boolean, onClick: () -> Unit) {
    // The index is clamped into COLOURS.indices: -1 maps to the first colour and COLOURS.size maps
    // to the last, so a stale index never throws.
    val swatch = Color(MarkDrawing.COLOURS[colour.coerceIn(MarkDrawing.COLOURS.indices)])
    Box(
        Modifier
            .size(48.dp).clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = t("Colour", "颜色") },
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the swatch keeps its fill and only its border switches from the outline
        // colour to the divider colour.
        Box(
            Modifier.size(24.dp).clip(CircleShape).background(swatch)
                .border(1.5.dp, if (enabled) Pose.outline else Pose.divider, CircleShape),
        )
    }
}
