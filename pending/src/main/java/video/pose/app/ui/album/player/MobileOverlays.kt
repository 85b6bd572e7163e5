package video.pose.app.ui.album.player

import android.app.Activity
import android.content.res.Configuration
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.abs
import video.pose.app.media.playback.PlayerSound
import video.pose.app.ui.album.ViewingBar
import video.pose.app.ui.album.ViewingProgressBar
import video.pose.app.ui.album.captionPillInset
import video.pose.app.ui.calls.presentSafeOverlay
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

// ---------------------------------------------------------------------------
//  Overlays — top row, playback chip, round buttons, caption slot.
// ---------------------------------------------------------------------------

private val FullScreenBarClearance = 8.dp + GloveTarget + 8.dp      // below the full-screen bar

@Composable
internal fun BoxScope.MobilePictureOverlays(
    ui: MobilePlayerUi, sheets: MobileSheets,
    chrome: Boolean, bottom: Dp, bars: Boolean = false,
) {
    // With the editor panel at the side, the overlays follow the picture
    // area left of the panel instead of the whole window.
    if (sheets.editorPanelSide) {
        Box(
            Modifier.matchParentSize().padding(end = EDITOR_PANEL_WIDTH),
            contentAlignment = Alignment.TopStart,
        ) { MobilePictureOverlaysBody(ui, sheets, chrome, bottom, bars) }
    } else { MobilePictureOverlaysBody(ui, sheets, chrome, bottom, bars) }
}

@Composable
private fun BoxScope.MobilePictureOverlaysBody(
    ui: MobilePlayerUi, sheets: MobileSheets,
    chrome: Boolean, bottom: Dp, bars: Boolean,
) {
    DemoCopyStage(ui.demoCopy, sheets, bottom, bars, ui.expanded, chrome)
    if (bars) return     // with bars, only the demo copy stage is drawn here
    if (chrome) {
        // Chip and angle pill share one top-end row; the pill is shown only
        // when the whole row fits the available width.
        BoxWithConstraints(Modifier.matchParentSize()) {
            // Clears the editing and playback flags when this row leaves composition, so a sheet
            // opened from the chip does not stay open after the chrome hides or bars take over.
            DisposableEffect(Unit) { onDispose { sheets.editing = false; sheets.playback = false } }
            val m = rememberTopRowMetrics(playbackChipText(ui.speed), ui.angles.size)
            // The floor keeps room at the start edge for the caption, or for the full-screen bar
            // when expanded.
            val floor = if (ui.expanded) pillExpandedStartMin else pillCaptionMin
            // In full screen the row starts below the bar clearance.
            val topPad = if (ui.expanded) FullScreenBarClearance else 8.dp
            val expandedBarMin = if (ui.expanded) pillExpandedBarMin else 0.dp
            // The smallest width the whole row needs. With an 80dp chip and a 96dp pill, outside
            // full screen: 80 + 8 + 96 + 8 = 192dp.
            val rowMin = m.chip + 8.dp + m.pillMin + 8.dp + expandedBarMin
            val hasRoom = rowMin <= maxWidth
            // The pill needs both the UI's own condition and the room; the chip is always drawn.
            val angle = anglePillShown(ui) && hasRoom
            val compactPad = if (angle) m.pillMin + 8.dp else 0.dp
            // The row may take the width minus the end padding and the floor, but never less than
            // the chip plus the pill's minimum. For example, with a 300dp width, a 100dp floor, an
            // 80dp chip and a 96dp pill: max(192dp, 184dp) = 192dp.
            val rowWidth = maxOf(maxWidth - 8.dp - floor, m.chip + compactPad)
            Row(
                Modifier.align(Alignment.TopEnd).padding(top = topPad, end = 8.dp)
                    .widthIn(max = rowWidth.coerceAtLeast(0.dp))
                    .onSizeChanged { sheets.clusterPx = it.width },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // fill = false lets the pill shrink into the leftover width but never below its
                // minimum, leaving the chip its full size.
                if (angle) Box(Modifier.weight(1f, fill = false).widthIn(min = m.pillMin)) { AnglePill(ui, sheets) }
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    PlaybackChip(ui.speed, ui.sound, ui.slowHold,
                        onClick = { sheets.playback = true })
                    if (ui.expanded) RoundOverlayButton(
                        Icons.Rounded.FullscreenExit,
                        t("Exit full screen", "退出全屏"),
                        onClick = ui.onCollapse,
                    )
                }
            }
        }
    }
    if (ui.caps.zoom) {
        // Clears the editing flag when the zoom pill leaves composition, so zoom editing does not
        // outlive its pill.
        DisposableEffect(Unit) { onDispose { sheets.editing = false } }
        ZoomPill(
            ui.zoomLevel, ui.zoomEnabled, ui.onZoom,
            Modifier.align(Alignment.BottomStart).padding(start = 10.dp, bottom = bottom + 10.dp)
                .onSizeChanged { sheets.zoomPillPx = it.width },
        )
    }
    // The collapse button lives in the top row, so this expand button is drawn only outside full
    // screen.
    if (chrome && !ui.expanded && ui.canExpand) RoundOverlayButton(
        Icons.Rounded.Fullscreen, t("Full screen", "全屏"),
        Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = bottom + 10.dp),
        ui.onExpand,
    )
}

// Playback entry: shows the speed and whether sound is on; opens the playback sheet.
@Composable
internal fun PlaybackChip(
    speed: Float, sound: PlayerSound, slowHold: Boolean, onClick: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED.
    val setting by sound.setting.collectAsStateWithLifecycle()
    val muted = PlayerSound.silent(setting, slowHold)
    val label = playbackChipText(speed)
    Box(
        Modifier.glove().clip(RoundedCornerShape(24.dp)).clickable(role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = t("Playback", "播放设置")
                // Speed and sound state are read together here, which is why the icon below
                // carries no description of its own.
                stateDescription = label + " · " +
                    (if (muted) t("Sound off", "声音关") else t("Sound on", "声音开"))
            },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier.height(40.dp).clip(RoundedCornerShape(20.dp))
                .background(Pose.videoChip).border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(20.dp))
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = Pose.onVideo, maxLines = 1, style = MaterialTheme.typography.labelLarge)
            // Decorative only; the sound state is already in the chip's state description.
            Icon(
                if (muted) Icons.AutoMirrored.Rounded.VolumeOff else Icons.AutoMirrored.Rounded.VolumeUp,
                null, Modifier.size(18.dp), tint = Pose.onVideo,
            )
        }
    }
}

@Composable
internal fun RoundOverlayButton(
    icon: ImageVector, description: String, modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Round glass chip at the glove target size.
    Box(
        modifier.size(GloveTarget).clip(CircleShape).background(Pose.videoChip)
            .border(1.5.dp, Pose.videoChipEdge, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(24.dp), tint = Pose.onVideo) }
}

/** Back-button glyph: the exit-full-screen icon in plain full screen, a back
 *  arrow during a voice-over or a recording and outside full screen. */
internal fun fullScreenExitIcon(fullScreen: Boolean, voiceover: Boolean, recording: Boolean) =
    if (fullScreen && !voiceover && !recording) Icons.Rounded.FullscreenExit
    else Icons.AutoMirrored.Rounded.ArrowBack

/** Spoken back-button label: recording, then voice-over, then full screen. */
@Composable
internal fun fullScreenBackLabel(fullScreen: Boolean, voiceover: Boolean, recording: Boolean = false) = when {
    // Recording is checked first, so during a recording the label asks to finish rather than exit,
    // even inside a voice-over.
    recording -> t("Finish voice-over", "完成讲解")
    voiceover -> t("Exit voice-over", "退出讲解")
    fullScreen -> t("Exit full screen", "退出全屏")
    else -> t("Back", "返回")
}

@Composable
internal fun BoxScope.MobileFullScreenControls(
    ui: MobilePlayerUi, sheets: MobileSheets, visible: Boolean, title: String, onBack: () -> Unit,
    bar: ViewingBar?,        // progress bar shown above the transport
    strip: (@Composable () -> Unit)? = null,   // shown below the top row
) {
    // A hidden control bar reports zero height, so nothing keeps reserving space for it.
    if (!visible) { LaunchedEffect(Unit) { sheets.fullControlsPx = 0 }; return }
    // GloveTarget + 16dp is the top row's height: 8dp padding, the button, 8dp padding. This
    // places the strip just below it.
    if (strip != null) Box(
        Modifier.align(Alignment.TopCenter).padding(top = GloveTarget + 16.dp).fillMaxWidth(0.6f),
        contentAlignment = Alignment.TopStart,
    ) { strip() }
    Row(
        Modifier.align(Alignment.TopStart).fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Expanded, the fallback collapses; otherwise it leaves through onBack.
        val onSystemBack = rememberSystemBack(if (ui.expanded) ui.onCollapse else onBack)
        // The icon and the spoken label come from the same three flags, so what is shown and what
        // is read agree.
        RoundOverlayButton(
            fullScreenExitIcon(ui.expanded, ui.voiceover != null, ui.recording), fullScreenBackLabel(ui.expanded, ui.voiceover != null, ui.recording),
            onClick = onSystemBack,
        )
        // weight(1f) takes the leftover width and pushes the More button to the end, even when the
        // title is blank and nothing is drawn.
        Box(Modifier.weight(1f).padding(horizontal = 12.dp), contentAlignment = Alignment.TopStart) {
            if (title.isNotBlank()) Text(
                title,
                color = Pose.onVideo, overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.background(Pose.videoChip, RoundedCornerShape(14.dp))
                    .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(14.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
        RoundOverlayButton(
            Icons.Rounded.MoreHoriz, t("More", "更多"),
            onClick = { sheets.more = true },
        )
    }
    // Bottom controls on glass across the full width; their height is
    // reported to the sheets.
    Column(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth()
            .background(Pose.videoChip)
            .border(1.5.dp, Pose.videoChipEdge)
            .onSizeChanged { sheets.fullControlsPx = it.height }
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (bar != null) {
            ViewingProgressBar(bar, Modifier.fillMaxWidth().padding(top = 8.dp))
        }
        MobileTransport(ui, sheets, progressOnRow = true)
    }
}

@Composable
internal fun MobileSheets.clusterDp() = with(LocalDensity.current) { clusterPx.toDp() }

// Captions end before the top-row cluster, at least 132dp from the edge.
@Composable
internal fun MobileSheets.captionEndDp(): Dp = maxOf(132.dp, clusterDp() + 8.dp)

// Caption inset for the zoom pill, when it has been measured.
@Composable
internal fun MobileSheets.captionPillInsetDp(): Dp {
    val zoomDp = with(LocalDensity.current) { zoomPillPx.toDp() }
    // A width of 0 counts as not measured yet, and then no pill inset is applied.
    return captionPillInset(zoomPillPx > 0, zoomDp)
}

// Where the stacked overlays start: the row top, kept below the landscape
// top bar or at least 72dp down on an expanded phone.
@Composable
internal fun MobileSheets.stackTop(rowTopPx: Float, expandedPhone: Boolean): Dp {
    val rowDp = with(LocalDensity.current) { rowTopPx.toDp() }
    return when {
        // With landscape bars the stack never starts above the bar plus 8dp. For example, with a
        // 20dp row top and a 56dp bar it starts at 64dp.
        landBars -> maxOf(rowDp, landTopBar + 8.dp)
        expandedPhone -> maxOf(rowDp, 72.dp)
        else -> rowDp
    }
}

/** Caption clearance height: two measured lines of the label style plus
 *  12dp, at least 44dp. */
@Composable
internal fun captionMaxHeight(): Dp {
    val meter = rememberTextMeasurer()
    val hint = MaterialTheme.typography.labelMedium
    val density = LocalDensity.current
    val hintHeight = remember(hint, density) {
        // Measuring two lines of one glyph gives the two-line height of the style at this density.
        // It is remembered per style and density, so it is not measured again on recomposition.
        with(density) { meter.measure("⚑\n⚑", hint, maxLines = 2).size.height.toDp() }
    }
    // For example, two lines measuring 32dp give 44dp from the floor, while 40dp gives 52dp.
    return maxOf(44.dp, hintHeight + 12.dp)
}

/** Top of the chips column. On mobile [top] is dropped when maximized or
 *  with landscape bars. */
@Composable
internal fun MobileSheets.chipsTop(
    top: Dp, rowTopPx: Float, mobile: Boolean, maximized: Boolean,
): Dp {
    val absoluteTop = if (mobile && (maximized || landBars)) 0.dp else top
    // Off mobile, the row top is added as is, with no bar clamp and no caption lift.
    if (!mobile) return absoluteTop + with(LocalDensity.current) { rowTopPx.toDp() }
    // A landscape caption without the strip pushes the chips below it.
    val captionLift = if (landCaptionShown && !landStripShown) {
        // The 6dp leaves a gap between the caption and the chips.
        captionMaxHeight() + 6.dp
    } else 0.dp
    return absoluteTop + stackTop(rowTopPx, maximized) + captionLift
}

/** The caption slot — starts at the stack top, ends before the cluster
 *  (12dp with landscape bars), stays in the safe overlay area and keeps
 *  12dp on both sides. */
@Composable
internal fun Modifier.captionSlot(sheets: MobileSheets, rowTopPx: Float, maximized: Boolean): Modifier =
    padding(top = sheets.stackTop(rowTopPx, maximized), end = if (sheets.landBars) 12.dp else sheets.captionEndDp())
        .presentSafeOverlay().padding(horizontal = 12.dp)

// Pushes the picture width to the panel (ignoring changes under 2dp) and
// marks the picture covered while the panel is open over a picture
// narrower than 120dp.
internal fun syncPicture(sheets: MobileSheets, panel: PanelController, pictureDp: Dp?) {
    // A missing picture width becomes -1, which never counts as covered.
    val px = pictureDp?.value ?: -1f
    // Changes under 2dp are ignored. From 200dp, a value of 201.5 leaves the panel unchanged,
    // while 202 replaces it.
    if (abs(px - panel.pictureDp) >= 2f) panel.pictureDp = px
    // The range is half-open, so a picture exactly 120dp wide is not covered.
    val covered = px in 0f..<120f && panel.state.open
    // The value is written only when it changes.
    if (sheets.pictureCovered != covered) sheets.pictureCovered = covered
}

// The measured height of the full-screen bottom controls.
@Composable
internal fun MobileSheets.fullControlsDp() = with(LocalDensity.current) { fullControlsPx.toDp() }

@Composable
internal fun MobileWindowEffects(
    active: Boolean, maximized: Boolean, locked: Boolean,
    activity: Activity?, onMaximized: (Boolean) -> Unit,
) {
    val landscape = LocalConfiguration.current.orientation ==
        Configuration.ORIENTATION_LANDSCAPE
    // On an orientation change while active: landscape maximizes, portrait
    // restores unless locked. The first orientation seen only records.
    var last by rememberSaveable { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(active, landscape) {
        val was = last
        // The orientation is recorded even while inactive, so a rotation made while inactive is
        // not acted on later.
        last = landscape
        // When only the active flag changes, the orientation is the same as before, so nothing is
        // maximized or restored.
        if (active && was != null && was != landscape) {
            if (landscape) onMaximized(true) else if (!locked) onMaximized(false)
        }
    }
    // While maximized the system bars are hidden and come back transiently on swipe.
    DisposableEffect(active && maximized, activity) {
        val ctl = activity?.window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        if (active && maximized && ctl != null) {
            ctl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ctl.hide(WindowInsetsCompat.Type.systemBars())
        }
        // The keys are captured, so bars are shown again only when this run hid them; a key change
        // disposes this run before the next one starts.
        onDispose { if (active && maximized) ctl?.show(WindowInsetsCompat.Type.systemBars()) }
    }
}

/** Whether touch exploration is enabled, updated as it changes. */
@Composable
internal fun rememberAccessibilityOn(): Boolean {
    val context = LocalContext.current
    // The manager may be null; the value then stays false and no listener is added.
    val mgr = remember(context) { context.getSystemService(AccessibilityManager::class.java) }
    val on = remember(mgr) { mutableStateOf(mgr?.isTouchExplorationEnabled == true) }
    DisposableEffect(mgr) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { on.value = it }
        mgr?.addTouchExplorationStateChangeListener(listener)
        // Removing the listener here stops a disposed composition from keeping updates coming.
        onDispose { mgr?.removeTouchExplorationStateChangeListener(listener) }
    }
    return on.value
}

/**
 * Back action for full-screen overlays: goes through the back dispatcher
 * when there is an owner, otherwise calls [fallback].
 */
@Composable
internal fun rememberSystemBack(fallback: () -> Unit): () -> Unit {
    val dispatcher = LocalOnBackPressedDispatcherOwner.current
    // Keyed on the fallback as well, so a new fallback is never dropped for a stale closure. With
    // a dispatcher owner present, the fallback is never called.
    return remember(dispatcher, fallback) { { when (val d = dispatcher) { null -> fallback(); else -> d.onBackPressedDispatcher.onBackPressed() } } }
}
