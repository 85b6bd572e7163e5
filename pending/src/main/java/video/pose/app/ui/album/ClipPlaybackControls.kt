/*
 * Compose controls for the album clip player: the top bar with angle picker and menus, the review
 * timeline with its frame strip, trim handles and scrub bubble, the review transport rows, and the
 * viewing overlays with their own progress bar. Times move through one mapping: windowFraction and
 * windowMs convert between a time window and 0..1, and fractionX or a width multiply turns the
 * fraction into a canvas x, so ticks, marks, handles and playhead line up. Progress controls hold
 * their callbacks in rememberUpdatedState and seek in a fixed order: read the playing flag, call
 * scrubStart, seek, then pass the saved flag to scrubEnd. Layout is picked from measured width,
 * through progressFit, the transport width sums and the ViewingBarStackedBelow threshold.
 */
package video.pose.app.ui.album

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material.icons.outlined.RateReview
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Compare
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material.icons.rounded.Draw
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.SwitchVideo
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.material.icons.rounded.ZoomOut
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.ranges.LongRange
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import video.pose.app.album.Clip
import video.pose.app.album.ClipAngle
import video.pose.app.album.ClipFrame
import video.pose.app.album.Copy
import video.pose.app.album.WATCH_SPEEDS
import video.pose.app.media.VoiceoverSession
import video.pose.app.ui.album.player.fullScreenBackLabel
import video.pose.app.ui.album.player.rememberSystemBack
import video.pose.app.ui.calls.localPlayerInteractive
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseColors
import video.pose.app.ui.theme.PoseTokens
import video.pose.app.ui.theme.selectedRing

/** Backward-scan tick interval in milliseconds. */
const val SCAN_TICK_MS = 150L

/**
 * Idle time in milliseconds before viewing controls hide; ViewingAutoHide's default delay uses the
 * same 3000 value.
 */
const val VIEWING_HIDE_MS = 3000L

private val SidePadding = 20.dp
private val NavSidePadding = 4.dp
/**
 * Width of each previous/next mark button; progressFit reserves two of them, 80dp, whenever mark
 * navigation is shown.
 */
private val MarkNavWidth = 40.dp
/**
 * Canvas height of the review strip when the timeline is not thin; a thin timeline uses the
 * caller's barHeight instead.
 */
private val StripHeight = 40.dp
private val TimelineBand = 44.dp
private val ThinBand = 28.dp
/**
 * Side of the round StepScanButton disc.
 */
private val StepScanSize = 52.dp

// Three viewing buttons plus an 8dp gap.
private val ViewingPairWidth = 3 * ViewingButtonSize + 8.dp
/**
 * maximizedViewingControls compares its maxWidth with this value minus 16dp, so below 584dp the
 * progress bar moves to its own full-width line above the bottom controls.
 */
private val ViewingBarStackedBelow = 600.dp
/**
 * Narrowest track progressFit will leave; every tier it tests adds these 96dp to the padding, gaps
 * and labels.
 */
private val ProgressTrackMin = 96.dp

/** Discrete player speeds, slowest → fastest. */
private val PLAYER_SPEEDS = listOf(0.125f, 0.25f, 0.5f, 0.75f, 1f, 1.5f, 2f, 4f)

// Top bar of the album player, with its back, info, angle, compare, favourite and more controls.
@Composable
fun PlayerTopBar(
    clip: Clip?,
    playingCameraId: String,
    onBack: () -> Unit,
    onInfo: () -> Unit,
    onChooseAngle: (String) -> Unit,
    favorite: Boolean,
    canFavorite: Boolean,
    onFavorite: () -> Unit,
    more: Boolean,
    onMore: (Boolean) -> Unit,
    menu: @Composable ColumnScope.() -> Unit,
    onCompare: (() -> Unit)? = null,
    compareBlocked: String? = null,
    canChooseAngle: Boolean = true,
    canBack: Boolean = true,
    embedded: Boolean = false,
    mobileMore: (() -> Unit)? = null,
) {
    // Read once per composition; it only gates whether the angle dropdown may show, not the angle
    // button itself.
    val interactive = localPlayerInteractive.current
    // Local open flag for the angle menu; the angle button sets it and both dismissal and a pick
    // clear it.
    var anglesOpen by remember { mutableStateOf(false) }
    // Empty when there is no clip, so the camera subtitle below resolves to an empty string and
    // the angle picker is never shown.
    val angles = clip?.angles.orEmpty()
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp).height(Pose.bar), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Embedded mode emits no back button at all; the Unit branch only lets the if stand as an
        // expression.
        if (embedded) Unit else ReviewIcon(Icons.Rounded.ArrowBack, t("Back", "返回"), enabled = canBack, onClick = onBack)
        // The title block takes all remaining width and opens clip info on tap, but only while a
        // clip is loaded; the explicit contentDescription gives it a spoken label.
        Column(
            Modifier.weight(1f).height(Pose.bar).clickable(enabled = clip != null, role = Role.Button, onClickLabel = t("Clip info", "片段信息"), onClick = onInfo).semantics { contentDescription = t("Clip info", "片段信息") }.padding(horizontal = 8.dp), verticalArrangement = Arrangement.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(clip?.title.orEmpty(), color = Pose.textPrimary, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The small info glyph hints that the title is tappable; it is left out in the
                // mobile layout, where mobileMore is set.
                if (clip != null && mobileMore == null) Icon(Icons.Rounded.Info, null, tint = Pose.textSecondary, modifier = Modifier.padding(start = 4.dp).size(16.dp))
            }
            // Subtitle is the name of the angle whose cameraId equals playingCameraId, or empty
            // when no angle matches.
            Text(angles.firstOrNull { it.cameraId == playingCameraId }?.cameraName.orEmpty(), color = Pose.textSecondary, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The angle picker needs a clip, at least two angles and the desktop layout; with one
        // angle there is nothing to switch to.
        if (clip != null && angles.size >= 2 && mobileMore == null) Box {
            ReviewIcon(Icons.Rounded.SwitchVideo, t("Angle", "机位"), enabled = canChooseAngle, expanded = anglesOpen, caption = angleCaption(clip, playingCameraId), onClick = { anglesOpen = true })
            // Expansion needs both the local flag and interactive; if interactive turns false
            // while open, anglesOpen stays true and the menu shows again once interactive returns.
            DropdownMenu(anglesOpen && interactive, { anglesOpen = false }) {
                angles.forEach { angle ->
                    DropdownMenuItem(
                        text = { Text(angleRowText(angle)) }, onClick = { onChooseAngle(angle.cameraId); anglesOpen = false }, enabled = angle.copy is Copy.Offline, leadingIcon = null,
                        trailingIcon = { if (angle.cameraId == playingCameraId) Icon(Icons.Rounded.Check, null) },
                        modifier = Modifier.heightIn(min = 48.dp).semantics { selected = angle.cameraId == playingCameraId },
                    )
                }
            }
        }
        // compareBlocked does two things here: a non-null value becomes the button's status text
        // and also dims it, while the tap still goes to onCompare.
        if (onCompare != null) ReviewIcon(Icons.Rounded.Compare, t("Compare", "对比"), status = compareBlocked, dimmed = compareBlocked != null, onClick = onCompare)
        // With mobileMore set, the favourite star and the More dropdown are replaced by one More
        // button that hands control to mobileMore.
        if (mobileMore != null) {
            ReviewIcon(Icons.Rounded.MoreHoriz, t("More", "更多"), onClick = mobileMore)
        } else {
            // The star outline and filled star follow favorite; canFavorite only enables or
            // disables the tap.
            ReviewIcon(if (favorite) Icons.Rounded.Star else Icons.Rounded.StarBorder, t("Favourite", "收藏"), enabled = canFavorite, active = favorite, onClick = onFavorite)
            Box {
                // The More menu's open state belongs to the caller: the button asks for the
                // opposite of more and dismissal asks for false.
                ReviewIcon(Icons.Rounded.MoreHoriz, t("More", "更多"), onClick = { onMore(!more) })
                DropdownMenu(more, { onMore(false) }, content = menu)
            }
        }
    }
}

/** Semantics key that exposes the timeline marks. */
val TimelineMarksKey =
  SemanticsPropertyKey<TimelineMarks>("TimelineMarks", mergePolicy = { _, new -> new })

/** Maps a time within the window to a fraction in 0..1. */
fun windowFraction(window: LongRange, ms: Long): Float {
  // Span is forced to at least 1 ms so a one-point or reversed window cannot divide by zero.
  // Example: window 1000..3000 and ms 1500 give 500 / 2000 = 0.25; ms 500 or 4000 clamp to 0 or 1.
  val span = (window.last - window.first).coerceAtLeast(1L)
  return ((ms - window.first).toFloat() / span).coerceIn(0f, 1f)
}

/** Inverse of [windowFraction]: maps a fraction in 0..1 back to a time within the window. */
fun windowMs(window: LongRange, fraction: Float): Long {
  // Same span guard as windowFraction, then the fraction is clamped and rounded to the nearest ms.
  // Example: window 1000..3000 and fraction 0.25 give 1000 + 500 = 1500.
  val span = (window.last - window.first).coerceAtLeast(1L)
  val ms = window.first + (span * fraction.coerceIn(0f, 1f)).roundToLong()
  // The final clamp matters for one-point windows: with 2000..2000 the span is forced to 1, so
  // fraction 1 would give 2001, and the clamp pulls it back to 2000.
  return ms.coerceIn(window.first, window.last)
}

/** Returns the nearest tick within a screen-pixel tolerance. */
fun tickAt(
  ticks: List<TimelineTick>,
  x: Float,
  xOf: (Long) -> Float,
  slopPx: Float,
): TimelineTick? {
  // Keeps ticks whose screen x lies within slopPx of x, then picks the closest; an equal tie goes
  // to the earlier tick in list order, and null means nothing was close enough. Example: ticks at
  // x 100 and 108, touch at 105, slop 8: both pass and 108 wins, 3 px against 5.
  return ticks
    .filter { tick -> kotlin.math.abs(xOf(tick.ms) - x) <= slopPx }
    .minByOrNull { tick -> kotlin.math.abs(xOf(tick.ms) - x) }
}

/** Returns the nearest tick within a time tolerance. */
fun nearTick(
  ticks: List<TimelineTick>,
  ms: Long,
  withinMs: Long = 500L,
): TimelineTick? {
  // The same nearest-match rule measured in time; the scrub bubble uses it with the 500 ms
  // default. Example: ticks at 2000 and 2600 with ms 2400: both are within 500 and 2600 wins, 200
  // against 400.
  return ticks
    .filter { tick -> kotlin.math.abs(tick.ms - ms) <= withinMs }
    .minByOrNull { tick -> kotlin.math.abs(tick.ms - ms) }
}

/**
 * Builds the review timeline's progress semantics: the value and range in raw window milliseconds,
 * the mark data under TimelineMarksKey, a disabled flag, and a setProgress action that seeks like
 * a one-step scrub.
 */
private fun Modifier.applyProgressSemantics(
    shown: Long,
    span: LongRange,
    shownTicks: List<TimelineTick>,
    shownA: Long?,
    shownB: Long?,
    picture: ImageBitmap?,
    editing: TrimEditing?,
    origin: Long,
    frame: ClipFrame?,
    enabled: Boolean,
    outsideNow: State<(() -> Boolean)?>,
    playingNow: State<Boolean>,
    scrubStart: State<() -> Unit>,
    seek: State<(Long) -> Unit>,
    scrubEnd: State<(Boolean) -> Unit>,
): Modifier = semantics {
    contentDescription = t("Progress", "进度")
    // Value and range are absolute times in the window, not times relative to origin; only the
    // visible labels subtract origin.
    progressBarRangeInfo = ProgressBarRangeInfo(shown.toFloat(), span.first.toFloat()..span.last.toFloat())
    // Bundles ticks, both ends, whether a frame picture exists, span, the draft trim range, origin
    // and frame under one key; the key's merge policy keeps the newest value.
    this[TimelineMarksKey] =
        TimelineMarks(shownTicks, shownA, shownB, picture != null, span, editing?.range, origin, frame)
    // A disabled bar still reports its range; the action below also refuses to act in that state.
    if (!enabled) disabled()
    // Accessibility progress action: seeks like a short scrub unless outsideNow claims the step.
    setProgress { progress ->
        if (!enabled) return@setProgress false
        // When outsideNow exists and returns true, the step is reported handled without any seek
        // or scrub callbacks.
        if (outsideNow.value?.invoke() == true) return@setProgress true
        // Playing is read before scrubStart so scrubEnd can get the state from before the scrub,
        // not the state scrubbing may have changed.
        val was = playingNow.value
        scrubStart.value()
        // The requested value is clamped into span before seeking, so an out-of-range
        // accessibility value lands on the nearer end.
        seek.value(progress.toLong().coerceIn(span))
        scrubEnd.value(was)
        true
    }
}

// Box content of the review timeline: the strip, the A and B end marks,
// the scrub bubble and the trim handles.
@Composable
private fun BoxWithConstraintsScope.ReviewTimelineBox(
    side: Dp,
    editing: TrimEditing?,
    thin: Boolean,
    barHeight: Dp,
    span: LongRange,
    shown: Long,
    reveal: State<Float>,
    picture: ImageBitmap?,
    cells: Int,
    frame: ClipFrame?,
    bounded: Boolean,
    applied: LongRange?,
    shownBands: List<AlbumBand>,
    offered: LongRange?,
    shownTicks: List<TimelineTick>,
    shownA: Long?,
    shownB: Long?,
    enabled: Boolean,
    dragged: MutableState<Long?>,
    finger: MutableState<Float?>,
    origin: Long,
    draftNow: State<(LongRange, TrimHandle) -> Unit>,
    seek: State<(Long) -> Unit>,
) {
    // Track width in Dp, with the same side inset as the canvas's fractionX mapping, so the
    // letters and handle targets placed with it line up with the drawn ends and handles.
    val track = maxWidth - side * 2
    // Null whenever trimming is not in progress; it is then never drawn as a draft.
    val draft: LongRange? = editing?.range
    val colors = Pose.colors
    // The strip is centred in the box; it is barHeight tall when thin and StripHeight, 40dp,
    // otherwise.
    Canvas(
        Modifier
            .align(Alignment.Center)
            .fillMaxWidth()
            .height(if (thin) barHeight else StripHeight)
    ) {
        // The DrawScope is handed over as an ordinary argument, and drawReviewTimeline makes it
        // the receiver with with(canvas).
        drawReviewTimeline(
            side, shown, applied, draft, shownBands, offered, colors, shownTicks, shownA, shownB, enabled,
            span, picture, cells, frame, editing, bounded, reveal, this,
        )
    }
    // Each set end gets its letter just right of its line (3dp) and 20dp down; the letters are
    // hidden from accessibility because the ends are carried in the progress semantics.
    listOf("A" to shownA, "B" to shownB).forEach { (letter, end) ->
        if (end != null) {
            Text(
                letter,
                Modifier
                    .align(Alignment.TopStart)
                    .clearAndSetSemantics { }
                    .offset(side + track * windowFraction(span, end) + 3.dp, 20.dp)
                    .background(colors.videoChip, RoundedCornerShape(3.dp))
                    .border(1.dp, colors.videoChipEdge, RoundedCornerShape(3.dp))
                    .padding(horizontal = 2.dp),
                color = colors.onVideo, fontSize = 13.sp, lineHeight = 15.sp,
            )
        }
    }
    // Bubble over the finger while scrubbing: the time under it and the nearest mark
    dragged.value?.let { scrub ->
        val tick = nearTick(shownTicks, scrub)
        // dragged holds the scrub time and finger the finger's x in pixels; the bubble shows only
        // while dragged is non-null.
        Column(
            Modifier
                .align(Alignment.TopStart)
                .clearAndSetSemantics { }
                .layout { measurable, constraints ->
                    // Zero-size layout: the bubble is placed by hand and takes no room in the box
                    val bubble = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0, maxHeight = Int.MAX_VALUE))
                    // The bubble is placed with the finger's x and a y of 0, so placeBubble puts
                    // its bottom edge 24dp above the top of the box; a missing finger x places it
                    // from the left edge.
                    layout(0, 0) { placeBubble(bubble, constraints, barHeight, mutableStateOf(Offset(finger.value ?: 0f, 0f))) }
                }
                .background(Pose.videoChip, RoundedCornerShape(8.dp))
                .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Time is shown relative to origin, so a scrub at origin reads as zero.
            Text(
                preciseMediaTime(scrub - origin),
                color = Pose.onVideo, maxLines = 1, style = MaterialTheme.typography.labelMedium,
            )
            // Names the mark within 500 ms of the scrub time; a blank mark text falls back to a
            // generic label, and long text is cut at 200dp with an ellipsis.
            if (tick != null) {
                Text(
                    t("⚑ {text}", "⚑ {text}", "text" to tick.text.ifBlank { t("Time mark", "时间标记") }),
                    Modifier.widthIn(max = 200.dp),
                    color = Pose.onVideo2, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
    // Each target is 48dp wide and centred on its end (the -24dp shift), as tall as the bar, and
    // reports the end's time against editing.bounds.
    if (editing != null) {
        // Invisible touch targets over both trim ends, adjustable by accessibility services
        for (handle in listOf(TrimHandle.START, TrimHandle.END)) {
            val at = if (handle == TrimHandle.START) editing.range.first else editing.range.last
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .offset(x = side + track * windowFraction(span, at) - 24.dp)
                    .size(48.dp, barHeight)
                    .semantics {
                        contentDescription = handleName(handle)
                        progressBarRangeInfo = ProgressBarRangeInfo(
                            at.toFloat(),
                            editing.bounds.first.toFloat()..editing.bounds.last.toFloat(),
                        )
                        // Spoken value is the handle time as a tenths clock rather than the raw
                        // millisecond number in the range info.
                        stateDescription = tenthsClock(at)
                        setProgress { proposed ->
                            val moved = moveHandle(editing.range, handle, proposed.toLong(), editing.bounds)
                            // The draft is updated first, then the player seeks to the moved end,
                            // so the picture shows the frame at the handle just set.
                            draftNow.value(moved, handle)
                            seek.value(if (handle == TrimHandle.START) moved.first else moved.last)
                            true
                        }
                    }
            )
        }
    }
}

// Draws the review timeline: the frame strip, the applied and draft trim
// ranges, the trim handles, the offered bands, the ticks, the landed lines and
// the playhead.
private fun drawReviewTimeline(
    side: Dp,
    shown: Long,
    applied: LongRange?,
    draft: LongRange?,
    shownBands: List<LongRange>,
    offered: LongRange?,
    colors: PoseColors,
    shownTicks: List<TimelineTick>,
    shownA: Long?,
    shownB: Long?,
    enabled: Boolean,
    span: LongRange,
    picture: ImageBitmap?,
    cells: Int,
    frame: ClipFrame?,
    editing: TrimEditing?,
    bounded: Boolean,
    reveal: State<Float>,
    canvas: DrawScope,
) = with(canvas) {
    // Inset in pixels; x() maps a time into the space between the two insets, so times at the
    // window ends land exactly at the slab edges.
    val inset = side.toPx()
    fun x(ms: Long) = fractionX(inset, this, span, ms)
    // Playhead x, reused by the bar fill, the dimming rectangle and the playhead drawn last.
    val head = x(shown)
    // The slab's rounded outline; everything up to the trim overlays is
    // clipped to it.
    val slabPath = Path().apply {
        // The slab spans the width minus the inset on each side, full height, with 6dp corners;
        // the bar, frames, dimming and masks are drawn inside this clip.
        addRoundRect(
            RoundRect(
                inset,
                0f,
                size.width - inset,
                size.height,
                CornerRadius(6.dp.toPx()),
            ),
        )
    }
    // Only this block is clipped; the rings, handles, bands, ticks and lines drawn afterwards may
    // reach into the insets and past the corners.
    withTransform({ clipPath(slabPath) }) {
        // Bar fades out as the frames reveal in.
        if (reviewTimelineLambda28(reveal) < 1f) {
            // The plain bar is a 4dp line at mid-height, grey over the full slab and primary up to
            // the playhead; both fade as 1 minus the reveal, and the bar is skipped once the
            // reveal reaches 1.
            val bar = size.height / 2
            drawLine(
                colors.outline,
                Offset(inset, bar),
                Offset(size.width - inset, bar),
                strokeWidth = 4.dp.toPx(),
                alpha = 1f - reviewTimelineLambda28(reveal),
            )
            // Progress part of the bar, from the start to the playhead.
            drawLine(
                colors.primary,
                Offset(inset, bar),
                Offset(head, bar),
                strokeWidth = 4.dp.toPx(),
                alpha = 1f - reviewTimelineLambda28(reveal),
            )
        }
        // Frames fade in with the reveal.
        if (picture != null && reviewTimelineLambda28(reveal) > 0f) {
            // The picture is treated as cells source cells laid side by side; integer division
            // drops any leftover source pixels at the right, while cellPx keeps the fraction.
            val slabWidth = size.width - inset * 2
            val sourceCell = picture.width / cells
            val cellPx = slabWidth / cells
            // Source crop width and height that match the on-screen cell's
            // aspect.
            val framesShown =
                (picture.height * cellPx / size.height)
                    .coerceIn(1f, sourceCell.toFloat())
            // Crop width and height are sized to match the on-screen cell's shape. Example:
            // picture 800x90, 8 cells (sourceCell 100), slab 320 px by 40 px (cellPx 40):
            // framesShown = 90*40/40 = 90 and cropSrc = 40*90/40 = 90, a square for a square cell;
            // with a slab 80 px tall, framesShown = 45 and cropSrc = 90, matching a 40x80 cell.
            val cropSrc = (size.height * framesShown / cellPx).coerceIn(1f, picture.height.toFloat())
            // With a frame, each full source cell is mapped through framedDraw into a destination
            // whose edges are rounded to whole pixels, so neighbouring cells meet without gaps or
            // overlaps.
            if (frame != null) {
                // Map each source cell onto its on-screen cell through the frame.
                for (i in 0 until cells) {
                    val dst =
                        Rect(
                            (inset + i * cellPx).roundToInt().toFloat(),
                            0f,
                            (inset + (i + 1) * cellPx).roundToInt().toFloat(),
                            size.height,
                        )
                    drawFramed(
                        picture,
                        framedDraw(
                            Rect(
                                i.toFloat() * sourceCell,
                                0f,
                                (i + 1).toFloat() * sourceCell,
                                picture.height.toFloat(),
                            ),
                            dst,
                            frame,
                        ),
                        dst,
                        reviewTimelineLambda28(reveal),
                    )
                }
            } else {
                // Without a frame each cell is centre-cropped: the crop starts half the unused
                // width into its source cell and half the unused height down from the top.
                for (i in 0 until cells) {
                    // Center-crop each source cell.
                    val centerX = (i * sourceCell + (sourceCell - framesShown) / 2f).roundToInt()
                    val centerY = ((picture.height - cropSrc) / 2f).roundToInt()
                    // Destination width is the difference of the two rounded edges rather than a
                    // rounded cellPx, so the cells tile the slab with no one-pixel gaps.
                    drawImage(
                        picture,
                        srcOffset = IntOffset(centerX, centerY),
                        srcSize =
                            IntSize(
                                framesShown.roundToInt().coerceAtLeast(1),
                                cropSrc.roundToInt().coerceAtLeast(1),
                            ),
                        dstOffset = IntOffset((inset + i * cellPx).roundToInt(), 0),
                        dstSize = IntSize(
                            ((i + 1) * cellPx).roundToInt() - (i * cellPx).roundToInt(),
                            size.height.roundToInt(),
                        ),
                        alpha = reviewTimelineLambda28(reveal),
                    )
                }
            }
            // Dim past the playhead while not editing.
            if (editing == null) {
                // While not editing, the part after the playhead is darkened, up to 45% black as
                // the reveal completes.
                drawRect(
                    Pose.black,
                    topLeft = Offset(head, 0f),
                    size = Size(size.width - head, size.height),
                    alpha = reviewTimelineLambda28(reveal) * 0.45f,
                )
            }
            // Mask outside the draft range, or outside the applied range when
            // bounded.
            (draft ?: if (bounded) applied else null)?.let { cutRange ->
                val cutIn = x(cutRange.first)
                // The draft range wins over the applied one; the applied range is masked only when
                // bounded. Everything left of the range start, inset included, is covered at up to
                // 65% black.
                drawRect(
                    Pose.black,
                    size = Size(cutIn, size.height),
                    alpha =
                        reviewTimelineLambda28(reveal) *
                            0.65f,
                )
                // The right mask runs from the range end to the canvas edge, so only the kept
                // range shows at full brightness.
                val cutOut = x(cutRange.last)
                drawRect(
                    Pose.black,
                    topLeft = Offset(cutOut, 0f),
                    size = Size(size.width - cutOut, size.height),
                    alpha = reviewTimelineLambda28(reveal) * 0.65f,
                )
            }
        }
    }
    // Applied range: gold ring.
    applied?.let { applied ->
        val ringStroke = 2.dp.toPx()
        // The 2dp ring is inset by half its stroke so it lies inside the applied range; its width
        // is floored at 0 for ranges narrower than the stroke.
        drawRoundRect(
            colors.gold,
            topLeft = Offset(x(applied.first) + ringStroke / 2, ringStroke / 2),
            size = Size(
                (x(applied.last) - x(applied.first) - ringStroke).coerceAtLeast(0f),
                size.height - ringStroke,
            ),
            cornerRadius = CornerRadius(4.dp.toPx()),
            style = Stroke(ringStroke),
        )
    }
    // Draft range: gold top and bottom edges plus a handle at each end.
    draft?.let { draft ->
        val ringStroke = 3.dp.toPx()
        // The draft has no side edges of its own; the 12dp handles drawn below close the frame.
        val draftLeft = x(draft.first)
        // Width between the two draft ends, floored at 0; draft.first.let(::x) is the same as
        // x(draft.first).
        val draftSpan = (x(draft.last) - draft.first.let(::x)).coerceAtLeast(0f)
        drawRect(colors.gold, topLeft = Offset(draftLeft, 0f), size = Size(draftSpan, ringStroke))
        drawRect(
            colors.gold,
            topLeft = Offset(draftLeft, size.height - ringStroke),
            size = Size(draftSpan, ringStroke),
        )
        // Handles sit outside the range, START to the left of its line and END to the right, so
        // the kept frames between them stay uncovered.
        val handleWidth = 12.dp.toPx()
        val gripWidth = 2.dp.toPx()
        val gripHeight = 16.dp.toPx()
        listOf(TrimHandle.START, TrimHandle.END).forEach { handle ->
            val tx = x(if (handle == TrimHandle.START) draft.first else draft.last)
            val handleLeft = if (handle == TrimHandle.START) tx - handleWidth else tx
            drawRoundRect(
                colors.gold,
                topLeft = Offset(handleLeft, 0f),
                size = Size(handleWidth, size.height),
                cornerRadius = CornerRadius(4.dp.toPx()),
            )
            // The grip of the handle named in editing.active is drawn fully opaque and the other
            // at 60%, both as a 2x16dp bar centred in the handle.
            drawRoundRect(
                if (editing?.active == handle) {
                    colors.onGold
                } else {
                    colors.onGold.copy(alpha = 0.6f)
                },
                topLeft =
                    Offset(
                        handleLeft + (handleWidth - gripWidth) / 2,
                        (size.height - gripHeight) / 2,
                    ),
                size = Size(gripWidth, gripHeight),
                cornerRadius = CornerRadius(1.dp.toPx()),
            )
        }
    }
    // Offered bands along the bottom edge: the offered one solid, the rest
    // dashed; the applied range is skipped.
    val bandY = size.height - 1.5.dp.toPx()
    // A band equal to the applied range is skipped because the gold ring already shows it;
    // equality compares first and last. The offered band is a solid line at 80% and the rest are
    // 6dp-on, 4dp-off dashes at 45%.
    shownBands.forEach { br ->
        if (br != applied) {
            if (br == offered) {
                drawLine(
                    colors.gold.copy(alpha = 0.8f),
                    Offset(x(br.first), bandY),
                    Offset(x(br.last), bandY),
                    strokeWidth = 3.dp.toPx(),
                )
            } else {
                drawLine(
                    colors.gold.copy(alpha = 0.45f),
                    Offset(x(br.first), bandY),
                    Offset(x(br.last), bandY),
                    strokeWidth = 3.dp.toPx(),
                    pathEffect =
                        PathEffect.dashPathEffect(
                            floatArrayOf(
                                6.dp.toPx(),
                                4.dp.toPx(),
                            ),
                        ),
                )
            }
        }
    }
    // Ticks: own and pinned ones in gold, each drawn over a casing so it stays
    // legible over lines and the playhead.
    val casing = 1.dp.toPx()
    // Pinned ticks count as own and are drawn taller, 16dp against 10dp; each 4dp block is centred
    // on its time and hangs down from the top edge.
    shownTicks.forEach { tick ->
        val own = tick.own || tick.pin
        val blockWidth = 4.dp.toPx()
        val blockHeight = if (tick.pin) 16.dp.toPx() else 10.dp.toPx()
        val left = x(tick.ms) - 2.dp.toPx()
        val inkColor =
            if (own) colors.gold else colors.textSecondary
        // The casing is 1dp larger on every side and drawn first, using the marker casing colour
        // for own ticks and the surface colour for the others.
        drawRoundRect(
            if (own) PoseTokens.markerCasing else colors.surface,
            topLeft = Offset(left - casing, -casing),
            size = Size(blockWidth + 2 * casing, blockHeight + 2 * casing),
            cornerRadius = CornerRadius(2.dp.toPx() + casing),
        )
        drawRoundRect(
            inkColor,
            topLeft = Offset(left, 0f),
            size = Size(blockWidth, blockHeight),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )
    }
    // Landed lines, each over a surface-colored backing.
    listOfNotNull(shownA, shownB).forEach { land ->
        val lx = x(land)
        // Each landed end is a full-height 2dp line over a 4dp surface-coloured line, so it stays
        // visible over frames of any colour.
        drawLine(colors.surface, Offset(lx, 0f), Offset(lx, size.height), 2.dp.toPx() + 2 * casing)
        drawLine(
            colors.textPrimary,
            Offset(lx, 0f),
            Offset(lx, size.height),
            2.dp.toPx(),
        )
    }
    // Playhead line and its end caps, each over a surface-colored backing.
    val headColor =
        if (enabled) {
            colors.textPrimary
        } else {
            colors.textDisabled
        }
    // The playhead backing is 5dp wide (3dp plus 1dp casing each side) and the 3dp line goes on
    // top; drawn last, the playhead covers everything else.
    drawLine(
        colors.surface,
        Offset(head, 0f),
        Offset(head, size.height),
        2 * casing + 3.dp.toPx(),
    )
    drawLine(headColor, Offset(head, 0f), Offset(head, size.height), 3.dp.toPx())
    // Caps are 8x4dp pills centred on the playhead, one starting 4dp above the top edge and one
    // starting at the bottom edge, so both sit just outside the strip.
    listOf(-4.dp.toPx(), size.height).forEach { y ->
        drawRoundRect(
            colors.surface,
            topLeft = Offset(head - 4.dp.toPx() - casing, y - casing),
            size = Size(8.dp.toPx() + 2 * casing, 4.dp.toPx() + 2 * casing),
            cornerRadius = CornerRadius(2.dp.toPx() + casing),
        )
        drawRoundRect(
            headColor,
            topLeft = Offset(head - 4.dp.toPx(), y),
            size = Size(8.dp.toPx(), 4.dp.toPx()),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )
    }
}

/** Horizontal position of time [t] on the canvas, keeping [inset] free at both ends. */
private fun fractionX(inset: Float, draw: DrawScope, span: LongRange, t: Long): Float =
    inset + windowFraction(span, t) * (draw.size.width - 2f * inset)


/**
 * Place the scrubbing bubble centred above the finger, clamped horizontally inside the content box
 * and vertically to the bar's height.
 */
private fun Placeable.PlacementScope.placeBubble(
    bubble: Placeable,
    constraints: Constraints,
    barHeight: Dp,
    finger: MutableState<Offset>,
) {
    // Centres the bubble on the finger, then clamps it to 0..(maxWidth - width); the floor at 0
    // keeps coerceIn from getting a min above its max when the bubble is wider than the box.
    // Example: maxWidth 300, bubble 80: finger 20 gives -20, clamped to 0; finger 290 gives 250,
    // clamped to 220.
    val bx = (finger.value.x - bubble.width / 2).roundToInt()
        .coerceIn(0, (constraints.maxWidth - bubble.width).coerceAtLeast(0))
    // The finger's y is held within the bar's height, in pixels.
    val fingerY = finger.value.y.coerceIn(0f, barHeight.toPx())
    // The bubble's bottom edge sits 24dp above that y.
    val by = (fingerY - 24.dp.toPx()).roundToInt() - bubble.height
    place(bubble, bx, by)
}


// ──────────────────────────── marks & mark navigation ────────────────────────────

/** Previous / next mark button; greyed out when there is no mark in that direction. */
@Composable
private fun MarkStepButton(
    nav: MarkNav,
    step: Int,
    modifier: Modifier,
    tint: Color = Pose.onVideo,
) {
    // A negative step means previous; zero or positive means next, and the button is enabled only
    // when MarkNav has a mark that way.
    val enabled = if (step < 0) nav.hasPrev else nav.hasNext
    val description =
        if (step < 0) t("Previous mark", "上一个标记") else t("Next mark", "下一个标记")

    // The clip gives the touch ripple rounded 8dp corners; the spoken description matches the
    // click label.
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(
                enabled = enabled,
                onClickLabel = description,
                role = Role.Button,
                onClick = { if (step < 0) nav.onPrev() else nav.onNext() },
            )
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The chevron is decorative; the Box carries the description, and the tint falls back to
        // disabled grey when there is no mark that way.
        Icon(
            imageVector = if (step < 0) Icons.Rounded.ChevronLeft else Icons.Rounded.ChevronRight,
            contentDescription = null,
            tint = if (enabled) tint else Pose.textDisabled,
        )
    }
}

/**
 * The clip review transport: speaker, speed, step, play and tool controls.
 * Audio clips get a single evenly spaced row.
 */
@Composable
fun ReviewTransport(
    compact: Boolean, speed: Float, playing: Boolean, tool: ReviewTool,
    trimmed: Boolean, enabled: Boolean, canTrim: Boolean, voiceover: Boolean,
    canVoiceover: Boolean, recording: Boolean, onSpeed: (Float) -> Unit,
    speeds: List<Float> = PLAYER_SPEEDS, onTrim: () -> Unit, onVoiceover: () -> Unit,
    onPlay: () -> Unit, onTools: (() -> Unit)? = null, onStepBack: () -> Unit,
    onStepForward: () -> Unit, speaker: @Composable (Boolean) -> Unit = {},
    onScan: ((Long) -> Unit)? = null, audio: Boolean = false, editing: Boolean = true
) {
    // The speed menu's open state lives here, so a caller cannot open or close it.
    val speedsOpen = remember { mutableStateOf(false) }
    val speedButton: @Composable () -> Unit = {
        Box {
            // Label is the plain word at 1x and the number otherwise, for example 0.5 shows as
            // "0.5x".
            ReviewIcon(Icons.Rounded.Speed,
                if (speed == 1f) t("Speed", "速度") else "${speed}x",
                enabled, onClick = { speedsOpen.value = true })
            DropdownMenu(
                expanded = speedsOpen.value,
                onDismissRequest = { speedsOpen.value = false }) {
                // Every offered speed is listed; the entry equal to the current speed (an exact
                // Float compare) is semibold, and a pick reports it and closes the menu.
                speeds.forEach { value ->
                    DropdownMenuItem(
                        text = { Text(t("${value}x", "${value}x 播放速度"),
                            fontWeight = if (value == speed) FontWeight.SemiBold
                                else FontWeight.Normal) },
                        onClick = { onSpeed(value); speedsOpen.value = false })
                }
            }
        }
    }
    // Nothing is emitted outside editing; the button needs both enabled and canTrim, shows active
    // while the trim tool is selected, and adds a Trimmed label once trimmed.
    val trimButton: @Composable () -> Unit = {
        if (editing) ReviewIcon(Icons.Rounded.ContentCut,
        t("Trim", "剪辑"),
        enabled && canTrim, tool == ReviewTool.TRIM,
        activeLabel = if (trimmed) t("Trimmed", "已剪辑") else null,
        onClick = onTrim)
    }
    // The condition reads (enabled && canVoiceover) || recording, so recording keeps the button
    // enabled even when enabled is false; recording also marks it active.
    val voiceoverButton: @Composable () -> Unit = {
        if (voiceover) ReviewIcon(Icons.Rounded.Mic,
        t("Voice-over", "讲解"),
        enabled && canVoiceover || recording, recording,
        onClick = onVoiceover)
    }
    // Shows the Tools button only in editing with onTools given and transportToolSlot choosing
    // TOOLS; in every other case it falls back to the trim button, which itself shows only in
    // editing.
    val toolSlot: @Composable () -> Unit = {
        if (editing && onTools != null &&
            transportToolSlot(compact, true) == TransportToolSlot.TOOLS)
            ReviewIcon(Icons.Rounded.Draw, t("Tools", "工具"),
                enabled, onClick = onTools)
        else trimButton()
    }
    // Audio gets one evenly spaced row: speaker told false, speed, ±15, play and trim, with no
    // tool slot or voice-over button.
    if (audio) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp),
            Arrangement.SpaceEvenly, Alignment.CenterVertically) {
            speaker(false); speedButton()
            GlyphButton("−15", t("Back 15 s", "后退 15 秒"), enabled, null, onClick = onStepBack)
            TransportPlayButton(playing, enabled, onPlay)
            GlyphButton("+15", t("Forward 15 s", "前进 15 秒"), enabled, null, onClick = onStepForward)
            trimButton()
        }
        // The early return keeps the video layout below from also composing.
        return
    }
    // The video row adds the speaker (told compact) and the tool slot only in editing, while
    // speed, the ±15 steps, play and the voice-over button appear in either case.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp),
            Arrangement.SpaceEvenly, Alignment.CenterVertically) {
            if (editing) speaker(compact)
            speedButton()
            // The glyph and label name 15 s; the step itself is whatever onStepBack and
            // onStepForward do.
            GlyphButton("−15", t("Back 15 s", "后退 15 秒"), enabled, null, onClick = onStepBack)
            TransportPlayButton(playing, enabled, onPlay)
            GlyphButton("+15", t("Forward 15 s", "前进 15 秒"), enabled, null, onClick = onStepForward)
            if (editing) toolSlot()
            voiceoverButton()
        }
    }
}

/**
 * Chooses between one shared transport row and stacked rows from the width it is given; both
 * layouts take their slot contents as composable lambdas.
 */
@Composable
private fun BoxWithConstraintsScope.reviewTransportLayout(
    voiceover: Boolean,
    editing: Boolean,
    compact: Boolean,
    playing: Boolean,
    enabled: Boolean,
    speed: Float,
    onPlay: () -> Unit,
    onStepBack: () -> Unit,
    onStepForward: () -> Unit,
    onScan: ((Long) -> Unit)?,
    speedsOpen: MutableState<Boolean>,
    speaker: @Composable (Boolean) -> Unit,
    speedButton: @Composable () -> Unit,
    toolSlot: @Composable () -> Unit,
    voiceoverButton: @Composable () -> Unit,
) {
    val btn = transportButtonSize
        // Counts the buttons beside play: 6 with voice-over, 5 when editing, 4 otherwise. Example
        // with 48dp buttons and a 64dp play button, editing: ideal = 5*48 + 64 = 304dp.
        val leftButtons = if (voiceover) 6 else if (editing) 5 else 4
        val idealWidth = leftButtons * btn + transportPlaySize
        val availableWidth = maxWidth
        // One row needs room for the ideal width and a non-compact layout. In the 304dp example,
        // 320dp fits, gets the 4dp play spacer (320 is at least 312), and the speaker is told
        // false because it needs 440dp.
        if (!compact && availableWidth >= idealWidth) { SharedTransportActions(
                playing = playing,
                enabled = enabled,
                speed = speed,
                false,
                onPlay = onPlay,
                onStepBack = onStepBack,
                onStepForward = onStepForward,
                onSpeedClick = { setSpeedsOpen(speedsOpen, true) },
                null,
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                leftActions = { ReviewTransportActions(speaker, availableWidth, idealWidth, speedButton) },
                rightActions = {
                    toolSlot()
                    voiceoverButton()
                },
                playSpacerWidth = if (availableWidth >= idealWidth + 8.dp) 4.dp else 0.dp,
                onScan = onScan,
            ) } else {
            // Not enough room for a single row: stack the step/play row above the remaining actions
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { Row(
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) { GlyphButton("−0.1", t("−0.1 s", "−0.1 秒"), enabled, onScan?.let { scan -> { offset: Long -> scan(-offset) } }, onStepBack)
                    TransportPlayButton(playing, enabled, onPlay)
                    GlyphButton("+0.1", t("+0.1 s", "+0.1 秒"), enabled, onScan, onStepForward)
                }
                // The remaining buttons stay in one row when they fit at button width each (4 with
                // voice-over, 3 otherwise); otherwise speaker and speed form one row and tools
                // with voice-over another.
                val rightButtons = if (voiceover) 4 else 3
                if (availableWidth >= rightButtons * btn) { Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { speaker(false); speedButton(); toolSlot(); voiceoverButton(); } } else { Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { speaker(false); speedButton(); }; Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { toolSlot(); voiceoverButton(); } } } }
}

// Speaker control is told whether the room fits the row plus 136dp.
@Composable
private fun RowScope.ReviewTransportActions(
    speaker: @Composable (Boolean) -> Unit,
    room: Dp,
    row: Dp,
    speedButton: @Composable () -> Unit
) {
    // The speaker gets true only when at least 136dp is spare beyond the row's ideal width.
    speaker(room >= row + 136.dp)
    speedButton()
}

/**
 * The video viewer's top action row: mark + zoom + full-screen, with the zoom
 * stepper below it while zoom is open.
 */
@Composable
fun ViewingTopActions(
    canMark: Boolean,
    onMark: () -> Unit,
    zoomOpen: Boolean,
    onZoom: () -> Unit,
    scale: Float,
    zoomEnabled: Boolean,
    onZoomOut: () -> Unit,
    onReset: () -> Unit,
    onZoomIn: () -> Unit,
    onFullScreen: () -> Unit,
    modifier: Modifier = Modifier,
    /** Zoom + full-screen. */
    pictureTools: Boolean = true,
    /** Hides Mark, Zoom and the zoom stepper. */
    voiceoverOnly: Boolean = false,
    marks: Boolean = true,
    fullScreen: Boolean = true,
) {
    // Right-aligned column, so the zoom stepper under the buttons lines up with their right edge.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Mark is left out in voice-over-only mode and when marks is false.
            if (!voiceoverOnly && marks) {
                ViewingButton(
                    Icons.Outlined.RateReview, t("Mark", "标记"),
                    enabled = canMark, onClick = onMark,
                )
            }
            // The zoom button shows as selected while the stepper is open.
            if (pictureTools && !voiceoverOnly) {
                ViewingButton(
                    Icons.Rounded.Search, t("Zoom", "缩放"),
                    selected = zoomOpen,
                    onClick = onZoom,
                )
            }
            // Full screen depends only on pictureTools and fullScreen, so it still appears in
            // voice-over-only mode.
            if (pictureTools && fullScreen) {
                ViewingButton(
                    Icons.Rounded.Fullscreen, t("Full screen", "全屏"),
                    onClick = onFullScreen,
                )
            }
        }
        // The stepper follows zoomOpen but is never shown in voice-over-only mode.
        if (zoomOpen && !voiceoverOnly) {
            ZoomStepper(scale, zoomEnabled, onZoomOut, onReset, onZoomIn)
        }
    }
}


/**
 * A viewing disc holding [icon] that steps on tap and scans while held; the icon dims
 * when the button is not [enabled].
 */
@Composable
fun StepScanButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    onStep: () -> Unit,
    onScan: (Long) -> Unit,
    ) {
    // The disc is StepScanSize across; the description and both callbacks go to stepScan.
    Box(
        modifier = Modifier
            .size(StepScanSize)
            .viewingDisc()
            .stepScan(description, enabled, onStep, onScan),
        contentAlignment = Alignment.Center
    ) {
        // The icon has no description of its own and only changes tint when disabled.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (enabled) Pose.onVideo else Pose.textDisabled
        )
    }
}

/** Appelle onHide après delayMs tant que active est vrai ; chaque nouveau toucher relance le délai. */
@Composable
fun ViewingAutoHide(
    active: Boolean,
    touches: Int,
    delayMs: Long = 3_000,
    onHide: () -> Unit,
) {
    // onHide is read through updated state, so a new callback passed during the delay is the one
    // that runs.
    val hide by rememberUpdatedState(onHide)
    // Keyed on active and touches: any change cancels the running delay and starts a new one, so
    // bumping touches restarts the countdown.
    LaunchedEffect(active, touches) {
        // When inactive nothing is scheduled, and a delay that was already running has been
        // cancelled by the restart.
        if (!active) return@LaunchedEffect
        delay(delayMs)
        hide()
    }
}

/**
 * Pill-shaped progress bar for the viewing overlays; it keeps its callbacks and playing flag in
 * updated state and hands drawing, labels and gestures to viewingProgressBarContent.
 */
@Composable
fun ViewingProgressBar(bar: ViewingBar, modifier: Modifier = Modifier) {
    // Local-only drag position: null = not dragging, so the head follows positionMs.
    val drag = remember { mutableStateOf<Long?>(null) }

    val span = bar.window
    // A window with no length disables seeking and greys the head.
    val enabled = span.last > span.first

    // rememberUpdatedState so long-lived coroutines always call the
    // CURRENT callbacks rather than the ones captured on first composition.
    val onSeek = rememberUpdatedState(bar.onSeek)
    val onScrubStart = rememberUpdatedState(bar.onScrubStart)
    val onScrubEnd = rememberUpdatedState(bar.onScrubEnd)
    // Current playing flag, read lazily by the bar's content.
    val playingNow = rememberUpdatedState(bar.playing)

    // Throttled live seek: while the head is being dragged, seek the player
    // no more often than every 150 ms.
    LaunchedEffect(dragMs(drag) != null) {
        // Runs while a drag time is set; the effect's key flips when dragging starts or ends, so
        // the loop starts with a drag and is cancelled when it ends.
        while (dragMs(drag) != null) {
            // Each pass seeks to the latest drag time through the current callback, then waits 150
            // ms.
            dragMs(drag)?.let { currentSeek(onSeek)(it) }
            delay(150)
        }
    }

    // Head position: during drag show the in-flight local value; otherwise follow
    // positionMs. Clamp to the window.
    val headMs = (dragMs(drag) ?: bar.positionMs).coerceIn(span)

    // Drop ticks that fall outside the window.
    val windowTicks = bar.ticks.filter { it.ms in span }

    val labelStyle = MaterialTheme.typography.labelMedium
    val headColor = if (enabled) Pose.onVideo else Pose.textDisabled
    val trackColor = Pose.textDisabled
    val tickOwn = Pose.gold
    val tickOther = Pose.onVideo2
    val headShadow = Pose.black.copy(alpha = 0.35f)
    val headFill = Pose.onVideo

    BoxWithConstraints(modifier.height(40.dp)) {
        // The dragged flag given to the content is remembered here, so it survives recomposition
        // of this bar.
        viewingProgressBarContent(
            headMs,
            bar,
            span,
            labelStyle,
            enabled,
            playingNow,
            onScrubStart,
            onSeek,
            onScrubEnd,
            trackColor,
            headFill,
            windowTicks,
            tickOwn,
            tickOther,
            headColor,
            remember { mutableStateOf(false) },
            headShadow,
        )
    }
}

/**
 * Reads the local drag time; null means not dragging.
 */
private fun dragMs(drag: MutableState<Long?>): Long? {
    return drag.value
}

private fun setDragMs(drag: MutableState<Long?>, value: Long?) {
    drag.value = value
}

/**
 * Returns the seek callback current at the time of the call, not the one from first composition.
 */
private fun currentSeek(onSeek: State<(Long) -> Unit>): (Long) -> Unit {
    return onSeek.value
}

private fun currentScrubStart(onScrubStart: State<() -> Unit>): () -> Unit {
    return onScrubStart.value
}

private fun currentScrubEnd(onScrubEnd: State<(Boolean) -> Unit>): (Boolean) -> Unit {
    return onScrubEnd.value
}

/**
 * Reads the current playing flag at call time.
 */
private fun isPlayingNow(playingNow: State<Boolean>): Boolean {
    return playingNow.value
}

/** 進行バーの中身。前後の時刻、シーク用のキャンバス、マーク移動ボタンを幅に合わせて並べる。 */
@Composable
private fun BoxWithConstraintsScope.viewingProgressBarContent(
  shown: Long,
  bar: ViewingBar,
  span: LongRange,
  label: TextStyle,
  enabled: Boolean,
  playingNow: State<Boolean>,
  scrubStart: State<() -> Unit>,
  seek: State<(Long) -> Unit>,
  scrubEnd: State<(Boolean) -> Unit>,
  trackColor: Color,
  headFill: Color,
  ticks: List<TimelineTick>,
  tickOwn: Color,
  tickOther: Color,
  headColor: Color,
  dragged: MutableState<Boolean>,
  headShadow: Color
) {
  // The measurer sizes the time labels so progressFit can budget their width before layout.
  val measurer = rememberTextMeasurer()
  val density = LocalDensity.current
  fun widthOf(s: String, style: TextStyle): Dp = with(density) {
    measurer.measure(s, style, maxLines = 1).size.width.toDp()
  }
  preciseMediaTime(shown - bar.origin)
  // End time of the window relative to origin; both label widths are measured from this text.
  val tail = preciseMediaTime(span.endInclusive - bar.origin)
  val full = label
  val small = MaterialTheme.typography.labelSmall
  // 幅は両方とも全体の長さの表記で測る
  val t1 = widthOf(tail, full)
  val t2 = widthOf(tail, full)
  val t1s = widthOf(tail, small)
  val t2s = widthOf(tail, small)
  // Picks the padding, gap, label count and label size that leave the track at least
  // ProgressTrackMin.
  val fit = progressFit(maxWidth, bar.markNav != null, t1, t2, t1s, t2s)
  Row(
    Modifier
      .fillMaxSize()
      .clip(CircleShape)
      .background(Pose.videoChip)
      .border(1.5.dp, Pose.videoChipEdge, CircleShape)
      .padding(horizontal = fit.pad),
    horizontalArrangement = Arrangement.spacedBy(fit.gap),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Mark navigation buttons, when present, sit at the very ends of the pill, outside the time
    // labels.
    bar.markNav?.let { nav ->
      MarkStepButton(nav, -1, Modifier.size(MarkNavWidth), Pose.onVideo)
    }
    // The current time shows from one label up, the end time only with two; both switch to the
    // small style when the fit is compact.
    if (fit.times >= 1) Text(
      text = preciseMediaTime(shown - bar.origin),
      color = Pose.onVideo,
      maxLines = 1,
      style = if (fit.small) small else full
    )
    Canvas(
      Modifier
        .weight(1f)
        .fillMaxHeight()
        .semantics {
          contentDescription = t("Progress", "进度")
          progressBarRangeInfo = ProgressBarRangeInfo(
            shown.toFloat(), span.first.toFloat()..span.last.toFloat()
          )
          // Spoken value is the current time relative to origin, while the range info keeps
          // absolute times.
          stateDescription = preciseMediaTime(shown - bar.origin)
          if (!enabled) disabled()
          // Refused while disabled; otherwise the same save, scrubStart, clamped seek, scrubEnd
          // order as a drag.
          setProgress { target ->
            if (!enabled) {
              false
            } else {
              val was = playingNow.value
              scrubStart.value()
              seek.value(target.toLong().coerceIn(span))
              scrubEnd.value(was)
              true
            }
          }
        }
        .pointerInput(enabled, span) {
          // Keyed on enabled and span, so the gesture handler restarts when either changes; while
          // disabled no gestures are handled.
          if (!enabled) return@pointerInput
          // 横位置を範囲内の時刻に直す
          fun timeAt(x: Float): Long {
            // Maps x to a time by its fraction of the canvas width, with the width floored at 1;
            // toLong truncates. Example: span 0..10000, width 400 px, x 100: 0.25 gives 2500.
            val frac = (x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
            return (span.first + (frac * (span.last - span.first)).toLong()).coerceIn(span)
          }
          // The playing flag is captured at drag start and given back on end and cancel alike.
          var was = false
          // Drag start seeks at once to where the finger went down; each move consumes its change
          // before seeking, so enclosing handlers do not also react.
          detectDragGestures(
            onDragStart = { offset ->
              was = playingNow.value
              dragged.value = true
              scrubStart.value()
              seek.value(timeAt(offset.x))
            },
            onDragEnd = {
              dragged.value = false
              scrubEnd.value(was)
            },
            onDragCancel = {
              dragged.value = false
              scrubEnd.value(was)
            },
            onDrag = { change, _ ->
              change.consume()
              seek.value(timeAt(change.position.x))
            }
          )
        },
      onDraw = {
        drawViewingProgressBar(
          span, shown, trackColor, headFill, ticks, tickOwn, tickOther, headShadow, headColor,
          shown.takeIf { dragged.value }
        )
      }
    )
    if (fit.times >= 2) Text(
      text = preciseMediaTime(span.endInclusive - bar.origin),
      color = Pose.onVideo,
      maxLines = 1,
      style = if (fit.small) small else full
    )
    bar.markNav?.let { nav ->
      MarkStepButton(nav, 1, Modifier.size(MarkNavWidth), Pose.onVideo)
    }
  }
}

/** Draws the viewing progress bar: the full track, the part filled up to the head, the mark
 *  ticks, and the head with its shadow. Track and head grow while [dragged] is set. */
private fun DrawScope.drawViewingProgressBar(
    span: LongRange,
    shown: Long,
    trackColor: Color,
    headFill: Color,
    ticks: List<TimelineTick>,
    tickOwn: Color,
    tickOther: Color,
    headShadow: Color,
    headColor: Color,
    dragged: Long?,
) {
    // Track and head are centred vertically; the track grows from 4dp to 6dp while dragged.
    val midY = size.height / 2f
    val h = if (dragged != null) 6.dp.toPx() else 4.dp.toPx()
    // Unlike the review strip, there is no inset: the window maps onto the full canvas width, and
    // the round caps reach half a stroke past each end.
    val headX = size.width * windowFraction(span, shown)
    drawLine(
        color = trackColor,
        start = Offset(0f, midY),
        end = Offset(size.width, midY),
        strokeWidth = h,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = headFill,
        start = Offset(0f, midY),
        end = Offset(headX, midY),
        strokeWidth = h,
        cap = StrokeCap.Round,
    )
    // Mark ticks use the same window mapping as the playhead.
    ticks.forEach { tick ->
        val color = if (tick.own) tickOwn else tickOther
        // Ticks use the same mapping as the head; each is 2dp wide and 10dp tall, centred on its
        // time and on the track.
        val x = size.width * windowFraction(span, tick.ms) - 1.dp.toPx()
        drawRoundRect(
            color = color,
            topLeft = Offset(x, midY - 5.dp.toPx()),
            size = Size(2.dp.toPx(), 10.dp.toPx()),
            cornerRadius = CornerRadius(1.dp.toPx()),
        )
    }
    // The thumb grows from 6dp to 9dp radius while dragged; its shadow, 1dp larger, is drawn
    // first.
    val thumbSize = if (dragged != null) 9.dp.toPx() else 6.dp.toPx()
    drawCircle(color = headShadow, radius = thumbSize + 1.dp.toPx(), center = Offset(headX, midY))
    drawCircle(color = headColor, radius = thumbSize, center = Offset(headX, midY))
}

/** Picks the roomiest progress row layout that still leaves [ProgressTrackMin] for the track:
 *  full padding with both full labels, then compact padding with both compact labels, then
 *  with one compact label, and finally none. */
fun progressFit(
    available: Dp,
    nav: Boolean,
    label: Dp,
    secondLabel: Dp,
    compactLabel: Dp,
    compactSecondLabel: Dp,
): ProgressFit {
    // Navigation adds two fixed 40dp buttons and two more children for the gaps.
    val ends = if (nav) MarkNavWidth.value * 2f else 0f
    val endChildren = if (nav) 2 else 0

    // spacedBy puts a gap between neighbouring children, which here means one per end button and
    // label besides the track. Example with navigation and 50dp labels: 0 + 80 + 4*8 + 100 + 96 =
    // 308dp.
    fun need(times: Int, pad: Float, gap: Float, labels: Float) =
        2 * pad + ends + (endChildren + times) * gap + labels + ProgressTrackMin.value

    if (available.value >= need(2, if (nav) 0f else 16f, if (nav) 8f else 12f, label.value + secondLabel.value))
        // The roomy tier drops side padding when navigation buttons are at the ends, and uses 8dp
        // gaps with them or 12dp without.
        return ProgressFit(2, false, if (nav) 0.dp else 16.dp, if (nav) 8.dp else 12.dp)
    if (available.value >= need(2, 8f, 6f, compactLabel.value + compactSecondLabel.value))
        return ProgressFit(2, true, 8.dp, 6.dp)
    // With one label only the current time shows. Example with navigation and a 40dp compact
    // label: 16 + 80 + 3*6 + 40 + 96 = 250dp.
    if (available.value >= need(1, 8f, 6f, compactLabel.value)) return ProgressFit(1, true, 8.dp, 6.dp)
    // Fallback with no labels, returned even when the width is below the no-label need.
    return ProgressFit(0, true, 8.dp, 6.dp)
}

/** Viewing controls laid out over the whole available area, inset by 8.dp. */
@Composable
fun MaximizedViewingControls(
    visible: Boolean,
    playing: Boolean,
    enabled: Boolean,
    camera: String,
    speed: Float,
    looping: Boolean,
    scale: Float,
    onBack: () -> Unit,
    onExit: () -> Unit,
    onPlay: () -> Unit,
    onZoomOut: () -> Unit,
    onReset: () -> Unit,
    onZoomIn: () -> Unit,
    canMark: Boolean = false,
    onMark: (() -> Unit)? = null,
    speaker: (@Composable () -> Unit)? = null,
    onStepBack: (() -> Unit)? = null,
    onStepForward: (() -> Unit)? = null,
    onScan: ((Long) -> Unit)? = null,
    bar: ViewingBar? = null,
    canZoom: Boolean = true,
    extra: (@Composable () -> Unit)? = null,
    compact: Boolean = false,
    voiceover: Any? = null,
) {
    // Fills the area inside an 8dp inset; the controls inside fade in and out together with
    // visible.
    BoxWithConstraints(Modifier.fillMaxSize().padding(8.dp)) {
        AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween) {
                // The top row's arrow calls onExit; the camera name takes the remaining width and
                // the speaker sits at the right.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onExit) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                    Text(camera, modifier = Modifier.weight(1f), maxLines = 1)
                    speaker?.invoke()
                }
                // Extra content sits between the top row and the bottom controls.
                extra?.invoke()
                // The bottom controls are centred, with 6dp gaps when compact and 12dp otherwise.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(
                        if (compact) 6.dp else 12.dp,
                        Alignment.CenterHorizontally,
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each step button shows only when its callback is given, and all bottom
                    // buttons follow enabled.
                    onStepBack?.let {
                        IconButton(onClick = it, enabled = enabled) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
                        }
                    }
                    IconButton(onClick = onPlay, enabled = enabled) {
                        Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = null)
                    }
                    onStepForward?.let {
                        IconButton(onClick = it, enabled = enabled) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                        }
                    }
                    // The mark button needs both canMark and a callback.
                    if (canMark && onMark != null) {
                        IconButton(onClick = onMark, enabled = enabled) {
                            Icon(Icons.Filled.Flag, contentDescription = null)
                        }
                    }
                    // canZoom adds zoom out, reset and zoom in as a group.
                    if (canZoom) {
                        IconButton(onClick = onZoomOut, enabled = enabled) {
                            Icon(Icons.Filled.ZoomOut, contentDescription = null)
                        }
                        IconButton(onClick = onReset, enabled = enabled) {
                            Icon(Icons.Filled.Refresh, contentDescription = null)
                        }
                        IconButton(onClick = onZoomIn, enabled = enabled) {
                            Icon(Icons.Filled.ZoomIn, contentDescription = null)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Controls laid over a maximized clip: progress bar, back button, camera and speed chip, zoom
 * stepper, frame stepping, mark, exit, play and speaker.
 *
 * The exit and play buttons stay even when [visible] is false; everything else is hidden then.
 */
@Composable
private fun BoxWithConstraintsScope.maximizedViewingControls(
    visible: Boolean,
    bar: ViewingBar?,
    compact: Boolean,
    onMark: (() -> Unit)?,
    extra: (@Composable () -> Unit)?,
    canZoom: Boolean,
    scale: Float,
    enabled: Boolean,
    onZoomOut: () -> Unit,
    onReset: () -> Unit,
    onZoomIn: () -> Unit,
    onStepBack: (() -> Unit)?,
    onStepForward: (() -> Unit)?,
    onScan: ((Long) -> Unit)?,
    voiceover: VoiceoverSession?,
    onExit: () -> Unit,
    camera: String,
    speed: Float,
    looping: Boolean,
    canMark: Boolean,
    playing: Boolean,
    onPlay: () -> Unit,
    speaker: (@Composable () -> Unit)?,
) {
    // The progress bar needs both visible and a bar.
    if (visible && bar != null) {
        // Too narrow to sit between the bottom controls: the bar spans the full width above them.
        if (maxWidth < ViewingBarStackedBelow - 16.dp) {
            ViewingProgressBar(
                bar,
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(bottom = 72.dp),
            )
        } else {
            ViewingProgressBar(
                bar,
                Modifier
                    // Leave room at the ends for the bottom-left and bottom-right controls.
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(start = 136.dp, end = 188.dp, bottom = 12.dp),
            )
        }
    }
    if (visible) {
        Box(Modifier.align(Alignment.TopStart)) {
            // The back label depends on the voice-over state, one flag for a session that is not
            // recording and one for recording; the click goes through rememberSystemBack with
            // onExit.
            ViewingButton(
                Icons.Rounded.ArrowBack,
                fullScreenBackLabel(
                    true,
                    voiceover != null && voiceover !is VoiceoverSession.Recording,
                    voiceover is VoiceoverSession.Recording,
                ),
                onClick = rememberSystemBack(onExit),
            )
        }
        // The chip is left out in compact layouts; its start padding clears the back button.
        if (!compact) {
            // Chip between the back button and the top-right toolbar; it reserves room for
            // two toolbar buttons when a mark button or extra content is shown.
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(
                        start = ViewingButtonSize + 8.dp,
                        end = if (onMark == null && extra == null) {
                            // With no mark button or extra content, only the exit button sits at
                            // the top right, so one button plus 8dp is reserved.
                            ViewingButtonSize + 8.dp
                        } else {
                            2 * ViewingButtonSize + 12.dp
                        },
                    )
                    .height(ViewingButtonSize)
                    .padding(vertical = 8.dp)
                    .background(Pose.videoChip, CircleShape)
                    .border(1.5.dp, Pose.videoChipEdge, CircleShape)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    camera,
                    Modifier.weight(1f),
                    color = Pose.onVideo,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Speed with a multiplication sign, for example 1.5 shows as "1.5×".
                Text(
                    "${speed}\u00d7",
                    Modifier.padding(horizontal = 4.dp),
                    color = Pose.onVideo,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The loop icon appears only while looping and carries its own spoken label.
                if (looping) {
                    Icon(
                        Icons.Rounded.Repeat,
                        t("Loop on", "循环 开"),
                        Modifier.size(16.dp),
                        tint = Pose.onVideo,
                    )
                }
            }
        }
        // The zoom stepper sits at the bottom right, inside the 188dp the wide progress bar leaves
        // there.
        if (canZoom) {
            ZoomStepper(
                scale,
                enabled,
                onZoomOut,
                onReset,
                onZoomIn,
                Modifier.align(Alignment.BottomEnd),
            )
        }
        // The step/scan discs need all three callbacks, and appear at the middle of the left and
        // right edges.
        if (onStepBack != null && onStepForward != null && onScan != null) {
            Box(Modifier.align(Alignment.CenterStart).padding(start = 4.dp)) {
                // The back disc negates the scan offset; remember keyed on onScan keeps the lambda
                // stable until onScan changes.
                val stepBack = remember(onScan) { { step: Long -> onScan(-step) } }
                StepScanButton(
                    Icons.Rounded.ChevronLeft,
                    t("Back 0.1 s", "后退 0.1 秒"),
                    enabled,
                    onStepBack,
                    stepBack,
                )
            }
            Box(Modifier.align(Alignment.CenterEnd).padding(end = 4.dp)) {
                val stepForward = remember(onScan) { { step: Long -> onScan(step) } }
                StepScanButton(
                    Icons.Rounded.ChevronRight,
                    t("Forward 0.1 s", "前进 0.1 秒"),
                    enabled,
                    onStepForward,
                    stepForward,
                )
            }
        }
    }
    // This row is composed whatever visible says; only the mark button and extra content inside it
    // depend on visible.
    Row(
        modifier = Modifier
            .align(Alignment.TopEnd),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Mark shows only while visible and with a callback; canMark only enables it.
        if (visible && onMark != null) {
            ViewingButton(
                Icons.Outlined.RateReview,
                t("Mark", "标记"),
                enabled = canMark,
                onClick = onMark,
            )
        }
        if (visible) extra?.invoke()
        // Exit full screen is never hidden, so the overlay can always be left.
        ViewingButton(
            Icons.Rounded.FullscreenExit,
            t("Exit full screen", "退出全屏"),
            onClick = onExit,
        )
    }
    // The play button is not gated on visible; the speaker is.
    Row(
        modifier = Modifier.align(Alignment.BottomStart),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and spoken label switch together between pause and play.
        val icon = if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow
        val description = if (playing) t("Pause", "暂停") else t("Play", "播放")
        ViewingButton(
            icon,
            description,
            TransportPlaySize,
            enabled = enabled,
            onClick = onPlay,
        )
        // The speaker joins the play button only while visible.
        if (visible && speaker != null) speaker()
    }
}

/** Speeds offered by the player; inside a watch room the shared watch speeds are used instead. */
fun playerSpeedsFor(inWatchRoom: Boolean): List<Float> = if (inWatchRoom) WATCH_SPEEDS else PLAYER_SPEEDS

// Restart scopes: each one re-runs its control with the captured arguments and updated change flags.

private fun `MarkStepButton_ww6aTOc$lambda$3`(nav: MarkNav, step: Int, modifier: Modifier, color: Long, changed: Int, defaults: Int, composer: Composer, force: Int) {
    // The colour arrives as a Long and is rebuilt with Color(color.toULong()) before the call.
    MarkStepButton(nav, step, modifier, Color(color.toULong()), composer, updateChangedFlags(changed or 1), defaults)
}

private fun `MaximizedViewingControls$lambda$1`(visible: Boolean, playing: Boolean, muted: Boolean, title: String, speed: Float, looping: Boolean, zoom: Float, onPlay: () -> Unit, onPause: () -> Unit, onBack: () -> Unit, onForward: () -> Unit, onMute: () -> Unit, onLoop: () -> Unit, showShare: Boolean, onShare: () -> Unit, overlay: (Composer, Int) -> Unit, onMore: () -> Unit, onClose: () -> Unit, onSpeedChange: (Float) -> Unit, bar: ViewingBar, showBar: Boolean, topActions: (Composer, Int) -> Unit, dimmed: Boolean, state: Any?, changed: Int, changed1: Int, changed2: Int, defaults: Int, composer: Composer, force: Int) {
    MaximizedViewingControls(visible, playing, muted, title, speed, looping, zoom, onPlay, onPause, onBack, onForward, onMute, onLoop, showShare, onShare, overlay, onMore, onClose, onSpeedChange, bar, showBar, topActions, dimmed, state, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1), updateChangedFlags(changed2), defaults)
}

private fun `PlayerTopBar$lambda$4`(clip: Clip, title: String, onBack: () -> Unit, onShare: () -> Unit, onRename: (String) -> Unit, showBack: Boolean, showShare: Boolean, onInfo: () -> Unit, showInfo: Boolean, onSearchChange: (String) -> Unit, actions: (Any?, Composer, Int) -> Unit, onMore: () -> Unit, searchQuery: String, favorite: Boolean, searching: Boolean, compact: Boolean, onToggleFavorite: () -> Unit, changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int) {
    PlayerTopBar(clip, title, onBack, onShare, onRename, showBack, showShare, onInfo, showInfo, onSearchChange, actions, onMore, searchQuery, favorite, searching, compact, onToggleFavorite, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1), defaults)
}

private fun `ReviewIcon$lambda$2`(icon: ImageVector, description: String, enabled: Boolean, active: Boolean, caption: String, expanded: Boolean, status: String, dimmed: Boolean, onClick: () -> Unit, changed: Int, defaults: Int, composer: Composer, force: Int) {
    ReviewIcon(icon, description, enabled, active, caption, expanded, status, dimmed, onClick, composer, updateChangedFlags(changed or 1), defaults)
}

private fun `ReviewMenuItem$lambda$3`(icon: ImageVector, text: String, enabled: Boolean, checked: Boolean?, sub: String, group: Boolean, destructive: Boolean, onClick: () -> Unit, changed: Int, defaults: Int, composer: Composer, force: Int) {
    ReviewMenuItem(icon, text, enabled, checked, sub, group, destructive, onClick, composer, updateChangedFlags(changed or 1), defaults)
}

private fun `ReviewTimeline$lambda$30`(position: Long, duration: Long, playing: Boolean, onScrub: (Long) -> Unit, onScrubEnd: () -> Unit, onSeek: (Long) -> Unit, marks: List<Long>, visibleRange: LongRange, trimRange: LongRange, trimming: Boolean, keyframeMarks: List<Long>, markIn: Long?, markOut: Long?, thumbnail: ImageBitmap, frameCount: Int, loopRange: LongRange, editing: TrimEditing, onTrimChange: (Long, Long) -> Unit, onZoom: (Long) -> Unit, nudgeMillis: Long, contactFrames: Boolean, frame: ClipFrame, onFrameSelect: (Long) -> Unit, onDragStart: () -> Unit, nav: MarkNav, overlay: (Composer, Int) -> Unit, canMark: Boolean, dimmed: Boolean, changed: Int, changed1: Int, changed2: Int, defaults: Int, composer: Composer, force: Int) {
    ReviewTimeline(position, duration, playing, onScrub, onScrubEnd, onSeek, marks, visibleRange, trimRange, trimming, keyframeMarks, markIn, markOut, thumbnail, frameCount, loopRange, editing, onTrimChange, onZoom, nudgeMillis, contactFrames, frame, onFrameSelect, onDragStart, nav, overlay, canMark, dimmed, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1), updateChangedFlags(changed2), defaults)
}

private fun `ReviewTransport$lambda$10`(playing: Boolean, speed: Float, loop: Boolean, tool: ReviewTool, canUndo: Boolean, canRedo: Boolean, canTrim: Boolean, canMark: Boolean, canShare: Boolean, selected: Boolean, onSpeedChange: (Float) -> Unit, speeds: List<Float>, onPlay: () -> Unit, onToggleLoop: () -> Unit, onUndo: () -> Unit, onRedo: () -> Unit, onTrim: () -> Unit, onShare: () -> Unit, toolMenu: (Any?, Composer, Int) -> Unit, onSelectTool: (ReviewTool) -> Unit, showSelector: Boolean, dimmed: Boolean, changed: Int, changed1: Int, changed2: Int, defaults: Int, composer: Composer, force: Int) {
    ReviewTransport(playing, speed, loop, tool, canUndo, canRedo, canTrim, canMark, canShare, selected, onSpeedChange, speeds, onPlay, onToggleLoop, onUndo, onRedo, onTrim, onShare, toolMenu, onSelectTool, showSelector, dimmed, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1), updateChangedFlags(changed2), defaults)
}

private fun `ReviewTransport$lambda$8`(playing: Boolean, speed: Float, loop: Boolean, tool: ReviewTool, canUndo: Boolean, canRedo: Boolean, canTrim: Boolean, canMark: Boolean, canShare: Boolean, selected: Boolean, onSpeedChange: (Float) -> Unit, speeds: List<Float>, onPlay: () -> Unit, onToggleLoop: () -> Unit, onUndo: () -> Unit, onRedo: () -> Unit, onTrim: () -> Unit, onShare: () -> Unit, toolMenu: (Any?, Composer, Int) -> Unit, onSelectTool: (ReviewTool) -> Unit, showSelector: Boolean, dimmed: Boolean, changed: Int, changed1: Int, changed2: Int, defaults: Int, composer: Composer, force: Int) {
    ReviewTransport(playing, speed, loop, tool, canUndo, canRedo, canTrim, canMark, canShare, selected, onSpeedChange, speeds, onPlay, onToggleLoop, onUndo, onRedo, onTrim, onShare, toolMenu, onSelectTool, showSelector, dimmed, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1), updateChangedFlags(changed2), defaults)
}

private fun `StepScanButton$lambda$1`(icon: ImageVector, description: String, enabled: Boolean, onStep: () -> Unit, onScan: (Long) -> Unit, changed: Int, composer: Composer, force: Int) {
    StepScanButton(icon, description, enabled, onStep, onScan, composer, updateChangedFlags(changed or 1))
}

private fun `ViewingAutoHide$lambda$2`(active: Boolean, touches: Int, delayMs: Long, onHide: () -> Unit, changed: Int, defaults: Int, composer: Composer, force: Int) {
    ViewingAutoHide(active, touches, delayMs, onHide, composer, updateChangedFlags(changed or 1), defaults)
}

private fun `ViewingButton_osbwsH8$lambda$2`(icon: ImageVector, description: String, size: Float, enabled: Boolean, selected: Boolean?, onClick: () -> Unit, changed: Int, defaults: Int, composer: Composer, force: Int) {
    // The size arrives as a raw Float and is wrapped back into Dp for ViewingButton.
    ViewingButton(icon, description, Dp(size), enabled, selected, onClick, composer, updateChangedFlags(changed or 1), defaults)
}

private fun `ViewingProgressBar$lambda$10`(bar: ViewingBar, modifier: Modifier, changed: Int, defaults: Int, composer: Composer, force: Int) {
    ViewingProgressBar(bar, modifier, composer, updateChangedFlags(changed or 1), defaults)
}

private fun `ViewingTopActions$lambda$1`(bulkEligible: Boolean, onBulkSelect: () -> Unit, slideshow: Boolean, onSlideshow: () -> Unit, zoom: Float, swipeEnabled: Boolean, onCycleSwipe: () -> Unit, onCycleFilter: () -> Unit, onInfo: () -> Unit, onClose: () -> Unit, modifier: Modifier, showTitle: Boolean, uncategorizedWarning: Boolean, dimmed: Boolean, compact: Boolean, changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int) {
    ViewingTopActions(bulkEligible, onBulkSelect, slideshow, onSlideshow, zoom, swipeEnabled, onCycleSwipe, onCycleFilter, onInfo, onClose, modifier, showTitle, uncategorizedWarning, dimmed, compact, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1), defaults)
}

private fun `ZoomStepper_au3_HiA$lambda$1`(zoom: Float, enabled: Boolean, onZoomIn: () -> Unit, onZoomOut: () -> Unit, onReset: () -> Unit, modifier: Modifier, maxZoom: Float, changed: Int, defaults: Int, composer: Composer, force: Int) {
    ZoomStepper_au3_HiA(zoom, enabled, onZoomIn, onZoomOut, onReset, modifier, maxZoom, composer, updateChangedFlags(changed or 1), defaults)
}
