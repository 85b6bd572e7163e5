package video.pose.app.ui.album

/** The clip the viewer opens on, and where inside it. */
internal data class ClipSeek(val mediaItemIndex: Int, val offsetMs: Long)

/** Where run-wide [ms] falls among items of [durationsMs]: the item whose span holds it, and the offset inside. */
internal fun clipSeek(durationsMs: List<Long>, ms: Long): ClipSeek = runWideSeek(durationsMs, durationsMs.size, ms)

/**
 * [clipSeek] over [count] items of which only the first durations may be known: an item of unknown
 * duration, or the last one, takes the rest of the timeline.
 */
internal fun runWideSeek(durationsMs: List<Long>, count: Int, ms: Long): ClipSeek {
    var start = 0L
    for (i in 0 until count) {
        val d = durationsMs.getOrNull(i)
        if (d == null || i == count - 1 || ms < start + d) return ClipSeek(i, (ms - start).coerceAtLeast(0L))
        start += d
    }
    return ClipSeek(0, ms.coerceAtLeast(0L))
}

/** [localMs] of item [item] placed on the run-wide timeline; null while that item's duration is not known. */
internal fun runWidePosition(durationsMs: List<Long>, item: Int, localMs: Long): Long? =
    if (item !in durationsMs.indices) null else durationsMs.take(item).sum() + localMs
