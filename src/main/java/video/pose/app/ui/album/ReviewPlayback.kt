package video.pose.app.ui.album

import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.ClipReviewMark

/**
 * Which captioned mark wins among marks at equal ms: the earliest created first, then by mark id.
 */
val captionTieOrder = compareBy<MarkAt>(
    { it.shared?.createdAtMs ?: 0L },
    { it.mark.id },
)

/** Maximum pan on one axis once content is scaled by [scale]: zero when it fits, half the overflow when zoomed. */
fun panLimit(size: Float, canvasSize: Float, scale: Float): Float =
    maxOf(0f, (size * scale - canvasSize) / 2f)

/** Map a permille viewport onto a source of the given full size. */
fun sourceViewport(
    scaleK: Int,
    xK: Int,
    yK: Int,
    fullWidth: Float,
    fullHeight: Float,
): PlaybackViewport {
    // Permille values: scaleK 2000 gives scale 2.0, and xK 100 on a 1920 wide source gives 0.1 ×
    // 1920 × 2 = 384, so offsets are in scaled pixels.
    val scale = scaleK / 1000f
    return PlaybackViewport(
        scale,
        xK / 1000f * fullWidth * scale,
        yK / 1000f * fullHeight * scale,
    )
}

/**
 * The frame at [localPtsUs] of source [item], with its source edge in integer microseconds. A missing
 * source or an unmapped position yields no frame.
 */
fun reviewFrame(
    sources: List<ClipPlaybackSource>,
    item: Int,
    localPtsUs: Long,
): ReviewFrame? {
    val source = sources.getOrNull(item) ?: return null
    // No frame when the source cannot map this local position to a source PTS.
    val sourcePtsUs = source.sourcePtsUs(localPtsUs) ?: return null
    return ReviewFrame(item, localPtsUs, sourcePtsUs, source.streamId)
}

/** Millisecond timeline coordinate with an extra tenth of a second. */
fun preciseMediaTime(ms: Long): String =
    "${formatMediaTime(ms)}.${(ms.coerceAtLeast(0) % 1000) / 100}"

/** Which mark controls are enabled for the current player state. */
fun markAffordance(
    voRecording: Boolean,
    marksStore: Boolean,
    playerPresent: Boolean,
    reviewBusy: Boolean,
    voiceoverStarting: Boolean,
    voiceoverProcessing: Boolean,
    seeking: Boolean,
    framePresent: Boolean,
): MarkAffordance {
    // Marking needs a store and player with no recording or busy review, and is blocked while a
    // voiceover is starting unless it is already processing. Frame actions need a frame and no
    // seek in progress.
    return MarkAffordance(
        !voRecording && marksStore && playerPresent && !reviewBusy &&
            (!voiceoverStarting || voiceoverProcessing),
        framePresent && !seeking,
    )
}

/**
 * Milliseconds of a mark recomputed from its source PTS: found in the first source of its stream
 * that maps it, then placed on the wide timeline when possible.
 */
fun markMs(
    sources: List<ClipPlaybackSource?>,
    durationsMs: List<Long>,
    mark: ClipReviewMark,
): Long? {
    val item = sources.indexOfFirst { source ->
        source?.streamId == mark.streamId && source.localMs(mark.sourcePtsUs) != null
    }
    if (item < 0) {
        return null
    }
    // Both non-null here, since the predicate above required them.
    val local = sources[item]!!.localMs(mark.sourcePtsUs)!!
    // Falls back to the clip-local position when no wide position is available.
    return runWidePosition(durationsMs, item, local) ?: local
}

/** Marks with a position in time order, followed by the marks without one. */
fun orderedMarks(marks: List<MarkAt>): List<MarkAt> =
    marks.filter { it.ms != null }.sortedBy { it.ms } + marks.filter { it.ms == null }

/**
 * Moves [step] places from mark [fromId] in orderedMarks order, returning null past either end
 * with no wrap.
 */
fun stepMark(
    marks: List<MarkAt>,
    positionMs: Long,
    fromId: String,
    step: Int,
): ClipReviewMark? {
    val ordered = orderedMarks(marks)
    val index = ordered.indexOfFirst { it.mark.id == fromId }
    if (index >= 0) {
        return ordered.getOrNull(index + step)?.mark
    }
    // The current mark is gone: step from the playhead instead.
    return if (step < 0) {
        // Strictly before and after the playhead, so a mark exactly at it is skipped either way.
        ordered.lastOrNull { it.ms != null && it.ms < positionMs }
    } else {
        // Unpositioned marks sort after all positioned ones, so stepping forward reaches them
        // last.
        ordered.firstOrNull { it.ms != null && it.ms > positionMs }
            ?: ordered.firstOrNull { it.ms == null }
    }?.mark
}

/**
 * The mark whose caption shows at [positionMs]: the preferred mark if it is in the window, else the
 * latest mark at or before the playhead, else the earliest mark ahead of it. Ties go by [captionTieOrder].
 */
fun captionMark(
    marks: List<MarkAt>,
    positionMs: Long,
    playing: Boolean,
    preferId: String? = null,
): MarkAt? {
    // Marks with no ms never show a caption.
    val shown = marks.filter { m -> m.ms?.let { markInWindow(positionMs - it, playing) } == true }
    shown.firstOrNull { it.mark.id == preferId }?.let { return it }
    // Once the playhead is at or past a mark, the caption belongs to the last one reached.
    val reached = shown.filter { it.ms!! <= positionMs }
    if (reached.isNotEmpty()) {
        val last = reached.maxOf { it.ms!! }
        // Marks without shared data count as created at 0, so they win ties against shared ones.
        return reached.filter { it.ms == last }.minWithOrNull(captionTieOrder)
    }
    val first = shown.minOfOrNull { it.ms ?: Long.MAX_VALUE } ?: return null
    return shown.filter { it.ms == first }.minWithOrNull(captionTieOrder)
}

/**
 * Whether a mark [deltaMs] behind the playhead is shown: from 300 ms ahead to 2000 ms behind while
 * playing, 300 ms either way at rest. Shared by captions and draft shapes.
 */
fun markInWindow(deltaMs: Long, playing: Boolean): Boolean =
    if (playing) deltaMs in -300L..2000L else deltaMs in -300L..300L

/**
 * The shapes shown at [positionMs], using the same window as mark captions. A shape without a
 * drawn time is always shown.
 */
fun <T> draftShown(
    shapes: List<T>,
    drawnAt: (T) -> Long?,
    positionMs: Long,
    playing: Boolean,
): List<T> = shapes.filter { markInWindow(positionMs - (drawnAt(it) ?: positionMs), playing) }

/** A media position or length as minutes and seconds, e.g. 125 000 ms → "2:05"; hours add a field. */
fun formatMediaTime(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
