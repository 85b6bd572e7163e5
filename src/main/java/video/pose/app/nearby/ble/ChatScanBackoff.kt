package video.pose.app.nearby.ble

// Decides when to scan. Phase one: for quietAfterMs after the last sighting, scan all the
// time. Phase two: duty-cycle, scanning for the first onMs of every (onMs + offMs) window.
class ChatScanBackoff(
    private val quietAfterMs: Long = 10 * 60_000L,
    private val onMs: Long = 30_000L,
    private val offMs: Long = 120_000L,
) {
    fun shouldScan(nowMs: Long, lastSightingMs: Long): Boolean {
        val quiet = nowMs - lastSightingMs
        if (quiet < quietAfterMs) return true
        val period = onMs + offMs
        // With defaults, quiet of 10.25 min gives 15 000 < 30 000, so scan; 11 min gives 60 000,
        // so don't.
        return (quiet - quietAfterMs) % period < onMs
    }
}
