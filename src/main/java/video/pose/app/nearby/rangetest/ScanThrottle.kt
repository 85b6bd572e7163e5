package video.pose.app.nearby.rangetest

/**
 * Admits at most one BLE scan per [everyMs] (one per second by default). Pure so it is
 * unit-tested off-device.
 */
class ScanThrottle(private val everyMs: Long = 1000L) {
    @Volatile
    private var lastMs = 0L

    /** True iff a scan may start at [nowMs]; records the stamp when it returns true. */
    @Synchronized
    fun admit(nowMs: Long): Boolean {
        // lastMs starts at 0, so the first admit passes once nowMs reaches everyMs; a refusal
        // leaves the stamp unchanged.
        if (nowMs - lastMs < everyMs) return false
        lastMs = nowMs
        return true
    }
}
