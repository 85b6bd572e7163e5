package video.pose.app.nearby.rangetest

import kotlinx.coroutines.flow.first

/** Waits for the lease to be revoked, logs the reason and finishes the run with it. */
internal class GrantedWatch(
    private val granted: RangeTestGate.Lease,
    private val controller: RangeTestController,
) {
    suspend fun watch() {
        // Null values are skipped; the first non-null reason ends the wait.
        val why = granted.revoked.first { it != null }!!
        // A failing log abort must not stop the run from finishing.
        runCatching { controller.log?.abort(why) }
        controller.finish(why)
    }
}
