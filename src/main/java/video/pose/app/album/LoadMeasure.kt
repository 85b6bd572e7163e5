/*
 * Builds a LocalLoad snapshot from the local copy state and player readings, paired with true when
 * nothing can play locally yet. The first matching case wins: a blocking unavailability, then a
 * missing or unfinished copy without streaming, then a complete local copy, else streaming.
 */
package video.pose.app.album

import kotlin.math.min

object LoadMeasure {
    fun of(
        copy: Copy,
        streaming: Boolean,
        stateReady: Boolean,
        bufferedAheadMs: Long,
        remainingMs: Long,
        speed: Float,
        buffering: Boolean,
    ): Pair<LocalLoad, Boolean> {
        // Time left at this speed, with speed floored at 0.25 and the result clamped to 0..30000;
        // e.g. 90000 ms at 2x gives 45000, capped to 30000.
        val remainMs = min(
            30000L,
            (remainingMs / speed.coerceAtLeast(0.25f)).toLong().coerceAtLeast(0L),
        )
        return when {
            // Only these two unavailable reasons count as temporary; any other blocks, even when
            // streaming.
            copy is Copy.Unavailable && copy.why != Copy.Why.PROCESSING &&
                copy.why != Copy.Why.WAITING_FOR_SOURCE ->
                LocalLoad(
                    aheadMs = null,
                    neededAheadMs = remainMs,
                    decoderReady = false,
                    blocked = true,
                ) to true
            !streaming && (copy is Copy.None || copy is Copy.Downloading || copy is Copy.Unavailable) -> {
                val held = copy as? Copy.Downloading
                LocalLoad(
                    aheadMs = null,
                    neededAheadMs = remainMs,
                    downloadedBytes = held?.doneParts?.toLong(),
                    neededBytes = held?.totalParts?.toLong(),
                    decoderReady = false,
                ) to true
            }
            // Byte counts of 1 of 1 mark the copy as complete.
            !streaming -> LocalLoad(
                aheadMs = (bufferedAheadMs / speed.coerceAtLeast(0.25f)).toLong(),
                neededAheadMs = remainMs,
                downloadedBytes = 1L,
                neededBytes = 1L,
                decoderReady = stateReady,
                buffering = buffering,
                fullyLocal = true,
            ) to false
            else -> LocalLoad(
                aheadMs = (bufferedAheadMs / speed.coerceAtLeast(0.25f)).toLong(),
                neededAheadMs = remainMs,
                decoderReady = stateReady,
                buffering = buffering,
            ) to false
        }
    }
}
