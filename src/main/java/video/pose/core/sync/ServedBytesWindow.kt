package video.pose.core.sync

import kotlin.collections.ArrayDeque

/**
 * Rolling-window accounting of bytes served per camera. The caller records transfers
 * as `record(now, cameraId, bytes)` and reads `snapshot(now)` for the current window.
 */
class ServedBytesWindow(private val windowMs: Long) {
    private val entries = ArrayDeque<Triple<Long, String, Long>>() // (at, cameraId, bytes)

    fun record(now: Long, cameraId: String, bytes: Long) {
        entries.addLast(Triple(now, cameraId, bytes))
        prune(now)
    }

    fun snapshot(now: Long): Map<String, Long> {
        prune(now)
        val out = HashMap<String, Long>()
        for ((_, cam, b) in entries) out[cam] = (out[cam] ?: 0L) + b
        return out
    }

    private fun prune(now: Long) {
        // Drops from the front only, so callers must pass non-decreasing now; an entry exactly
        // windowMs old is kept (window 60000: at 1000 survives until 61001).
        while (entries.isNotEmpty() && now - entries.first().first > windowMs) entries.removeFirst()
    }
}
