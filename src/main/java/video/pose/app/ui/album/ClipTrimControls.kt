package video.pose.app.ui.album

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.ClipTrims
import video.pose.app.album.RunTrim
import video.pose.app.album.TrimKey
import video.pose.app.album.TrimRange
import video.pose.app.ui.album.player.ApplyResult
import video.pose.app.ui.album.player.FrameStore
import video.pose.app.ui.album.player.FrameUndo
import video.pose.app.ui.album.player.applyFrameEdit
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t
import java.util.Locale
import kotlin.math.abs

/** Shortest span a handle drag may leave between the two ends. */
const val MIN_TRIM_MS = 500L

/** How far one nudge moves the active handle. */
const val NUDGE_MS = 100L

/**
 * The item-local playback window a trim covers: the first source of the trim's stream whose
 * overlap with the trim is a non-empty window.
 */
internal fun trimWindow(sources: List<ClipPlaybackSource?>, range: TrimRange): PlaybackLoop? {
    sources.forEachIndexed { index, source ->
        if (source?.streamId != range.streamId) return@forEachIndexed
        val local = source.localRangeUs(range.fromSourcePtsUs, range.toSourcePtsUs) ?: return@forEachIndexed
        // The source's local range is inclusive in microseconds, so one is added to its last value
        // to get an exclusive end before dividing down to ms: 2_000_000..4_999_999 gives
        // 2000..5000.
        val window = PlaybackLoop(index, local.first / 1000, (local.last + 1) / 1000)
        // Truncating to ms can collapse a short overlap to nothing (1_000_100..1_000_500 gives
        // 1000..1000); such a window is skipped and the next source of the same stream is tried.
        if (window.bMs > window.aMs) return window
    }
    return null
}

/**
 * Converts a wide-position range into a window local to the item `fromMs` falls in, by summing the
 * durations before that item, and ends it no later than that item's end.
 */
internal fun runTrimWindow(
    durationsMs: List<Long>,
    fromMs: Long,
    toMs: Long,
): PlaybackLoop? {
    if (durationsMs.isEmpty() || toMs <= fromMs) return null
    val item = clipSeek(durationsMs, fromMs).mediaItemIndex
    val base = runWidePosition(durationsMs, item, 0L) ?: return null
    val length = durationsMs.getOrNull(item) ?: return null
    // The item chosen for fromMs may end before fromMs; then there is no window rather than one
    // with a negative length.
    if (fromMs >= base + length) return null
    // The end is cut at the item's end, so a range running into the next item keeps only its first
    // item's part: durations [4000, 6000] with 3000..7000 give item 0, 3000..4000.
    val local = PlaybackLoop(item, fromMs - base, minOf(toMs, base + length) - base)
    return local.takeIf { it.bMs > it.aMs }
}

/** The wide-position band a window occupies on the run scrubber. */
internal fun windowBand(
    durationsMs: List<Long>,
    window: PlaybackLoop,
): LongRange? {
    val base = runWidePosition(durationsMs, window.item, window.aMs) ?: return null
    return base..(base + (window.bMs - window.aMs))
}

/**
 * Each angle's duration in ms: the reported one where there is one, else its source's duration.
 * When the counts disagree, the sources' durations are used throughout.
 */
internal fun angleDurations(reported: List<Long?>, sources: List<ClipPlaybackSource?>): List<Long?> =
    if (reported.size != sources.size) sources.map { it?.durationUs?.div(1000) }
    else reported.mapIndexed { index, ms -> ms ?: sources[index]?.durationUs?.div(1000) }

// ─── Trim overlay ────────────────────────────────────────────

internal fun trimBand(
    sources: List<ClipPlaybackSource?>,
    durationsMs: List<Long>,
    range: TrimRange,
): LongRange? {
    // The trim's band on the run scrubber; null when no source of the trim's stream gives a window
    // or the item's wide position is unknown.
    val window = trimWindow(sources, range) ?: return null
    val base = runWidePosition(durationsMs, window.item, window.aMs) ?: return null
    return base..(base + (window.bMs - window.aMs))
}

/**
 * The applied trim as the timeline's window, unless the whole view is asked for, the trim tool is
 * open without cropping, the loop tool is open, or the loop reaches outside the applied trim.
 */
internal fun timelineWindow(
    durationMs: Long,
    applied: LongRange?,
    wholeView: Boolean,
    tool: ReviewTool,
    loop: LongRange?,
    cropping: Boolean = false,
): LongRange =
    if (applied != null && !wholeView && (tool != ReviewTool.TRIM || cropping) && tool != ReviewTool.LOOP &&
        (loop == null || (loop.first >= applied.first && loop.last <= applied.last))
    ) applied else 0L..durationMs

internal fun draftTrimActive(tool: ReviewTool, focus: TrimFocus): Boolean =
    tool == ReviewTool.TRIM && focus == TrimFocus.TRIM

internal fun suggestionLineShown(tool: ReviewTool): Boolean = tool != ReviewTool.TRIM

/** `at` clamped into `band`; null when there is no band or `at` already lies inside it. */
internal fun clampToClip(at: Long, band: LongRange?): Long? =
    band?.takeIf { at !in it }?.let { at.coerceIn(it) }

internal fun trimClock(ms: Long): String {
    // Negative times show as 0:00; the rest is cut to whole seconds, so 125_900 reads "2:05", and
    // minutes keep counting past 59.
    val total = (ms / 1000).coerceAtLeast(0L)
    return "%d:%02d".format(Locale.ROOT, total / 60, total % 60)
}

internal fun trimSpan(band: LongRange): String = trimClock(band.first) + "–" + trimClock(band.last)

/** Which handle a press at `x` takes: the nearer one when both are in reach, null when neither is. */
internal fun handleAt(x: Float, startX: Float, endX: Float, reach: Float): TrimHandle? {
    val nearStart = abs(x - startX)
    val nearEnd = abs(x - endX)
    return when {
        // Handles close together can both be in reach; the press goes to the side of their
        // midpoint it falls on, and a press exactly on it takes START.
        nearStart <= reach && nearEnd <= reach -> if (x <= (startX + endX) / 2f) TrimHandle.START else TrimHandle.END
        nearStart <= reach -> TrimHandle.START
        nearEnd <= reach -> TrimHandle.END
        else -> null
    }
}

/** Move only the grabbed end, never closer than `minMs` to the other nor outside `bounds`. */
internal fun moveHandle(
    range: LongRange,
    handle: TrimHandle,
    ms: Long,
    bounds: LongRange,
    minMs: Long = MIN_TRIM_MS,
): LongRange = when (handle) {
    // The upper bound is raised to at least bounds.first so coerceIn never gets an empty range,
    // which would throw; with range 200..500, bounds 0..10000 and minMs 500 the start lands on 0,
    // nearer than minMs.
    TrimHandle.START -> ms.coerceIn(bounds.first, maxOf(bounds.first, range.last - minMs)).let { it..range.last }
    // Likewise the lower bound is capped at bounds.last, so near the end of bounds the gap can
    // fall below minMs rather than throw.
    TrimHandle.END -> ms.coerceIn(minOf(bounds.last, range.first + minMs), bounds.last).let { range.first..it }
}

internal fun itemSpan(durationsMs: List<Long>, durationMs: Long, ms: Long): LongRange {
    // Fall back to the whole timeline if the span is unknown.
    val item = clipSeek(durationsMs, ms).mediaItemIndex
    var pos = 0L
    // Any unknown duration before or at the item makes the span unknown, and the whole timeline is
    // returned instead.
    for (i in 0 until item) pos += durationsMs.getOrNull(i) ?: return 0L..durationMs
    return (durationsMs.getOrNull(item) ?: return 0L..durationMs).let { pos..(pos + it) }
}

internal fun trimSave(
    draft: LongRange?,
    bounds: LongRange,
    entry: LongRange?,
    runTrim: RunTrim?,
    appliedBand: LongRange?,
    frameDraft: FrameDraft?,
    appliedFrame: ClipFrame?,
): TrimSave {
    val frame = frameDraft?.frame()
    val frameChanged = frameDraft != null && frame != appliedFrame
    // No draft means no time write; the frame returned is the drafted one when there is a frame
    // draft, else the applied one unchanged.
    draft ?: return TrimSave(null, frameChanged, if (frameDraft != null) frame else appliedFrame)
    // Only a real span trims.
    val time = when {
        // An empty or reversed draft never writes a trim, whatever else differs.
        draft.last <= draft.first -> null
        runTrim == null -> when {
            // Without a stored run trim, a draft covering the whole bounds is no trim at all, so
            // nothing is written.
            draft == bounds -> null
            // A draft still equal to the entry range while only the frame changed writes the frame
            // alone.
            draft == entry && frameChanged -> null
            else -> TrimWrite.Apply(RunTrim(draft.first, draft.last))
        }
        // With a stored run trim, a draft matching the entry range, the applied band or the stored
        // ends is unchanged and writes nothing.
        draft == entry -> null
        draft == appliedBand -> null
        draft.first == runTrim.fromMs && draft.last == runTrim.toMs -> null
        // Widening back to the full bounds removes the stored trim instead of saving a full-length
        // one.
        draft == bounds -> TrimWrite.Remove
        else -> TrimWrite.Apply(RunTrim(draft.first, draft.last))
    }
    return TrimSave(time, frameChanged, if (frameDraft != null) frame else appliedFrame)
}

/** Writes a trim panel's trim change and, when it changed, its frame. */
internal suspend fun ClipTrims.save(
    clip: ClipKey,
    angle: TrimKey,
    save: TrimSave,
) {
    when (val t = save.time) {
        TrimWrite.Remove -> remove(clip)
        is TrimWrite.Apply -> apply(clip, t.trim)
        null -> Unit
    }
    // The frame is written only when it differs; a time-only save leaves the stored frame alone.
    if (!save.frameChanged) return
    setFrame(angle, save.frame)
}

/**
 * Writes the trim, then the frame: directly in legacy mode, otherwise through the frame undo, where
 * an edit that was not written and not reported back is a refusal.
 */
internal suspend fun ClipTrims.save(
    clip: ClipKey,
    angle: TrimKey,
    save: TrimSave,
    undo: FrameUndo,
    store: FrameStore,
    legacy: Boolean,
) {
    // The trim goes first with frameChanged cleared, so the plain overload writes only the time
    // and the frame is written once, below, by whichever path applies.
    save(clip, angle, save.copy(frameChanged = false))
    if (!save.frameChanged) return
    if (legacy) {
        setFrame(angle, save.frame)
        return
    }
    // Set by the edit's callback; a NotWritten result without it is a refusal.
    var disclosed = false
    val written = applyFrameEdit(undo, store, angle, { save.frame }) { disclosed = true }
    // Trim is already written by now, so a refused frame edit leaves the new trim in place while
    // the throw reports the frame as not saved.
    if (written == ApplyResult.NotWritten && !disclosed) throw FrameWriteRefused()
}

/** The first band containing `ms`, if any. */
internal fun bandAt(bands: List<LongRange>, ms: Long): LongRange? = bands.firstOrNull { ms in it }

/** `m:ss.t`, with tenths of a second. */
internal fun tenthsClock(ms: Long): String {
    val clamped = ms.coerceAtLeast(0L)
    val whole = "%02d".format(Locale.ROOT, (clamped % 60_000) / 1_000)
    // Seconds are zero-padded and tenths truncated: 75_432 reads "1:15.4".
    return "${clamped / 60_000}:$whole.${(clamped % 1_000) / 100}"
}

/** A trim's length: seconds under a minute, clock above it. */
internal fun keptText(ms: Long): String = if (ms < 60_000) {
    // One decimal place under a minute: 12_345 reads "12.3 s".
    String.format(Locale.ROOT, t("%.1f s", "%.1f 秒"), ms / 1_000.0)
} else {
    tenthsClock(ms)
}

/** The origin the panel's clock counts from: the window's start for an interval, else zero. */
internal fun timeOrigin(window: LongRange, interval: Boolean): Long = if (interval) window.first else 0L

/** The spoken name of a trim handle. */
internal fun handleName(handle: TrimHandle): String =
    if (handle == TrimHandle.START) t("Start", "起点") else t("End", "终点")

@Composable
internal fun TrimPanel(
    editing: TrimEditing,
    secondary: String,
    canApply: Boolean,
    enabled: Boolean,
    onNudge: (Long) -> Unit,
    onCancel: () -> Unit,
    onApply: () -> Unit,
    frameRow: (@Composable () -> Unit)? = null,
    readoutActions: (@Composable RowScope.() -> Unit)? = null,
    onRemove: (() -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = if (readoutActions != null) 4.dp else 20.dp).heightIn(min = 28.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                buildAnnotatedString {
                    // The active handle's time is drawn in the warning colour, so the reader can
                    // see which end a nudge moves.
                    withStyle(SpanStyle(color = if (editing.active == TrimHandle.START) Pose.warning else Pose.textPrimary)) { append(tenthsClock(editing.range.first)) }
                    withStyle(SpanStyle(color = Pose.textPrimary)) { append(" → ") }
                    withStyle(SpanStyle(color = if (editing.active == TrimHandle.END) Pose.warning else Pose.textPrimary)) { append(tenthsClock(editing.range.last)) }
                },
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.width(8.dp))
            Text(secondary, Modifier.weight(1f), color = Pose.textSecondary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.labelMedium)
            readoutActions?.invoke(this)
        }
        frameRow?.let { it() }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Narrow panels with a Remove action put the nudges on a row of their own.
            val stack = maxWidth < 400.dp && onRemove != null
            Column(Modifier.fillMaxWidth()) {
                if (stack) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Nudge(Icons.Rounded.ChevronLeft, t("Earlier 0.1 s", "提前 0.1 秒"), handleName(editing.active), enabled) { onNudge(-NUDGE_MS) }
                        Nudge(Icons.Rounded.ChevronRight, t("Later 0.1 s", "推后 0.1 秒"), handleName(editing.active), enabled) { onNudge(NUDGE_MS) }
                    }
                }
                Row(
                    Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (!stack) {
                        Nudge(Icons.Rounded.ChevronLeft, t("Earlier 0.1 s", "提前 0.1 秒"), handleName(editing.active), enabled) { onNudge(-NUDGE_MS) }
                        Nudge(Icons.Rounded.ChevronRight, t("Later 0.1 s", "推后 0.1 秒"), handleName(editing.active), enabled) { onNudge(NUDGE_MS) }
                    }
                    Spacer(Modifier.weight(1f))
                    OutlinedButton(
                        onClick = onCancel,
                        modifier = Modifier.heightIn(min = 48.dp).widthIn(min = 72.dp),
                        enabled = enabled,
                    ) { Text(t("Cancel", "取消"), style = MaterialTheme.typography.labelSmall, maxLines = 1, textAlign = TextAlign.Center) }
                    if (onRemove != null) {
                        TextButton(
                            onClick = onRemove,
                            modifier = Modifier.heightIn(min = 48.dp),
                            enabled = enabled,
                            contentPadding = PaddingValues(horizontal = 8.dp),
                        ) { Text(t("Remove", "删除"), style = MaterialTheme.typography.labelSmall, maxLines = 1, textAlign = TextAlign.Center) }
                    } else {
                        Spacer(Modifier.width(8.dp))
                    }
                    // Save needs both the panel enabled and a change that can be applied; the
                    // border below repeats this test for its colour.
                    val on = enabled && canApply
                    Button(
                        onClick = onApply,
                        modifier = Modifier.heightIn(min = 48.dp).widthIn(min = 88.dp),
                        enabled = on,
                        colors = ButtonDefaults.buttonColors(containerColor = Pose.gold, contentColor = Pose.onGold),
                        // The edge stays drawn while disabled, in the divider colour.
                        border = BorderStroke(2.5.dp, if (enabled && canApply) Pose.goldEdge else Pose.divider),
                    ) { Text(t("Save", "保存"), style = MaterialTheme.typography.labelSmall, maxLines = 1) }
                }
            }
        }
    }
}

/** A 48dp round nudge button. */
@Composable
private fun Nudge(icon: ImageVector, description: String, status: String, enabled: Boolean, onClick: () -> Unit) {
    // Clipping before clickable keeps the press area and its ripple inside the circle.
    val rail = Modifier.size(48.dp).clip(CircleShape)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
    // Description and the active handle's name sit on the Box, so the icon itself carries no
    // content description.
    Box(
        rail.semantics { contentDescription = description; stateDescription = status },
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(22.dp), if (enabled) Pose.textPrimary else Pose.textDisabled) }
}

/**
 * A single-line info row. [actions] sit as 48dp text buttons after the message; without actions the
 * row keeps a slim 24dp minimum height.
 */
@Composable
internal fun TrimLine(
    text: String,
    enabled: Boolean = true,
    actions: List<Pair<String, () -> Unit>> = emptyList(),
) {
    // With actions the row rises to 48dp so its buttons keep a full touch height.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp).heightIn(min = if (actions.isEmpty()) 24.dp else 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = if (actions.isEmpty()) Pose.textSecondary else Pose.textPrimary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
        actions.forEach { (label, onClick) ->
            TextButton(
                onClick = onClick,
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = enabled,
            ) { Text(label) }
        }
    }
}
