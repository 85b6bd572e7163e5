package video.pose.app.ui.album.player

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import video.pose.app.ui.album.compare.CompareView
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import kotlin.math.max

/**
 * The comparison stage: one pane per clip in [view]. A maximized view or a
 * single clip shows only the active pane; two clips sit side by side, or are
 * stacked in portrait; three or four clips fill a 2×2 grid. The lock chip
 * floats over the center, or sits between the stacked panes in portrait.
 *
 * @param pane draws one clip's image.
 * @param lockEnabled whether the lock chip responds to taps.
 * @param playbackChip drawn top-end on the active pane.
 * @param zoomPill drawn bottom-start on the active pane.
 * @param onTransform receives a pane's centroid, pan and zoom. Null disables it.
 * @param zoomScale a pane's current zoom; above 1 a one-finger drag pans it.
 */
@Composable
fun CompareSeam(
    view: CompareView,
    labels: List<String>,
    locked: Boolean,
    maximized: Boolean,
    onSelectPane: (Int) -> Unit,
    onToggleLock: () -> Unit,
    modifier: Modifier = Modifier,
    lockEnabled: Boolean = true,
    playbackChip: @Composable (() -> Unit)? = null,
    zoomPill: @Composable (() -> Unit)? = null,
    onTransform: ((Int, Offset, Offset, Float) -> Unit)? = null,
    zoomScale: (Int) -> Float = { 1f },
    pane: @Composable (Int) -> Unit,
) {
    val count = view.offsetsUs.size
    // With no clips only the empty stage is drawn, and nothing below runs with a zero count.
    if (count == 0) return Box(modifier.fillMaxSize())

    val active = compareActive(view.focus, count, locked)
    val landscape = LocalConfiguration.current.orientation ==
        Configuration.ORIENTATION_LANDSCAPE
    // Only two clips in portrait, not maximized, are stacked. Landscape pairs go side by side.
    val stacked = !maximized && count == 2 && !landscape
    val cell = SeamCell(active, labels, maximized || count == 1, onSelectPane,
        playbackChip, zoomPill, onTransform, zoomScale, pane, stacked)
    Box(modifier.fillMaxSize().background(Pose.stage), Alignment.TopStart) {
        // The offset shown on the chip belongs to the active pane.
        val lock = seamOffsetUs(view, active.active, locked)
        if (maximized || count == 1) cell.Draw(active.active, Modifier.fillMaxSize())
        else if (stacked) SeamPortraitPair(cell) { m -> CompareLockChip(locked, lock, lockEnabled, onToggleLock, m) }
        else if (count == 2) SeamRow(cell) else SeamGrid(cell, count)
        // A stacked pair places its own lock chip inside the pair layout, so it is excluded here
        // to avoid a second chip.
        if (!maximized && count >= 2 && !stacked)
            // The row and the grid float the lock chip over their center.
            CompareLockChip(locked, lock, lockEnabled, onToggleLock,
                Modifier.align(Alignment.Center))
    }
}

/** Two clips side by side. */
@Composable private fun SeamRow(cell: SeamCell) =
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(SeamGap),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights split the width evenly, less the gap.
        cell.Draw(0, Modifier.weight(1f).fillMaxHeight())
        cell.Draw(1, Modifier.weight(1f).fillMaxHeight())
    }

/** Three or four clips in a 2×2 grid. */
@Composable
private fun SeamGrid(cell: SeamCell, count: Int) = Column(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.spacedBy(SeamGap),
    horizontalAlignment = Alignment.Start,
) {
    // Both rows weigh 1, so each takes half of the height.
    Row(
        Modifier.weight(1f).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SeamGap),
        verticalAlignment = Alignment.Top,
    ) {
        cell.Draw(0, Modifier.weight(1f).fillMaxHeight())
        cell.Draw(1, Modifier.weight(1f).fillMaxHeight())
    }
    Row(
        Modifier.weight(1f).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SeamGap),
        verticalAlignment = Alignment.Top,
    ) {
        cell.Draw(2, Modifier.weight(1f).fillMaxHeight())
        // With three clips an empty cell keeps the third pane at half width.
        if (count >= 4) cell.Draw(3, Modifier.weight(1f).fillMaxHeight())
        else Box(Modifier.weight(1f))
    }
}

/**
 * One clip's pane: its image, the frame when active beside others, its tag, and the active pane's
 * chrome.
 */
@Composable
internal fun SeamPane(cell: SeamCell, index: Int, modifier: Modifier) {
    val active = cell.active.isActive(index)

    // Alone, there is nothing to compare against, so no frame.
    val frame = active && !cell.alone
    Box(
        modifier.clipToBounds()
            .then(if (frame) Modifier.border(ActiveFrame, Pose.primary) else Modifier)
            .paneInput(cell, index, active),
        Alignment.TopStart,
    ) {
        Box(Modifier.fillMaxSize()) { cell.pane(index) }
        // The inner ring is inset by the frame width, so it sits just inside the primary border.
        if (frame) Box(
            Modifier.fillMaxSize().padding(ActiveFrame)
                .border(1.5.dp, Pose.surface),
        )
        // Every pane's tag carries its letter, then its file name.
        PaneTag(index, cell.labels.getOrNull(index).orEmpty(), active,
            Modifier.align(Alignment.TopStart).padding(10.dp))
        // When the chrome is hoisted, the enclosing layout places it instead, so it is never drawn
        // twice.
        if (active && !cell.hoistedChrome) ActivePaneChrome(cell)
    }
}

/** The pane's pointer input ([paneGestures]), its tab semantics and its test tag. */
@Composable
private fun Modifier.paneInput(cell: SeamCell, idx: Int, active: Boolean): Modifier {
    // The pointerInput below is keyed only on the index, so its coroutine keeps running when these
    // callbacks change. Reading them through updated state gives the latest ones on each event.
    val select by rememberUpdatedState(cell.onSelect)
    val transform by rememberUpdatedState(cell.onTransform)
    val zoom by rememberUpdatedState(cell.zoomScale)
    val letter = paneLetter(idx)
    val name = cell.labels.getOrNull(idx).orEmpty()
    return this
        .pointerInput(idx) {
            paneGestures(idx, onTap = { select(idx) }, transform = { transform }, zoomed = { zoom(idx) })
        }
        .semantics(mergeDescendants = false) {
            contentDescription = t("Video {a}, {b}", "视频 {a}，{b}", "a" to letter, "b" to name)
            role = Role.Tab
            selected = active
            // Returning true reports the action as handled.
            onClick {
                select(idx)
                true
            }
        }
        .testTag("compare-seam-pane-$idx")
}

/**
 * One pane's pointer stream. A touch that stays within touch slop and never
 * adds a second finger is a tap. Two fingers, or one finger dragging a zoomed
 * pane past touch slop, transform the pane when no change was consumed yet.
 * [transform] and [zoomed] are read per event, so the handler never sees
 * stale values.
 */
internal suspend fun PointerInputScope.paneGestures(
    index: Int,
    onTap: () -> Unit,
    transform: () -> ((Int, Offset, Offset, Float) -> Unit)?,
    zoomed: () -> Float,
) = awaitEachGesture {
    awaitFirstDown(requireUnconsumed = false)
    var slop = 0f
    var multi = false
    var tap = true

    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }
        // Once a second finger is seen, the gesture stays multi-touch until every finger lifts,
        // even if it ends with one finger down.
        if (pressed >= 2) multi = true
        val pan = event.calculatePan()
        // Only a single finger that never had company counts toward slop.
        if (pressed == 1 && !multi) slop += pan.getDistance()
        if (slop > viewConfiguration.touchSlop || multi) tap = false
        val t = transform()
        // If a child or an earlier handler consumed any change in this event, the pane neither
        // pans nor zooms.
        val unconsumed = event.changes.none { it.isConsumed }
        val mine = unconsumed && (pressed >= 2 ||
            (pressed == 1 && zoomed() > 1f && slop > viewConfiguration.touchSlop))
        if (t != null && mine) {
            val zoom = event.calculateZoom()
            val centroid = event.calculateCentroid(useCurrent = true)
            // The centroid is unspecified when no pointer is pressed. A frame with no zoom and no
            // pan is not reported.
            if (centroid.isSpecified && (zoom != 1f || pan != Offset.Zero)) {
                t(index, centroid, pan, zoom)
                // Only moved changes are consumed, so handlers that run later see this motion as
                // taken.
                for (it in event.changes)
                    if (it.positionChanged()) it.consume()
            }
        }
        // The gesture ends only when every finger is up. The tap is decided after release.
        if (event.changes.none { it.pressed }) break
    }
    // Any transform sets `multi` or passes slop first, so a gesture that transformed the pane
    // never also selects it.
    if (tap) onTap()
}

/** The active pane's playback chip and zoom pill. */
@Composable
private fun BoxScope.ActivePaneChrome(cell: SeamCell) {
    // Playback chip at the top end, zoom pill at the bottom start.
    cell.playbackChip?.let { chip ->
        Box(Modifier.align(Alignment.TopEnd).padding(PlaybackInset)) { chip() }
    }
    cell.zoomPill?.let { pill ->
        Box(Modifier.align(Alignment.BottomStart).padding(StepperInset)) { pill() }
    }
}

/**
 * Two portrait panes stacked, each taking half the height. Only the active
 * pane wears its playback chip and zoom pill, and the lock chip sits between
 * them, vertically centered on the stage.
 */
@Composable
private fun SeamPortraitPair(cell: SeamCell, lockChip: @Composable (Modifier) -> Unit) {
    val active = cell.active.active

    // Keyed on `active`: it decides which half the chrome is placed in.
    val model = remember(active) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                fun slot(id: PairSlot) = measurables.firstOrNull { it.layoutId == id }
                val width = constraints.maxWidth
                val height = constraints.maxHeight
                val gap = SeamGap.roundToPx()
                // Both halves are clamped at 0 so a stage shorter than the gap measures without
                // negative sizes. With height 1001 and gap 4, the top gets 498 and the bottom 499,
                // so the bottom takes the odd pixel.
                val topHeight = ((height - gap) / 2).coerceAtLeast(0)
                val bottomHeight = (height - gap - topHeight).coerceAtLeast(0)
                // The chrome is inset within the active half only. Pane 1's half starts below pane
                // 0 and the gap.
                val activeTop = if (active == 0) 0 else topHeight + gap
                val activeHeight = if (active == 0) topHeight else bottomHeight
                val stepperInset = StepperInset.roundToPx()
                val inset = PlaybackInset.roundToPx()

                // Each pane gets exactly its half, whatever its own size preference.
                val first = slot(PairSlot.Pane0)?.measure(Constraints.fixed(width, topHeight))
                val second = slot(PairSlot.Pane1)?.measure(Constraints.fixed(width, bottomHeight))
                val playback = slot(PairSlot.Playback)?.measure(
                    Constraints(
                        maxWidth = (width - inset * 2).coerceAtLeast(0),
                        maxHeight = (activeHeight - inset * 2).coerceAtLeast(0),
                    ),
                )
                val stepper = slot(PairSlot.Stepper)?.measure(
                    Constraints(
                        maxWidth = (width - stepperInset * 2).coerceAtLeast(0),
                        maxHeight = (activeHeight - stepperInset * 2).coerceAtLeast(0),
                    ),
                )

                // The lock chip goes in the span between the stepper and the playback chip.
                val leading = stepper?.let { stepperInset + it.width }
                val trailing = playback?.let { width - inset - it.width }
                val lane = seamLockLane(width, leading, trailing, SpanGap.roundToPx(), COMPARE_MIN_TARGET.roundToPx())
                // The chip is capped at the lane's width, and its height may use the whole stage.
                val lock = slot(PairSlot.Lock)?.measure(Constraints(maxWidth = lane.maxChipWidth, maxHeight = height))
                val x = lock?.let { lane.chipX(it.width) }
                return layout(width, height) {
                    first?.placeRelative(0, 0)
                    second?.placeRelative(0, topHeight + gap)
                    playback?.placeRelative(width - inset - playback.width, activeTop + inset)
                    stepper?.placeRelative(stepperInset, activeTop + activeHeight - stepperInset - stepper.height)
                    // The chip is centered on the full height, which puts it over the gap between
                    // the two halves.
                    if (lock != null && x != null) lock.placeRelative(x, (height - lock.height) / 2)
                }
            }
        }
    }

    Layout(
        {
            // The chip and pill are emitted only for the active pane, so each slot id appears at
            // most once.
            for (pane in 0 until 2) {
                cell.Draw(pane, Modifier.layoutId(if (pane == 0) PairSlot.Pane0 else PairSlot.Pane1))
                if (pane != active) continue
                cell.playbackChip?.let { chip ->
                    Box(Modifier.layoutId(PairSlot.Playback)) { chip() }
                }
                cell.zoomPill?.let { pill ->
                    Box(Modifier.layoutId(PairSlot.Stepper)) { pill() }
                }
            }
            // The lock chip is always emitted, even when no chrome surrounds it.
            lockChip(Modifier.layoutId(PairSlot.Lock))
        },
        Modifier.fillMaxSize(),
        measurePolicy = model,
    )
}

/** Minimum touch target for the compare controls. */
internal val COMPARE_MIN_TARGET = 48.dp
/**
 * The drawn pill is smaller than the 48dp hit target that wraps it in the chip.
 */
internal val LockChipDrawn = 40.dp

internal val LockChipHit = 48.dp

private val SeamGap = 4.dp // gap between panes
private val PlaybackInset = 8.dp // playback chip overlay inset
private val StepperInset = 10.dp // zoom pill overlay inset
private val SpanGap = 16.dp // lock chip's margin from the chrome beside it
private val ActiveFrame = 2.5.dp // active-pane frame width

/**
 * Where the portrait lock chip may sit: between the stepper's end and the
 * playback chip's start, [margin] clear of each. The chip may be as wide as
 * that span or [target], whichever is larger.
 */
internal fun seamLockLane(
    width: Int,
    stepperEnd: Int?,
    playbackStart: Int?,
    margin: Int,
    target: Int,
) = run {
    // Worked example: width 400, stepperEnd 120, playbackStart 300, margin 16 and target 48 give a
    // span of 136 to 284, 148 wide. A span narrower than 48 still allows a 48-wide chip. With no
    // stepper the span starts at 0. With no playback chip it runs to `width`.
    val hardLeft = stepperEnd ?: 0
    val hardRight = playbackStart ?: width
    val gapLeft = if (stepperEnd != null) hardLeft + margin else 0
    val gapRight = if (playbackStart != null) hardRight - margin else width
    SeamLockLane(gapLeft, gapRight, hardLeft, hardRight, max(gapRight - gapLeft, target))
}

/** One pane's identity: its letter, then its file name. */
@Composable
private fun PaneTag(idx: Int, name: String, active: Boolean, modifier: Modifier) {
    Row(
        modifier
            .clip(RoundedCornerShape(50))
            .background(Pose.videoChip)
            .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 5.dp)
            // The pane's own semantics already announce the letter and name.
            .clearAndSetSemantics {},
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            paneLetter(idx),
            color = if (active) Pose.primary else Pose.onVideo,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            name,
            modifier = Modifier.widthIn(max = 160.dp),
            color = Pose.onVideo,
            style = MaterialTheme.typography.labelLarge,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * The lock toggle: a padlock and, when known, the seam offset. Its spoken
 * state comes from [lockStateText]; while disabled it keeps its semantics but
 * drops the click action.
 */
@Composable
fun CompareLockChip(
    locked: Boolean,
    offsetUs: Long?,
    enabled: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val offset = offsetUs?.let(::seamOffsetText)
    val stateLabel = lockStateText(locked, offset)
    // `clearAndSetSemantics` replaces the semantics that `clickable` adds. For that reason the
    // role and click action are declared again below, and a disabled chip is marked with
    // `disabled()` rather than losing its node.
    val card = modifier
        .heightIn(min = LockChipHit)
        .widthIn(min = LockChipHit)
        .testTag("compare-lock-chip")
        .clickable(enabled = enabled, role = Role.Switch, onClick = onToggle)
        .clearAndSetSemantics {
            contentDescription = t("Lock", "锁定")
            this.stateDescription = stateLabel
            selected = locked
            role = Role.Switch
            if (enabled) onClick { onToggle(); true } else disabled()
        }
    Box(card, Alignment.Center) { LockChipFace(locked, offset, enabled) }
}

/**
 * The chip's padlock and offset, drawn inside [CompareLockChip]'s hit target.
 * A locked chip fills gold and draws a heavier ring; a disabled one greys its
 * ring and ink.
 */
@Composable
private fun LockChipFace(locked: Boolean, offset: String?, enabled: Boolean) {
    // The fill ignores `enabled`, so a disabled locked chip stays gold and only its ring and ink
    // grey out.
    val accent = when {
        locked -> Pose.gold
        else -> Pose.videoChip
    }
    val edge = when {
        !enabled -> Pose.divider
        locked -> Pose.onGold
        else -> Pose.videoChipEdge
    }
    val ink = when {
        !enabled -> Pose.textDisabled
        locked -> Pose.onGold
        else -> Pose.onVideo
    }
    val corners = RoundedCornerShape(50)
    Layout(
        content = {
            Icon(
                if (locked) Icons.Rounded.Lock else Icons.Rounded.LockOpen,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = ink,
            )
            if (offset != null) Text(
                offset,
                color = ink,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall,
            )
        },
        Modifier
            .heightIn(min = LockChipDrawn)
            .clip(corners)
            .background(accent)
            .border(
                if (locked) 2.5.dp else 1.5.dp,
                edge,
                corners,
            )
            .padding(horizontal = 14.dp),
        measurePolicy = remember {
            // Icon, then the offset text, centered vertically in one line.
            MeasurePolicy { measurables, constraints ->
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                val gap = 6.dp.roundToPx()
                // The icon is always the first child. The offset text is the optional second.
                val icon = measurables[0].measure(loose)
                val text = measurables.getOrNull(1)?.measure(
                    loose.copy(
                        maxWidth = if (loose.hasBoundedWidth) {
                            (loose.maxWidth - icon.width - gap).coerceAtLeast(0)
                        } else {
                            // An unbounded width stays unbounded, because subtracting from
                            // Infinity would give a false finite limit.
                            Constraints.Infinity
                        },
                    ),
                )
                // Worked example: a 60px icon, an 18px gap and 90px of text give a width of 168,
                // unless the incoming minimum is larger.
                val width = maxOf(constraints.minWidth, icon.width + (text?.let { gap + it.width } ?: 0))
                val height = maxOf(constraints.minHeight, icon.height, text?.height ?: 0)
                layout(width, height) {
                    icon.placeRelative(0, (height - icon.height) / 2)
                    text?.placeRelative(icon.width + gap, (height - text.height) / 2)
                }
            }
        },
    )
}

/** The chip's spoken state: locked, with the offset when known, or unlocked. */
fun lockStateText(locked: Boolean, offset: String?): String {
    // The offset is appended only when locked and known. The unlocked text never carries it.
    return if (locked) {
        if (offset == null) {
            t("Locked", "已锁定")
        } else {
            t("Locked \u00B7 {a}", "已锁定 \u00B7 {a}", "a" to offset)
        }
    } else {
        t(
            "Unlocked \u00B7 the active video steps on its own",
            "未锁定 \u00B7 当前视频单独逐帧",
        )
    }
}
