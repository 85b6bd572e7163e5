/*
 * Draws the drawing tool palette in two layouts: a horizontal pill for portrait and a vertical,
 * scrollable ear column for landscape, with small predicates deciding which one shows and how much
 * width the ear takes. Both layouts read the same DrawState (current tool, its colour and
 * lifetime, undo and clear availability) and change nothing themselves: taps go out through the
 * onColour, onUndo and onClear callbacks, and the caller updates the state. Shared private
 * builders draw each circular control and take their size as parameters, so the ear can reuse them
 * at a smaller size.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Draw
import androidx.compose.material.icons.rounded.HorizontalRule
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.album.MarkDrawing
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** Width of the palette ear column. */
internal const val EAR_WIDTH_DP = 56
/**
 * Full-size control diameter used by the pill; the ear passes PaletteEarButton instead, so the
 * ear's controls are 4 dp smaller.
 */
internal val PaletteButton = 44.dp
internal val PaletteEarButton = 40.dp
/**
 * Spacing between neighbouring controls, used as the main-axis gap in both the pill row and the
 * ear column.
 */
private val PaletteGap = 4.dp
private val PaletteIconSize = 22.dp
private val EarIconSize = 20.dp

/** The ear shows only in landscape, never in audio mode, and only while the drawing state is visible. */
internal fun earVisible(state: DrawState, landscape: Boolean, audio: Boolean = false): Boolean =
    landscape && !audio && state.visible

/** Width the ear asks the viewport for (0 when no ear). */
internal fun earColumnDp(state: DrawState, landscape: Boolean, audio: Boolean = false): Int =
    if (earVisible(state, landscape, audio)) EAR_WIDTH_DP else 0

/** Landscape when the viewport is wider than tall. */
internal fun phonePaletteLandscape(widthDp: Float, heightDp: Float): Boolean = heightDp < widthDp

/** Whether the tool pill shows: portrait, shared marks on, and not in audio mode. */
internal fun phonePaletteShown(landscape: Boolean, sharedMarksOn: Boolean, audio: Boolean): Boolean =
    !landscape && sharedMarksOn && !audio

/**
 * The tool palette as a horizontal pill: current tool, colour, lifetime, undo and clear.
 * In landscape the ear ([PhonePaletteEar]) takes this job instead.
 */
@Composable
fun PhonePalette(
    state: DrawState,
    enabled: Boolean = true,
    onColour: () -> Unit,
    onUndo: () -> Unit,
    onClear: () -> Unit,
) {
    // With no selected tool the palette emits nothing at all, so a null tool collapses the pill
    // rather than showing empty controls.
    val tool = state.tool ?: return
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        // A 50 percent corner radius rounds the short ends fully, which gives the pill its capsule
        // shape whatever its width.
        Surface(
            shape = RoundedCornerShape(50),
            color = Pose.surface,
            shadowElevation = 6.dp,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(PaletteGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PaletteTool(tool)
                // Colour and lifetime are looked up per tool, so switching tools updates the
                // swatch and the highlighted lifetime without any extra wiring here.
                PaletteColour(state.colourOf(tool), enabled, onClick = onColour)
                PaletteDivider()
                // Exactly one of the two lifetime controls is passed true, the one matching the
                // tool's current lifetime; the pair acts as a read-only indicator.
                PaletteLifetime(DrawLifetime.VIDEO, state.lifetimeOf(tool) == DrawLifetime.VIDEO)
                PaletteLifetime(DrawLifetime.MOMENT, state.lifetimeOf(tool) == DrawLifetime.MOMENT)
                PaletteDivider()
                // Undo and Clear need both the palette-wide enabled flag and their own state flag,
                // so disabling the palette greys them even when history exists.
                PaletteIcon(Icons.Rounded.Undo, t("Undo", "撤销"), enabled && state.undoEnabled, onClick = onUndo)
                PaletteIcon(Icons.Rounded.DeleteSweep, t("Clear", "清除"), enabled && state.clearEnabled, onClick = onClear)
            }
        }
    }
}

/**
 * The palette ear: the *same* edit tools as [PhonePalette], stacked vertically in a
 * scrollable side column.
 */
@Composable
fun PhonePaletteEar(
    state: DrawState,
    enabled: Boolean = true,
    onColour: () -> Unit,
    onUndo: () -> Unit,
    onClear: () -> Unit,
) {
    // Same early exit as the pill: without a tool the ear column renders nothing, although
    // earColumnDp may still reserve its width.
    val tool = state.tool ?: return
    // Vertical scrolling lets the stacked controls stay reachable when the landscape height is too
    // short for all six.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(
            shape = RoundedCornerShape(50),
            color = Pose.surface,
            shadowElevation = 6.dp,
        ) {
            // Unlike the pill, this column places no dividers between the groups; the controls
            // follow one another at the fixed gap.
            Column(
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(PaletteGap),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Same circular controls as the pill, slightly smaller.
                PaletteTool(tool, size = PaletteEarButton, iconSize = EarIconSize)
                // The colour swatch takes no icon size, so its inner 24 dp disc stays the same
                // size in the ear as in the pill.
                PaletteColour(state.colourOf(tool), enabled, size = PaletteEarButton, onClick = onColour)
                PaletteLifetime(DrawLifetime.VIDEO, state.lifetimeOf(tool) == DrawLifetime.VIDEO, PaletteEarButton, EarIconSize)
                PaletteLifetime(DrawLifetime.MOMENT, state.lifetimeOf(tool) == DrawLifetime.MOMENT, PaletteEarButton, EarIconSize)
                PaletteIcon(Icons.Rounded.Undo, t("Undo", "撤销"), enabled && state.undoEnabled, PaletteEarButton, EarIconSize, onUndo)
                PaletteIcon(Icons.Rounded.DeleteSweep, t("Clear", "清除"), enabled && state.clearEnabled, PaletteEarButton, EarIconSize, onClear)
            }
        }
    }
}

/** Selected tool, circled and ringed in the primary colour. */
@Composable
private fun PaletteTool(
    tool: MarkKind,
    size: Dp = PaletteButton,
    iconSize: Dp = PaletteIconSize,
) {
    // Not clickable: it only shows which tool is active, and its label is exposed through
    // semantics rather than on the icon.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Pose.selected)
            .border(2.5.dp, Pose.primary, CircleShape)
            .semantics { contentDescription = toolLabel(tool) },
        contentAlignment = Alignment.Center,
    ) {
        // The icon's own description is null so screen readers announce the Box's tool label once
        // instead of twice.
        Icon(
            imageVector = toolIcon(tool),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = Pose.textPrimary,
        )
    }
}

/** Round icon button; greyed out when disabled. */
@Composable
private fun PaletteIcon(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    size: Dp = PaletteButton,
    iconSize: Dp = PaletteIconSize,
    onClick: () -> Unit,
) {
    // Clipping before clickable keeps the touch ripple inside the circle.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Disabled controls stay in the layout and only change tint, so the palette keeps the same
        // footprint whatever is available.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = if (enabled) Pose.textPrimary else Pose.textDisabled,
        )
    }
}

/** Swatch of the current colour; tap to change it. */
@Composable
private fun PaletteColour(
    colour: Int,
    enabled: Boolean,
    size: Dp = PaletteButton,
    onClick: () -> Unit,
) {
    // The index is clamped into the colour table's range before lookup; for example with six
    // entries an index of 9 reads entry 5 and -1 reads entry 0, so a bad index never throws.
    val fill = Color(MarkDrawing.COLOURS[colour.coerceIn(MarkDrawing.COLOURS.indices)])
    // The outer circle is the tap target at the full button size, while the visible swatch is the
    // smaller inner disc.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = colourName(colour) },
        contentAlignment = Alignment.Center,
    ) {
        // The swatch border switches to the divider colour when disabled, matching the greyed
        // icons elsewhere.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(fill)
                .border(1.5.dp, if (enabled) Pose.outline else Pose.divider, CircleShape),
        )
    }
}

/**
 * Lifetime: where the mark lives, the whole video or this moment.
 *
 * Shown but not interactive: it is marked disabled and has no click handler.
 */
@Composable
private fun PaletteLifetime(
    lifetime: DrawLifetime,
    selected: Boolean,
    size: Dp = PaletteButton,
    iconSize: Dp = PaletteIconSize,
) {
    // The when covers both lifetimes, so adding one to DrawLifetime forces a new icon and label
    // here.
    val (icon, label) = when (lifetime) {
        DrawLifetime.VIDEO -> Icons.Rounded.Movie to t("Whole video", "整段视频")
        DrawLifetime.MOMENT -> Icons.Rounded.PushPin to t("This moment", "此刻")
    }
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .semantics {
                contentDescription = label
                // Selection is reported only to accessibility services; visually both lifetime
                // icons share the disabled tint, so the selected one is not highlighted on screen.
                this.selected = selected
                // Marks the node disabled for accessibility, consistent with the missing click
                // handler.
                disabled()
            },
        contentAlignment = Alignment.Center,
    ) {
        // Tint is always the disabled colour, whether or not this lifetime is selected.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = Pose.textDisabled,
        )
    }
}

/**
 * Thin vertical rule separating control groups in the pill; the ear does not use it.
 */
@Composable
private fun PaletteDivider() {
    // The 24 dp height matches the colour swatch so the rule lines up with the inner discs.
    Box(
        modifier = Modifier
            .size(width = 1.dp, height = 24.dp)
            .background(Pose.divider),
    )
}

/**
 * Maps each tool to its icon; the when is exhaustive over MarkKind, so a new kind fails to compile
 * until it gets one.
 */
private fun toolIcon(kind: MarkKind): ImageVector = when (kind) {
    MarkKind.ARROW -> Icons.Rounded.NorthEast
    MarkKind.LINE -> LineIcon
    MarkKind.PEN -> Icons.Rounded.Draw
    MarkKind.LEVEL -> Icons.Rounded.HorizontalRule
}

/**
 * Provides the spoken name for the selected tool, paired one-to-one with toolIcon above.
 */
private fun toolLabel(kind: MarkKind): String = when (kind) {
    MarkKind.ARROW -> t("Arrow", "箭头")
    MarkKind.LINE -> t("Line", "直线")
    MarkKind.PEN -> t("Pen", "画笔")
    MarkKind.LEVEL -> t("Level", "水平线")
}

/** Accessibility name for a palette colour index. */
private fun colourName(index: Int): String = when (index) {
    // Names follow the order of the colour table; the else branch covers index 5 and every index
    // outside 0 to 4, including negative ones.
    0 -> t("Gold", "金色")
    1 -> t("Red", "红色")
    2 -> t("Green", "绿色")
    3 -> t("Blue", "蓝色")
    4 -> t("White", "白色")
    else -> t("Black", "黑色")
}
