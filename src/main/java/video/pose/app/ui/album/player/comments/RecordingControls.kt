/*
 * Draws the on-screen controls used while a take records, as Jetpack Compose composables that keep
 * no state beyond ToolCell's name bubble. Every selection (open panel, tool, colour index, camera
 * mode) comes in as a parameter, and taps go out through callbacks, so the caller owns the state
 * and must recompose with new values. RecordingDock shows at most one panel chosen by
 * RecordingPanel and always puts RecordingChips below it; the chips hand the next panel, from
 * tapDraw or tapCamera, back through onPanel. The drawing panel lays out ToolCell instances
 * through ToolRow, which switches to two rows under ToolRowWrapWidth, while the camera panel is a
 * segmented switch over supportedTakeCameraModes. RecPill and RecordingStop stand apart and are
 * placed by the caller.
 */
package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.album.MarkDrawing
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/*
 * Controls shown while recording a take: the REC pill, the dock with its drawing and camera panels
 * and their chips, and the stop button.
 */

/**
 * Below this width the drawing kit wraps into two rows.
 */
val ToolRowWrapWidth: Dp = 384.dp

/** Tool cells and segments are at least a gloved finger high. */
private val target = video.pose.app.ui.album.player.GloveTarget

/**
 * The REC pill: a red dot and the elapsed recording time.
 */
@Composable
fun RecPill(elapsedSec: Long, modifier: Modifier = Modifier) {
    // The ring takes its red from Pose.recordDot while the dot and text take theirs from
    // ComposerColors.red, so changing one theme colour does not change the other.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Pose.surface)
            .border(1.5.dp, Pose.recordDot, RoundedCornerShape(24.dp))
            .padding(horizontal = 18.dp, vertical = 8.dp)
            .semantics {
                // Marks the pill as a polite live region, so accessibility services may announce
                // its changes without interrupting what they are reading.
                contentDescription = t("Recording", "正在录音")
                liveRegion = LiveRegionMode.Polite
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(12.dp).clip(CircleShape).background(ComposerColors.red))
        Spacer(Modifier.width(10.dp))
        // elapsedSec is multiplied by 1000 before it reaches timeTag, so 75 seconds is passed as
        // 75000.
        Text(
            text = "${t("REC", "REC")} ${timeTag(elapsedSec * 1000)}",
            color = ComposerColors.red,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The recording dock: the open panel (drawing tools or camera modes) above the panel chips.
 */
@Composable
fun RecordingDock(
    panel: RecordingPanel,
    onPanel: (RecordingPanel) -> Unit,
    tool: RecordingTool,
    tools: List<RecordingTool>,
    onTool: (RecordingTool) -> Unit,
    colour: Int,
    onColour: () -> Unit,
    onUndo: () -> Unit,
    onClear: () -> Unit,
    camera: CameraMode,
    cameraAvailable: Boolean,
    onCamera: (CameraMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The dock fills the width less 10 dp on each side, which is why ToolRow's maxWidth is 20 dp
    // narrower than the width the caller gives the dock.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // At most one panel sits above the chips; NONE leaves only the chip row.
        when (panel) {
            RecordingPanel.DRAW -> {
                ToolRow(tool, tools, onTool, colour, onColour, onUndo, onClear)
            }
            RecordingPanel.CAMERA -> {
                CameraSwitch(camera, cameraAvailable, onCamera)
            }
            RecordingPanel.NONE -> {}
        }
        // The chips are always emitted after the panel, so an opened panel appears above them.
        RecordingChips(panel, onPanel)
    }
}

/**
 * Reports taps only: both chips are always shown, each marked on when its panel is the current
 * one.
 */
@Composable
private fun RecordingChips(panel: RecordingPanel, onPanel: (RecordingPanel) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The Draw chip swaps its pen icon for a check while the drawing panel is open.
        Chip(
            icon = if (panel == RecordingPanel.DRAW) Icons.Rounded.Check else Icons.Rounded.Edit,
            label = t("Draw", "绘制"),
            on = panel == RecordingPanel.DRAW,
        ) {
            // Which panel follows a tap is decided by RecordingPanel.tapDraw, and by tapCamera
            // below; this row only passes the result to onPanel.
            onPanel(panel.tapDraw())
        }
        Chip(
            icon = Icons.Rounded.Videocam,
            label = t("Camera", "相机"),
            on = panel == RecordingPanel.CAMERA,
        ) {
            onPanel(panel.tapCamera())
        }
    }
}

/**
 * A panel chip: icon and label in an outlined cell sharing the row's width; [on] fills and rings it.
 */
@Composable
private fun RowScope.Chip(icon: ImageVector, label: String, on: Boolean, onClick: () -> Unit) {
    val ink = ComposerColors.text
    // weight(1f) gives each chip an equal share of the row after the 10 dp gaps, so two chips each
    // get half.
    Row(
        modifier = Modifier
            .weight(1f)
            .height(60.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (on) ComposerColors.chipOn else ComposerColors.sheet)
            .border(
                width = if (on) 2.5.dp else 1.5.dp,
                color = if (on) ComposerColors.ring else ComposerColors.edge,
                shape = RoundedCornerShape(18.dp),
            )
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { selected = on },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the label text beside it already names the chip.
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = ink)
        Spacer(Modifier.width(10.dp))
        Text(label, color = ink, fontSize = 19.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * The drawing kit: the tool cells at the start, the colour dot, undo and clear at the end, in one row.
 *
 * Below [ToolRowWrapWidth] the two groups wrap into two evenly spaced rows.
 */
@Composable
private fun ToolRow(
    tool: RecordingTool,
    tools: List<RecordingTool>,
    onTool: (RecordingTool) -> Unit,
    colour: Int,
    onColour: () -> Unit,
    onUndo: () -> Unit,
    onClear: () -> Unit,
) {
    // BoxWithConstraints reads the width actually granted to the kit. Example: a dock given 400 dp
    // leaves 380 dp after its padding, which is under 384 dp, so the kit wraps; a dock given 420
    // dp leaves 400 dp and keeps one row.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        if (maxWidth < ToolRowWrapWidth) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // ToolCells and ActionCells emit their cells straight into whichever Row calls
                    // them, so the same helpers serve both layouts.
                    ToolCells(tool, tools, onTool)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    ActionCells(colour, onColour, onUndo, onClear)
                }
            }
        } else {
            // edge to edge: the tool group at the start, colour, undo and clear at the end
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ToolCells(tool, tools, onTool)
                ActionCells(colour, onColour, onUndo, onClear)
            }
        }
    }
}

@Composable
private fun ToolCells(tool: RecordingTool, tools: List<RecordingTool>, onTool: (RecordingTool) -> Unit) {
    // Inside this loop the name t is the tool and hides the imported t translation function, so a
    // translated string cannot be fetched with t here.
    for (t in tools) {
        ToolCell(
            label = t.label(),
            on = t == tool,
            onClick = { onTool(t) },
            glyph = { ToolGlyph(t, ComposerColors.text) },
        )
    }
}

@Composable
private fun ActionCells(colour: Int, onColour: () -> Unit, onUndo: () -> Unit, onClear: () -> Unit) {
    // The action cells are never shown selected; they only fire their callback. The colour cell
    // shows the current colour index through inkOf.
    ToolCell(
        label = t("Colour", "颜色"),
        on = false,
        onClick = onColour,
        glyph = {
            Box(
                Modifier.size(34.dp).clip(CircleShape)
                    .background(inkOf(colour))
                    .border(3.dp, Pose.outline, CircleShape),
            )
        },
    )
    ToolCell(label = t("Undo", "撤销"), on = false, onClick = onUndo) {
        Icon(Icons.AutoMirrored.Rounded.Undo, contentDescription = null, tint = ComposerColors.text)
    }
    ToolCell(label = t("Clear", "清除"), on = false, onClick = onClear) { EraserGlyph() }
}

/**
 * A circular tool cell around [glyph]; a long press toggles a name bubble above it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ToolCell(
    label: String,
    on: Boolean,
    onClick: () -> Unit,
    initiallyNamed: Boolean = false,
    glyph: @Composable () -> Unit,
) {
    // remember has no key, so initiallyNamed is read only on first composition; later changes to
    // it leave the bubble as the user last toggled it.
    var named by remember { mutableStateOf(initiallyNamed) }
    // The outer and inner boxes are both the glove target size, so a cell's footprint stays fixed
    // whether or not the bubble shows.
    Box(Modifier.size(target), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(target)
                .clip(CircleShape)
                .background(if (on) ComposerColors.chipOn else Color.Transparent)
                .then(if (on) Modifier.border(2.5.dp, ComposerColors.ring, CircleShape) else Modifier)
                .combinedClickable(
                    onClickLabel = label,
                    role = Role.Button,
                    onClick = onClick,
                    onLongClick = { named = !named },
                )
                .semantics {
                    // label serves as both the content description and the click label, which is
                    // why glyphs inside are drawn without their own description.
                    contentDescription = label
                    selected = on
                },
            contentAlignment = Alignment.Center,
        ) { glyph() }
        // wrapContentWidth(unbounded = true) lets a long label grow past the cell's width instead
        // of wrapping, offset(y = -target) lifts it one full cell height, and clearAndSetSemantics
        // hides it from accessibility so the label is not read twice.
        if (named) {
            // the name floats above the cell, so showing it does not move the cells
            Text(
                text = label,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .wrapContentWidth(unbounded = true)
                    .offset(y = -target)
                    .background(Pose.videoChip, RoundedCornerShape(8.dp))
                    .border(1.dp, Pose.videoChipEdge, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp)
                    .clearAndSetSemantics {},
                color = Pose.onVideo,
                fontSize = 13.sp,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * CameraMode.FULL has a label but is left out of this list, so the switch offers only OFF, BUBBLE
 * and SPLIT, in that order.
 */
val supportedTakeCameraModes: List<CameraMode> = listOf(CameraMode.OFF, CameraMode.BUBBLE, CameraMode.SPLIT)

/**
 * The supported take camera modes as one segmented control, the active segment ringed.
 * Only OFF stays enabled while the camera is unavailable.
 */
@Composable
private fun CameraSwitch(
    mode: CameraMode,
    available: Boolean,
    onMode: (CameraMode) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(ComposerColors.sheet)
            .border(1.5.dp, ComposerColors.edge, RoundedCornerShape(30.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Example: with the camera unavailable and mode BUBBLE, Off is enabled, Bubble is on but
        // disabled, and Split is disabled, so Off is the only segment that can call onMode.
        for (m in supportedTakeCameraModes) {
            Segment(
                label = m.label(),
                on = m == mode,
                enabled = available || m == CameraMode.OFF,
                onClick = { onMode(m) },
            )
        }
    }
}

@Composable
private fun RowScope.Segment(label: String, on: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Only the active segment is filled and ringed; an active segment that is disabled, as when
    // the current mode needs a camera that is unavailable, gets a thinner ring in the divider
    // colour.
    val chipOn = if (on) ComposerColors.chipOn else Color.Transparent
    // Role.RadioButton together with selected tells accessibility services that the segments are
    // one choice among several.
    Box(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = target)
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(chipOn)
            .then(
                if (on) Modifier.border(
                    if (enabled) 2.5.dp else 1.5.dp,
                    if (enabled) ComposerColors.ring else Pose.divider,
                    RoundedCornerShape(26.dp),
                ) else Modifier,
            )
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .semantics { selected = on },
        contentAlignment = Alignment.Center,
    ) {
        // Disabled segments grey out their text, and the clickable above ignores taps on them.
        Text(
            label,
            color = if (enabled) ComposerColors.text else ComposerColors.disabled,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * The stop button: a ringed red disc with a stop icon, labelled below.
 */
@Composable
fun RecordingStop(onStop: () -> Unit, modifier: Modifier = Modifier, size: Dp = 64.dp) {
    // The same translated label is used for the visible text and for the button's content
    // description.
    val label = t("Stop", "停止")
    // clickable comes before padding in the modifier chain, so the 4 dp padding lies inside the
    // touch area along with the disc and the label.
    Column(
        modifier.clickable(role = Role.Button, onClick = onStop)
            .semantics { contentDescription = label }
            .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(ComposerColors.red)
                .border(2.5.dp, Pose.outline, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own because the column above already carries the
            // Stop label.
            Icon(Icons.Rounded.Stop, 
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = Pose.onRecord,
            )
        }
        Text(
            text = label,
            color = ComposerColors.text,
            fontSize = 14.sp,
        )
    }
}

/**
 * The when has no else branch, so adding a RecordingTool value fails to compile until it gets a
 * label here; the same holds for CameraMode below.
 */
fun RecordingTool.label(): String =
    when (this) {
        RecordingTool.PEN -> t("Pen", "画笔")
        RecordingTool.ARROW -> t("Arrow", "箭头")
        RecordingTool.LINE -> t("Line", "直线")
        RecordingTool.ANGLE -> t("Angle", "角度")
        RecordingTool.CIRCLE -> t("Circle", "圆圈")
    }

fun CameraMode.label(): String =
    when (this) {
        CameraMode.OFF -> t("Off", "关")
        CameraMode.BUBBLE -> t("Bubble", "气泡")
        CameraMode.SPLIT -> t("Split", "分屏")
        CameraMode.FULL -> t("Full", "全屏")
    }

/**
 * The colour dot's ink for a drawing colour index: [MarkDrawing.COLOURS] for 1..5, gold otherwise.
 */
@Composable
fun inkOf(colour: Int): Color =
    if (colour in 1..5) Color(MarkDrawing.COLOURS[colour]) else ComposerColors.gold

/**
 * The tool's glyph: icons for pen and arrow, canvas-drawn glyphs for line, angle and circle.
 */
@Composable
private fun ToolGlyph(tool: RecordingTool, ink: Color) {
    // PEN and ARROW use Material icons; every other tool falls to the else branch and is drawn by
    // lineGlyph on a 24 dp canvas, so a new tool value would land there and draw nothing unless
    // lineGlyph handles it.
    when (tool) {
        RecordingTool.PEN -> Icon(Icons.Rounded.Edit, contentDescription = null, tint = ink)
        RecordingTool.ARROW -> Icon(Icons.Rounded.NorthEast, contentDescription = null, tint = ink)
        else -> Canvas(Modifier.size(24.dp)) { lineGlyph(tool, ink) }
    }
}

private fun DrawScope.lineGlyph(tool: RecordingTool, ink: Color) {
    // The stroke width is 2.2 dp converted to pixels through density, and every coordinate is a
    // fraction of the canvas's shorter side s, so the glyph scales with the canvas.
    val w = 2.2f * density
    val s = size.minDimension
    when (tool) {
        // Example at density 2: the 24 dp canvas is 48 px, so the line runs from (7.2, 40.8) to
        // (40.8, 7.2) with a 4.4 px stroke.
        RecordingTool.LINE -> drawLine(ink, Offset(s * 0.15f, s * 0.85f), Offset(s * 0.85f, s * 0.15f), w, StrokeCap.Round)
        // drawCircle centres on the canvas by default; a radius of 0.38 s is 18.24 px on a 48 px
        // canvas.
        RecordingTool.CIRCLE -> drawCircle(ink, radius = s * 0.38f, style = Stroke(w))
        // Both arms share the vertex at (0.1 s, 0.85 s): one runs flat to the right, the other
        // rises to (0.7 s, 0.2 s).
        RecordingTool.ANGLE -> {
            drawLine(ink, Offset(s * 0.1f, s * 0.85f), Offset(s * 0.9f, s * 0.85f), w, StrokeCap.Round)
            drawLine(ink, Offset(s * 0.1f, s * 0.85f), Offset(s * 0.7f, s * 0.2f), w, StrokeCap.Round)
        }
        else -> {}
    }
}

/**
 * The clear cell's glyph: an outlined eraser shape.
 */
@Composable
private fun EraserGlyph() {
    val ink = ComposerColors.text
    // Five points, closed back to the start, outline the eraser. The stroke matches the 2.2 dp
    // width used by the tool glyphs, so the clear cell looks like the cells beside it.
    Canvas(Modifier.size(24.dp)) {
        val s = size.minDimension
        val p = Path().apply {
            moveTo(s * 0.1f, s * 0.6f)
            lineTo(s * 0.5f, s * 0.2f)
            lineTo(s * 0.9f, s * 0.6f)
            lineTo(s * 0.6f, s * 0.9f)
            lineTo(s * 0.4f, s * 0.9f)
            close()
        }
        drawPath(p, ink, style = Stroke(2.2f * density))
    }
}
