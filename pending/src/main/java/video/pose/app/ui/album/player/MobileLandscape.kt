package video.pose.app.ui.album.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.rounded.Compare
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.PersonAddAlt
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.ui.album.ViewingBar
import video.pose.app.ui.album.ViewingProgressBar
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

internal val LandScrubberMin = 96.dp
internal val LandTopBar = 48.dp
internal val LandBottomBar = 56.dp

/** Width from which the bottom band shows all its controls in one row. */
internal val LandBarFullMin = 760.dp
/** The same threshold while a fill zoom is offered. */
internal val LandBarFullFillMin = 900.dp
/** Below this width the scrubber gets its own row above the transport row. */
internal val LandBarStackedBelow = 460.dp

/** Which chrome surrounds the player for the given shell and window state. */
internal fun landChrome(phoneShell: Boolean, landscape: Boolean, maximized: Boolean, editor: Boolean): LandChrome =
    when {
        phoneShell && landscape -> if (editor) LandChrome.EDITOR else LandChrome.BARS
        maximized -> LandChrome.LEGACY_FULL
        else -> LandChrome.PAGE
    }

internal fun landLockReleased(maximized: Boolean, restorePending: Boolean, chrome: LandChrome): Boolean =
    !maximized && !restorePending && chrome != LandChrome.EDITOR

/** The maximized state and pending restore after entering, staying in or leaving the editor. */
internal fun landEditorStep(
    phoneLand: Boolean, editor: Boolean, wasEditor: Boolean,
    maximized: Boolean, restore: Boolean, plainMaximized: Boolean,
): LandEditorStep = when {
    // Entering the editor on a turned phone drops out of maximized and records a pending restore
    // if the player was maximized before or right now. Elsewhere the maximized state is kept and
    // nothing is pending.
    editor && !wasEditor ->
        if (phoneLand) LandEditorStep(false, plainMaximized || maximized)
        else LandEditorStep(maximized, false)
    editor -> when {
        !phoneLand -> LandEditorStep(maximized, false)
        // Staying in the editor on a turned phone keeps the player out of maximized. A maximize
        // request there becomes a pending restore instead.
        maximized -> LandEditorStep(false, true)
        else -> LandEditorStep(false, restore)
    }
    // Leaving the editor maximizes again only when a restore is pending and the phone is still
    // turned. The pending restore is always cleared.
    wasEditor -> LandEditorStep(maximized || (restore && phoneLand), false)
    else -> LandEditorStep(maximized, false)
}

/** With the bars shown, tools and panel cannot both stay open: the side opened earlier closes. */
internal fun landSideToClose(
    bars: Boolean, toolsOpen: Boolean, panelOpen: Boolean,
    toolsWasOpen: Boolean, panelWasOpen: Boolean,
): LandSide? =
    if (bars && toolsOpen && panelOpen) {
        // The side that was not open on the previous run is the newer one, so the other side
        // closes. If both were already open, for example when the bars have just appeared, the
        // panel closes. If both opened together, tools close.
        when {
            !panelWasOpen -> LandSide.TOOLS
            !toolsWasOpen -> LandSide.PANEL
            else -> LandSide.PANEL
        }
    } else null

/**
 * Keeps the chrome, side flags and editor restore state in sheets in step with the shell and
 * window, and closes sides this chrome does not allow.
 */
@Composable
internal fun LandscapeRule(
    sheets: MobileSheets, phoneShell: Boolean, maximized: Boolean, editor: Boolean,
    toolsOpen: Boolean, panelOpen: Boolean,
    setMaximized: (Boolean) -> Unit,
    closeTools: () -> Unit,
    closePanel: () -> Unit,
    releaseLock: () -> Unit,
) {
    // A phone shell counts as turned when the window is short and at least as wide as it is high.
    val cfg = LocalConfiguration.current
    // For example, 800x400dp counts as turned, 400x800dp does not, and no window 500dp or taller
    // counts.
    val phoneLand = phoneShell && cfg.screenHeightDp < 500 && cfg.screenWidthDp >= cfg.screenHeightDp
    val chrome = landChrome(phoneShell, phoneLand, maximized, editor)
    if (sheets.chrome != chrome) sheets.chrome = chrome
    if (sheets.landPanelOpenForBack != panelOpen) sheets.landPanelOpenForBack = panelOpen
    val side = chrome == LandChrome.BARS && (toolsOpen || panelOpen)
    // The editor panel counts as a side only while the player is not maximized.
    val editorSide = chrome == LandChrome.EDITOR && panelOpen && !maximized
    if (sheets.editorPanelSide != editorSide) sheets.editorPanelSide = editorSide
    if (sheets.landSide != side) sheets.landSide = side
    // Runs after every successful composition.
    SideEffect {
        // Remembers the maximized state outside the editor, which landEditorStep reads on entering
        // the editor.
        if (!editor) sheets.plainMaximized = maximized
        // Overflow and comment strip exist only in the bars, so their flags are cleared under any
        // other chrome.
        if (chrome != LandChrome.BARS) {
            sheets.landOverflow = false
            sheets.landStripShown = false
        }
    }
    // The key uses only whether the chrome is the editor, so switching between other chromes does
    // not rerun it.
    LaunchedEffect(maximized, sheets.restoreFull, chrome == LandChrome.EDITOR) {
        if (landLockReleased(maximized, sheets.restoreFull, chrome)) releaseLock()
    }
    // Entering or leaving the editor updates the maximized state and the pending restore.
    LaunchedEffect(phoneLand, editor, maximized) {
        // Reads wasEditor before it is overwritten below, so that entering and leaving the editor
        // can be told apart.
        val step = landEditorStep(
            phoneLand, editor, sheets.wasEditor, maximized, sheets.restoreFull, sheets.plainMaximized
        )
        sheets.wasEditor = editor
        sheets.restoreFull = step.restore
        // Called only on a change, so this effect is not restarted by its own unchanged value.
        if (step.maximized != maximized) setMaximized(step.maximized)
    }
    // Tools close where this chrome does not allow them.
    LaunchedEffect(chrome, toolsOpen) {
        if (toolsOpen && !landToolsAllowed(chrome)) closeTools()
    }
    // With the bars shown, only one of tools and panel stays open.
    LaunchedEffect(chrome == LandChrome.BARS, toolsOpen, panelOpen) {
        when (landSideToClose(
            chrome == LandChrome.BARS, toolsOpen, panelOpen, sheets.toolsWasOpen, sheets.panelWasOpen
        )) {
            LandSide.TOOLS -> closeTools()
            LandSide.PANEL -> closePanel()
            null -> {}
        }
        // Recorded after the decision, so the next run compares against this run's open states.
        sheets.toolsWasOpen = toolsOpen; sheets.panelWasOpen = panelOpen
    }
}

/** Width of the editor panel. */
internal val EDITOR_PANEL_WIDTH = 336.dp

/** Panel width for a window of the given width: at most 336dp while leaving 320dp, never below 240dp. */
internal fun landPanelWidthDp(widthDp: Float): Float =
    minOf(336f, widthDp - 320f).coerceAtLeast(240f)

/** Layout of the bottom band for the given width in dp. */
internal fun landBarMode(widthDp: Float, fillOffered: Boolean = false): LandBarMode =
    when { widthDp >= (if (fillOffered) LandBarFullFillMin else LandBarFullMin).value -> LandBarMode.FULL
           // For example, at 800dp the band is FULL, but OVERFLOW while fill is offered. At 400dp
           // it is STACKED.
           widthDp >= LandBarStackedBelow.value -> LandBarMode.OVERFLOW
           else -> LandBarMode.STACKED }

/** Whether the comment strip gets its own row among the landscape bars. */
internal fun landCommentStripShown(barsVisible: Boolean, commentCount: Int, overflowOpen: Boolean): Boolean =
    barsVisible && commentCount > 0 && !overflowOpen

/**
 * The landscape top and bottom bars drawn over the video. When [visible] is false
 * nothing is drawn and the measured band state is cleared.
 */
@Composable
internal fun BoxScope.MobileLandscapeBars(
    ui: MobilePlayerUi, sheets: MobileSheets, visible: Boolean,
    title: String, onBack: () -> Unit,
    bar: ViewingBar?, onCompare: (() -> Unit)?,
    endInset: Dp,
    commentCount: Int,
    commentStrip: (@Composable () -> Unit)?,
    strip: (@Composable () -> Unit)? = null,
    anglePill: (@Composable () -> Unit)? = null,
) {
    // The effect runs each time the bars turn hidden. It clears the published height and the
    // overflow and strip flags, and nothing is drawn.
    if (!visible) {
        LaunchedEffect(Unit) {
            sheets.fullControlsPx = 0
            sheets.landOverflow = false
            sheets.landStripShown = false
        }
        return
    }
    Box(Modifier.align(Alignment.TopStart).fillMaxWidth().padding(end = endInset)) {
        Row(
            Modifier.fillMaxWidth().height(LandTopBar)
                .background(Pose.videoChip)
                .border(1.5.dp, Pose.videoChipEdge),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BarButton(
                Icons.AutoMirrored.Rounded.ArrowBack,
                fullScreenBackLabel(false, ui.voiceover != null, ui.recording),
                onClick = onBack,
            )
            Text(
                title, color = Pose.onVideo,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            anglePill?.invoke()
            if (onCompare != null) {
                BarButton(
                    Icons.Rounded.Compare, t("Compare", "对比"),
                    onClick = onCompare,
                )
            }
            BarButton(
                Icons.Rounded.MoreHoriz, t("More", "更多"), onClick = { sheets.more = true },
            )
            when {
                ui.expanded -> BarButton(
                    Icons.Rounded.FullscreenExit, t("Exit full screen", "退出全屏"),
                    onClick = ui.onCollapse,
                )
                ui.canExpand -> BarButton(
                    Icons.Rounded.Fullscreen, t("Full screen", "全屏"),
                    onClick = ui.onExpand,
                )
            }
        }
        // The optional strip sits just below the top bar.
        if (strip != null) {
            // Sits 4dp below the top bar at 60% of the width.
            Box(
                Modifier.align(Alignment.TopCenter)
                    .padding(top = LandTopBar + 4.dp)
                    .fillMaxWidth(0.6f),
            ) { strip() }
        }
    }
    BoxWithConstraints(
        Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(end = endInset),
    ) {
        // Fill counts as offered only with a positive fill target and zoom enabled, which raises
        // the FULL threshold to 900dp.
        val mode = landBarMode(maxWidth.value, ui.fillTarget > 0f && ui.zoomEnabled)
        // In FULL the zoom and playback controls sit inline, so an open overflow is closed.
        LaunchedEffect(mode) {
            if (mode == LandBarMode.FULL) sheets.landOverflow = false
        }
        Column(
            Modifier.fillMaxWidth()
                .background(Pose.videoChip)
                .border(1.5.dp, Pose.videoChipEdge)
                // Publishes the band's measured height.
                .onSizeChanged { sheets.fullControlsPx = it.height },
        ) {
            // Bars visibility is passed as true because this code runs only while visible.
            val stripShown = commentStrip != null &&
                landCommentStripShown(true, commentCount, sheets.landOverflow)
            // Published after composition, so the flag matches what was actually drawn.
            SideEffect { sheets.landStripShown = stripShown }
            Box(Modifier.fillMaxWidth()) {
                // Step-hold readout, when a hold is in progress.
                val hold = holdReadout(sheets.holdDirection, sheets.holdFrames)
                if (hold != null) {
                    Text(
                        hold, color = Pose.onVideo,
                        modifier = Modifier.align(Alignment.TopCenter)
                            .background(Pose.videoChip, RoundedCornerShape(14.dp))
                            .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 3.dp)
                            .semantics { contentDescription = hold },
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // The opened overflow shows zoom and playback controls outside the full mode.
                if (sheets.landOverflow && mode != LandBarMode.FULL) {
                    Row(
                        Modifier.align(Alignment.CenterEnd).padding(end = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (ui.caps.zoom) ZoomPillFill(ui, sheets)
                        PlaybackChip(ui.speed, ui.sound, ui.slowHold) {
                            // Opening the playback sheet closes the overflow that held the chip.
                            sheets.landOverflow = false
                            sheets.playback = true
                        }
                    }
                } else if (stripShown) Box(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                ) { commentStrip?.invoke() }
            }
            // In the stacked mode the scrubber gets its own row.
            if (mode == LandBarMode.STACKED && bar != null) Box(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            ) {
                Scrubber(bar)
            }
            Row(
                Modifier.fillMaxWidth().height(LandBottomBar)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Tools are hidden while recording. The spacer keeps step and play in the same
                // place either way.
                if (ui.caps.tools && !ui.recording) {
                    BarButton(
                        Icons.Outlined.Edit, t("Tools", "工具"),
                        enabled = ui.enabled,
                        onClick = {
                            val onTools = ui.onTools
                            if (onTools != null) onTools() else sheets.tools = true
                        },
                    )
                } else Spacer(Modifier.size(GloveTarget))
                StepSlot(-1, ui, sheets, GloveTarget, true)
                PlaySlot(ui, GloveTarget)
                StepSlot(1, ui, sheets, GloveTarget, true)
                // With fill = false the scrubber takes only the width it needs, but never less
                // than LandScrubberMin.
                if (mode != LandBarMode.STACKED && bar != null) Box(
                    Modifier.weight(1f, fill = false).widthIn(min = LandScrubberMin).padding(horizontal = 6.dp),
                ) {
                    Scrubber(bar)
                } else {
                    // Without an inline scrubber, this spacer pushes the remaining controls to the
                    // end of the row.
                    Spacer(Modifier.weight(1f))
                }
                if (mode == LandBarMode.FULL) {
                    if (ui.caps.zoom) ZoomPillFill(ui, sheets)
                    PlaybackChip(ui.speed, ui.sound, ui.slowHold) { sheets.playback = true }
                } else BarButton(
                    // Toggles the overflow with the zoom and playback controls.
                    Icons.Rounded.Tune,
                    t("Zoom and speed", "缩放与速度"),
                    onClick = { sheets.landOverflow = !sheets.landOverflow },
                )
                // Slot five shows, in order of precedence: Stop while recording, then Join, then
                // nothing, and otherwise Comment.
                if (ui.recording) BarButton(
                    Icons.Rounded.Stop, t("Stop", "停止"),
                    enabled = true, tint = Pose.recordDot, onClick = ui.onStop,
                ) else if (ui.caps.slot5 == MobileCaps.Slot5.JOIN) BarButton(
                    Icons.Rounded.PersonAddAlt, t("Join", "加入"),
                    enabled = true, onClick = ui.onJoin,
                ) else if (ui.caps.slot5 == MobileCaps.Slot5.NONE) {
                    // Keeps the slot's place in the row.
                    Spacer(Modifier.size(GloveTarget))
                } else {
                    BarButton(
                        Icons.Outlined.AddComment, t("Comment", "评论"),
                        onClick = ui.onComment, enabled = ui.enabled && ui.caps.canComment,
                    )
                }
            }
        }
    }
}

/** The viewing progress bar at glove height, drawn from a copy of [bar] with its last field cleared. */
@Composable
private fun Scrubber(bar: ViewingBar) {
    val plain = ViewingBar(
        bar.positionMs, bar.window, bar.origin, bar.playing, bar.ticks,
        bar.onSeek, bar.onScrubStart, bar.onScrubEnd, null,
    )
    ViewingProgressBar(
        plain,
        Modifier.fillMaxWidth().height(GloveTarget),
    )
}

@Composable
internal fun BarButton(
    icon: ImageVector, label: String,
    enabled: Boolean = true, tint: Color? = null, onClick: () -> Unit,
) = Box(
    Modifier.size(GloveTarget)
        .clip(CircleShape)
        .clickable(enabled = enabled, role = Role.Button, onClickLabel = label, onClick = onClick)
        .semantics { contentDescription = label },
    contentAlignment = Alignment.Center,
) {
    // The icon has no description of its own, because the surrounding Box already carries the
    // label. An explicit tint overrides the enabled and disabled colours.
    Icon(
        icon, null, Modifier.size(26.dp),
        tint = tint ?: if (enabled) Pose.onVideo else Pose.textDisabled,
    )
}
