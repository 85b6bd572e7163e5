package video.pose.app.ui.talk

/**
 * The viewport "seen" rule as a pure, Android-free engine: no Choreographer, no composable.
 * The UI only renders a frame, maps each visible row's geometry to a [VisibleRow], calls
 * [frame], and hands on the returned keys; all accumulation and exactly-once logic lives here.
 *
 * Dwell is measured in rendered frame deltas, never wall-clock reads ([frame] takes the delta as
 * an argument): the platform supplies a frame time, this engine never reads a clock. A row's
 * dwell advances only while an in-viewport frame says it is unread and at least
 * [exposedFraction] (.6 by default) exposed; a row exposed less advances nothing, and a row
 * already reported as seen is never re-reported even if still visible.
 */
internal class TalkSeenDwell(
    private val seenDwellMs: Long,
    private val exposedFraction: Float = 0.6f,
) {
    private val dwell = LinkedHashMap<String, Long>()
    /**
     * Never cleared, not even by reset, so exactly-once holds for the engine's whole life.
     */
    private val reported = LinkedHashSet<String>()

    /** One in-viewport row's geometry for a single frame. */
    data class VisibleRow(val key: String, val exposedFraction: Float)

    /**
     * Whether a frame still needs a measurement at all: only an unread, not-yet-reported row can
     * advance dwell, so with none visible [frame] would not touch any dwell — callers may skip
     * measuring the viewport entirely.
     */
    fun wanted(unread: Set<String>): Boolean = unread.any { it !in reported }

    fun wantsFrames(unread: Set<String>, visibleKeys: Collection<String>): Boolean =
        visibleKeys.any { it in unread && it !in reported }

    /**
     * Advance the clock by [deltaMs] for this frame and return the keys whose dwell has just
     * completed — each fired exactly once per engine.
     *
     * @param unread row keys judged unseen; a row not in it never starts dwell and is dropped.
     * @param visible the rows currently composed in the viewport with their exposed fraction.
     */
    fun frame(deltaMs: Long, unread: Set<String>, visible: List<VisibleRow>): List<String> {
        val completedNow = ArrayList<String>()
        for (row in visible) {
            // Rows outside unread neither start nor advance dwell.
            if (row.key !in unread) continue
            // Not exposed enough: dwell frozen.
            if (row.exposedFraction < exposedFraction) continue
            // A key with no entry starts from zero; with 16 ms frames and seenDwellMs 500, the row
            // completes on the 32nd frame (512 ms).
            val accumulated = (dwell[row.key] ?: 0L) + deltaMs
            dwell[row.key] = accumulated
            // reported.add returns false for a key already present, so a row may keep accumulating
            // but is returned only once.
            if (accumulated >= seenDwellMs && reported.add(row.key)) completedNow.add(row.key)
        }
        return completedNow
    }

    /** Drops accumulated dwell; rows already reported stay reported. */
    fun reset() {
        // Partial dwell restarts from zero afterwards.
        dwell.clear()
    }
}
