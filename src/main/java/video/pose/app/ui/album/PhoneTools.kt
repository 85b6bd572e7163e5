/*
 * Builds the phone tools bottom sheet: plain helper functions decide which draw and frame tools
 * are shown, enabled, lit or admitted, and composables render them from those answers.
 * PhoneToolsSheet asks toolsSheetSections(canDraw) for grouped rows and sends each row to DrawRow,
 * ColourRow, an undo/eraser or view-toggle row, or FrameRow. DrawRow combines drawLook,
 * phoneDrawEnabled, drawCellLit and pickDrawCell, while FrameRow renders the list from
 * phoneFrameStates through frameLook. Nothing here holds state: every flag arrives as a parameter
 * and every tap leaves through a callback, and runPhoneFrameAction turns a chosen PhoneFrameTool
 * into calls on a PhoneFrameSink after checking admission again.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Architecture
import androidx.compose.material.icons.rounded.AutoFixNormal
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material.icons.rounded.Crop
import androidx.compose.material.icons.rounded.Draw
import androidx.compose.material.icons.rounded.Flip
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Rotate90DegreesCw
import androidx.compose.material.icons.rounded.Straighten
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.album.ClipFrame
import video.pose.app.album.MarkDrawing
import video.pose.app.ui.album.player.FrameToolScreen
import video.pose.app.ui.album.player.ToolsRow
import video.pose.app.ui.album.player.drawingsLabel
import video.pose.app.ui.album.player.drawingsState
import video.pose.app.ui.album.player.eraserLabel
import video.pose.app.ui.album.player.gridLabel
import video.pose.app.ui.album.player.toolsGroupTitle
import video.pose.app.ui.album.player.toolsSheetSections
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * The eight phone draw cells in a fixed order; only PEN, LINE, ARROW and TEXT pass
 * phoneDrawEnabled, so the other four appear greyed out wherever this list is rendered.
 */
internal val PHONE_DRAW = listOf(
    PhoneDrawCell.PEN, PhoneDrawCell.LINE, PhoneDrawCell.ARROW, PhoneDrawCell.CIRCLE,
    PhoneDrawCell.ANGLE, PhoneDrawCell.LEVEL, PhoneDrawCell.TEXT, PhoneDrawCell.TIMER,
)

/**
 * The when covers every cell with no else, so a new PhoneDrawCell value will not compile until it
 * is placed in one of the two branches here.
 */
internal fun phoneDrawEnabled(cell: PhoneDrawCell): Boolean = when (cell) {
    PhoneDrawCell.PEN, PhoneDrawCell.LINE, PhoneDrawCell.ARROW, PhoneDrawCell.TEXT -> true
    PhoneDrawCell.CIRCLE, PhoneDrawCell.ANGLE, PhoneDrawCell.LEVEL, PhoneDrawCell.TIMER -> false
}

/**
 * Returns null for exactly the cells that phoneDrawEnabled rejects, so a tap that reaches
 * DrawRow's click handler on such a cell emits nothing; TEXT yields a separate Text pick because
 * it has no MarkKind.
 */
internal fun pickDrawCell(cell: PhoneDrawCell): PhoneDrawPick? = when (cell) {
    PhoneDrawCell.PEN -> PhoneDrawPick.Tool(MarkKind.PEN)
    PhoneDrawCell.LINE -> PhoneDrawPick.Tool(MarkKind.LINE)
    PhoneDrawCell.ARROW -> PhoneDrawPick.Tool(MarkKind.ARROW)
    PhoneDrawCell.TEXT -> PhoneDrawPick.Text
    PhoneDrawCell.CIRCLE, PhoneDrawCell.ANGLE, PhoneDrawCell.LEVEL, PhoneDrawCell.TIMER -> null
}

/**
 * A cell is lit only when activeKind equals its own MarkKind, so a null kind lights nothing, and
 * TEXT, CIRCLE, ANGLE, LEVEL and TIMER are never lit.
 */
internal fun drawCellLit(cell: PhoneDrawCell, kind: MarkKind?): Boolean = when (cell) {
    PhoneDrawCell.PEN -> kind == MarkKind.PEN
    PhoneDrawCell.LINE -> kind == MarkKind.LINE
    PhoneDrawCell.ARROW -> kind == MarkKind.ARROW
    PhoneDrawCell.CIRCLE, PhoneDrawCell.ANGLE, PhoneDrawCell.LEVEL,
    PhoneDrawCell.TEXT, PhoneDrawCell.TIMER -> false
}

/**
 * All three route flags take the same value, for example mobile = false gives
 * FrameSheetRoute(false, false, false).
 */
internal fun frameSheetRoute(mobile: Boolean): FrameSheetRoute =
    FrameSheetRoute(mobile, mobile, mobile)

/**
 * Always returns five states in the order CROP, ROTATE, FLIP, TRIM, ZOOM, and enabled = false
 * disables all of them. Zoom depends on nothing else, Flip also needs canFlip, which defaults to
 * false. Example: canFrame = true, canTrim = false, enabled = true, canFlip = false leaves CROP,
 * ROTATE and ZOOM usable and disables FLIP and TRIM. Only FLIP (flipped) and ZOOM (zoomOpen) can
 * appear pressed.
 */
internal fun phoneFrameStates(
    canFrame: Boolean,
    canTrim: Boolean,
    enabled: Boolean,
    flipped: Boolean,
    zoomOpen: Boolean,
    canFlip: Boolean = false,
): List<PhoneFrameState> = listOf(
    PhoneFrameState(PhoneFrameTool.CROP, pressed = false, disabled = !canFrame || !enabled),
    PhoneFrameState(PhoneFrameTool.ROTATE, pressed = false, disabled = !canFrame || !enabled),
    PhoneFrameState(PhoneFrameTool.FLIP, pressed = flipped, disabled = !canFlip || !canFrame || !enabled),
    PhoneFrameState(PhoneFrameTool.TRIM, pressed = false, disabled = !canTrim || !enabled),
    PhoneFrameState(PhoneFrameTool.ZOOM, pressed = zoomOpen, disabled = !enabled),
)

/**
 * Compact layouts always get TRIM; TOOLS is chosen only when the layout is not compact and tools
 * is true.
 */
internal fun transportToolSlot(compact: Boolean, tools: Boolean): TransportToolSlot =
    if (!compact && tools) TransportToolSlot.TOOLS else TransportToolSlot.TRIM

/**
 * Admits frame tools only when every condition holds: not writable, archived, paired or audio each
 * denies on its own.
 */
internal fun phoneToolsFrameAdmission(
    writable: Boolean,
    archived: Boolean,
    paired: Boolean,
    audio: Boolean,
): Boolean = writable && !archived && !paired && !audio

// Annotation additionally needs source time and no voice-over.
internal fun phoneToolsAdmission(
    writable: Boolean,
    archived: Boolean,
    sourceTime: Boolean,
    paired: Boolean,
    voiceover: Boolean,
    audio: Boolean,
): PhoneToolsAdmission {
    // Frame admission is a prerequisite for annotation, e.g. writable, not archived, sourceTime
    // true but voiceover true gives PhoneToolsAdmission(true, false).
    val frame = phoneToolsFrameAdmission(writable, archived, paired, audio)
    return PhoneToolsAdmission(frame, frame && sourceTime && !voiceover)
}

// Advances the frame by one quarter turn, wrapping after four.
internal fun rotatedFrame(frame: ClipFrame?): ClipFrame? =
    (frame ?: ClipFrame(0, null)).copy(rotation = ((frame?.rotation ?: 0) + 1) % 4).canonical()

// Applies a frame tool; everything but Zoom needs frame admission.
internal fun runPhoneFrameAction(
    action: PhoneFrameTool,
    writable: Boolean,
    archived: Boolean,
    paired: Boolean,
    audio: Boolean,
    current: ClipFrame?,
    sink: PhoneFrameSink,
) {
    // Admission is computed once up front; every branch except ZOOM checks it before acting.
    val ok = phoneToolsFrameAdmission(writable, archived, paired, audio)
    when (action) {
        // Crop and Trim open the same editor and differ only in the focus they pass.
        PhoneFrameTool.CROP -> if (ok) sink.openEditor(TrimFocus.CROP)
        PhoneFrameTool.TRIM -> if (ok) sink.openEditor(TrimFocus.TRIM)
        PhoneFrameTool.ROTATE -> if (ok) {
            // With tool screens the rotation is handed to a dedicated screen; otherwise it is
            // written at once, e.g. a null frame becomes ClipFrame(0, null) with rotation 1, and
            // rotation 3 wraps to 0.
            if (sink.toolScreens) sink.openFrameScreen(FrameToolScreen.ROTATE)
            else sink.writeFrame(rotatedFrame(current))
        }
        // Flip only opens its screen; it never writes the frame directly.
        PhoneFrameTool.FLIP -> if (ok && sink.toolScreens) {
            sink.openFrameScreen(FrameToolScreen.FLIP)
        }
        // Zoom skips the admission check, matching phoneFrameStates where ZOOM depends only on
        // enabled.
        PhoneFrameTool.ZOOM -> sink.openZoom()
    }
}

/**
 * Pairs each draw cell with its icon and a label from t, which takes the English and the Chinese
 * text; the exhaustive when makes every cell have a look.
 */
private fun drawLook(cell: PhoneDrawCell): Pair<ImageVector, String> = when (cell) {
    PhoneDrawCell.PEN -> Icons.Rounded.Draw to t("Pen", "画笔")
    PhoneDrawCell.LINE -> LineIcon to t("Line", "直线")
    PhoneDrawCell.ARROW -> Icons.Rounded.NorthEast to t("Arrow", "箭头")
    PhoneDrawCell.TEXT -> Icons.Rounded.TextFields to t("Text", "文字")
    PhoneDrawCell.CIRCLE -> Icons.Rounded.RadioButtonUnchecked to t("Circle", "圆形")
    PhoneDrawCell.ANGLE -> Icons.Rounded.Architecture to t("Angle", "角度")
    PhoneDrawCell.LEVEL -> Icons.Rounded.Straighten to t("Level", "水平")
    PhoneDrawCell.TIMER -> Icons.Rounded.Timer to t("Timer", "计时")
}

/**
 * Same pairing for the frame tools, used by FrameRow for each state's tool.
 */
private fun frameLook(tool: PhoneFrameTool): Pair<ImageVector, String> = when (tool) {
    PhoneFrameTool.CROP -> Icons.Rounded.Crop to t("Crop", "裁剪画面")
    PhoneFrameTool.TRIM -> Icons.Rounded.ContentCut to t("Trim", "剪辑")
    PhoneFrameTool.ROTATE -> Icons.Rounded.Rotate90DegreesCw to t("Rotate", "旋转")
    PhoneFrameTool.FLIP -> Icons.Rounded.Flip to t("Flip", "翻转")
    PhoneFrameTool.ZOOM -> Icons.Rounded.ZoomIn to t("Zoom", "缩放")
}

/**
 * Stateless sheet: the caller owns every flag and receives every tap through a callback. The
 * optional onGrid, onEraser and onColour default to null, which leaves their cells shown but
 * inert, and canFlip defaults to false, which keeps Flip disabled.
 */
@Composable
internal fun PhoneToolsSheet(
    canDraw: Boolean,
    canFrame: Boolean,
    canTrim: Boolean,
    enabled: Boolean,
    flipped: Boolean,
    zoomOpen: Boolean,
    hidden: Boolean,
    canUndo: Boolean,
    activeKind: MarkKind?,
    onDraw: (PhoneDrawPick) -> Unit,
    onFrame: (PhoneFrameTool) -> Unit,
    onUndo: () -> Unit,
    onClear: () -> Unit,
    onHide: () -> Unit,
    onClose: () -> Unit,
    canFlip: Boolean = false,
    grid: Boolean = false,
    onGrid: (() -> Unit)? = null,
    erasing: Boolean = false,
    onEraser: (() -> Unit)? = null,
    colour: Int? = null,
    onColour: ((Int) -> Unit)? = null,
) {
    // Surface rounded only at the top.
    Surface(
        Modifier.fillMaxWidth().heightIn(max = 640.dp),
        shape = RoundedCornerShape(topStart = Pose.sheetRadius, topEnd = Pose.sheetRadius),
        color = Pose.surface,
    ) {
        // The header sits outside the scrolling column, so the close button stays visible while
        // the rows scroll under the 640 dp cap.
        Column(Modifier.fillMaxWidth()) {
            SheetHeader(onClose)
            // The rows scroll within the capped sheet height.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 12.dp),
            ) {
                // Dividers only between groups.
                val sections = toolsSheetSections(canDraw)
                // A divider is drawn before every section except the first.
                sections.forEachIndexed { i, section ->
                    if (i > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = Pose.divider)
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        SectionLabel(toolsGroupTitle(section.group))
                        section.rows.forEach { row -> when (row) {
                            is ToolsRow.DrawTools -> DrawRow(row.cells, enabled, activeKind, onDraw)
                            ToolsRow.Colours -> ColourRow(enabled, colour, onColour)
                            ToolsRow.UndoEraser -> Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Undo depends only on canUndo, not on enabled, so it stays usable
                                // while the other tools are disabled.
                                ActionCell(
                                    Icons.AutoMirrored.Rounded.Undo, t("Undo", "撤销"),
                                    Modifier.weight(1f), canUndo, onClick = onUndo,
                                )
                                // The eraser needs both the sheet enabled and a callback, and it
                                // is lit while erasing is true.
                                ActionCell(
                                    Icons.Rounded.AutoFixNormal, eraserLabel(), Modifier.weight(1f),
                                    enabled && onEraser != null, lit = erasing,
                                    onClick = { onEraser?.invoke() },
                                )
                            }
                            // The drawings toggle is always enabled and reports its state through
                            // drawingsState, whose argument is true while drawings are shown.
                            ToolsRow.ViewToggles -> Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Lit while drawings are shown.
                                ActionCell(
                                    if (hidden) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                                    drawingsLabel(), Modifier.weight(1f), true,
                                    lit = !hidden, state = drawingsState(!hidden), onHide,
                                )
                                // Grid toggle; inert without onGrid.
                                ActionCell(
                                    Icons.Rounded.Tag, gridLabel(), Modifier.weight(1f),
                                    onGrid != null, lit = grid,
                                    state = if (grid) t("On", "开") else t("Off", "关"),
                                    onClick = { onGrid?.invoke() },
                                )
                            }
                            is ToolsRow.FrameTools -> {
                                // The frame states are rebuilt from the current flags on each
                                // composition, so no state is kept between them.
                                FrameRow(phoneFrameStates(canFrame, canTrim, enabled, flipped, zoomOpen, canFlip), onFrame)
                                // Without draw tools, Undo sits below the frame tools.
                                if (!canDraw && canUndo) {
                                    // A single weighted cell in this row takes the full width.
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // Passing enabled = true is sufficient because the row is
                                        // composed only when canUndo is true.
                                        ActionCell(
                                            Icons.AutoMirrored.Rounded.Undo,
                                            t("Undo", "撤销"),
                                            Modifier.weight(1f),
                                            enabled = true,
                                            onClick = onUndo,
                                        )
                                    }
                                }
                            }
                        } }
                    }
                }
            }
        }
    }
}

// Drag handle, title and close button.
@Composable
private fun SheetHeader(onClose: () -> Unit) {
    // A column of the drag handle over the title row, padded 16 dp at the sides.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
            // A 36 by 4 dp pill with 2 dp corners serves as the visual drag handle.
            Box(Modifier.size(36.dp, 4.dp).clip(RoundedCornerShape(2.dp)).background(Pose.textDisabled))
        }
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(t("Tools", "工具"), color = Pose.textPrimary, style = MaterialTheme.typography.titleLarge)
            // The weighted spacer pushes the close button to the far end of the row.
            Spacer(Modifier.weight(1f))
            // A 48 dp circular touch target; its semantics carry the spoken name because the icon
            // inside has no description.
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(Pose.sunken)
                    .clickable(role = Role.Button, onClick = onClose)
                    .semantics { contentDescription = t("Close", "关闭") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Close, null, Modifier.size(22.dp), tint = Pose.textPrimary)
            }
        }
    }
}

/**
 * Lays out one weighted ToolCell per draw cell in a single row.
 */
@Composable
private fun DrawRow(
    cells: List<PhoneDrawCell>,
    enabled: Boolean,
    activeKind: MarkKind?,
    onDraw: (PhoneDrawPick) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With more than four cells, repeat(4 - cells.size) gets a negative count and runs zero
        // times, so no padding is added and the cells share the width.
        cells.forEach { cell ->
            val (icon, label) = drawLook(cell)
            // A disabled cell's clickable ignores taps, and pickDrawCell returning null guards the
            // remaining cells that have no pick.
            ToolCell(
                icon, label, Modifier.weight(1f),
                enabled = phoneDrawEnabled(cell) && enabled,
                lit = drawCellLit(cell, activeKind),
                outlined = false,
                onClick = { pickDrawCell(cell)?.let(onDraw) },
            )
        }
        // Short rows are padded to four cells so cell widths stay equal.
        repeat(4 - cells.size) { Spacer(Modifier.weight(1f)) }
    }
}

/**
 * Draws one swatch per MarkDrawing.COLOURS entry; colour is an index into that list, and a null
 * colour selects no swatch.
 */
@Composable
private fun ColourRow(enabled: Boolean, colour: Int?, onColour: ((Int) -> Unit)?) {
    // Swatches react only when the sheet is enabled and a colour callback exists.
    val wired = enabled && onColour != null
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Swatches are spread with SpaceBetween, so the gaps grow or shrink with the number of
        // colours.
        MarkDrawing.COLOURS.indices.forEach { i ->
            val on = wired && colour == i
            // Each swatch is a 48 dp touch target with the radio-button role, so it is announced
            // as one choice among several.
            Box(
                Modifier.size(48.dp).clip(CircleShape)
                    .clickable(enabled = wired, role = Role.RadioButton) { onColour?.invoke(i) }
                    // Name the colour and its selection.
                    .semantics {
                        contentDescription = colourName(i)
                        // Selection also requires wired, so when the row is inert no swatch is
                        // reported selected, even if colour matches an index.
                        selected = on
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Selection enlarges the swatch and strengthens its ring.
                Box(
                    Modifier.size(if (on) 40.dp else 34.dp).clip(CircleShape)
                        .background(Color(MarkDrawing.COLOURS[i]))
                        .border(if (on) 2.dp else 1.5.dp, if (on) Pose.textPrimary else if (wired) Pose.outline else Pose.divider, CircleShape),
                )
            }
        }
    }
}

/**
 * Renders one outlined cell per frame state; unlike DrawRow no padding cells are added.
 */
@Composable
private fun FrameRow(states: List<PhoneFrameState>, onFrame: (PhoneFrameTool) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        states.forEach { s ->
            val (icon, label) = frameLook(s.tool)
            // The cell's enabled and lit flags come straight from the state's disabled and pressed
            // values.
            ToolCell(
                icon, label, Modifier.weight(1f),
                enabled = !s.disabled, lit = s.pressed, outlined = true,
            ) { onFrame(s.tool) }
        }
    }
}

// Spoken names for the swatch colours.
private fun colourName(index: Int): String = when (index) {
    // Indices 0 to 4 have their own names; any other index, negative or 5 and above, falls to the
    // else branch and is read as Black.
    0 -> t("Gold", "金色")
    1 -> t("Red", "红色")
    2 -> t("Green", "绿色")
    3 -> t("Blue", "蓝色")
    4 -> t("White", "白色")
    else -> t("Black", "黑色")
}

// Group caption above its cells.
@Composable
private fun SectionLabel(text: String) {
    // A secondary-coloured caption with 4 dp above and 8 dp below, separating the group title from
    // its cells.
    Text(
        text, Modifier.padding(top = 4.dp, bottom = 8.dp),
        color = Pose.textSecondary, style = MaterialTheme.typography.labelMedium,
    )
}

// Icon-over-label tool cell; outlined cells draw a ring, the others a filled tile.
@Composable
private fun RowScope.ToolCell(
    icon: ImageVector,
    label: String,
    modifier: Modifier,
    enabled: Boolean,
    lit: Boolean,
    outlined: Boolean,
    onClick: () -> Unit,
) {
    // One rounded shape is shared by the clip and both border variants so their corners line up.
    val shape = RoundedCornerShape(14.dp)
    // Clipping comes before any background or border so tile fills and ripples stay inside the
    // rounded corners.
    val base = modifier.heightIn(min = 72.dp).clip(shape)
    // Outlined cells always draw a ring, 2.5 dp in the primary colour when lit and 1.5 dp
    // otherwise, and fill only when lit.
    val surface = if (outlined) {
        base.border(if (lit) 2.5.dp else 1.5.dp, if (lit) Pose.primary else Pose.surfaceBorder, shape)
            .background(if (lit) Pose.selected else Color.Transparent)
    } else {
        // Filled cells always use a background and gain the 2.5 dp primary border only when lit.
        base.background(if (lit) Pose.selected else Pose.sunken)
            .then(if (lit) Modifier.border(2.5.dp, Pose.primary, shape) else Modifier)
    }
    // The clickable and semantics are applied after the visual modifiers and before the inner
    // padding, so the whole tile is the touch target.
    Column(
        surface
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            // Announces the label and whether the cell is lit.
            .semantics {
                contentDescription = label
                selected = lit
            }
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no description of its own; the label is announced through the column's
        // semantics.
        Icon(icon, null, Modifier.size(24.dp), tint = if (!enabled) Pose.textDisabled else Pose.textPrimary)
        Spacer(Modifier.height(4.dp))
        Text(
            label,
            color = when {
                // Disabled is checked first, so a lit but disabled cell still shows its label in
                // the disabled colour.
                !enabled -> Pose.textDisabled
                lit -> Pose.textPrimary
                else -> Pose.textSecondary
            },
            textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

// Wide action cell; lit and state let it act as a toggle with a spoken state.
@Composable
private fun RowScope.ActionCell(
    icon: ImageVector,
    label: String,
    modifier: Modifier,
    enabled: Boolean,
    lit: Boolean = false,
    state: String? = null,
    onClick: () -> Unit,
) {
    // The shape is repeated here for the border so it matches the clip; lit cells swap the sunken
    // fill for the selected fill and add the primary border.
    Row(
        modifier.heightIn(min = 56.dp).clip(RoundedCornerShape(12.dp))
            .background(if (lit) Pose.selected else Pose.sunken)
            .then(if (lit) Modifier.border(2.5.dp, Pose.primary, RoundedCornerShape(12.dp)) else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics {
                // The label is announced once for the whole cell, since the icon below has no
                // description.
                contentDescription = label
                // Only report a state when one is given.
                if (state != null) stateDescription = state
            }
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and label share one enabled check, so both grey out together while lit keeps
        // the selected background.
        Icon(icon, null, Modifier.size(22.dp), tint = if (enabled) Pose.textPrimary else Pose.textDisabled)
        Spacer(Modifier.size(8.dp))
        Text(
            label, color = if (enabled) Pose.textPrimary else Pose.textDisabled,
            textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
