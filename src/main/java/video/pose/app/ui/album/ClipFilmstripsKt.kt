@file:JvmName("ClipFilmstripsKt")

package video.pose.app.ui.album

import kotlin.math.roundToInt

// One sample per about four seconds of footage, between 8 and 24.
fun filmstripCount(durationMs: Long): Int = (durationMs / 4_000.0).roundToInt().coerceIn(8, 24)

// The sample centres keep the first and last cells inside the clip.
fun filmstripTimesMs(durationMs: Long): List<Long> {
    val count = filmstripCount(durationMs)
    val safeDuration = durationMs.coerceAtLeast(0L)
    // For example, 40 s gives 10 samples 4 s apart, at 2000 through 38000 ms.
    return (0 until count).map { index ->
        ((index + 0.5) * (safeDuration.toDouble() / count)).toLong()
    }
}
