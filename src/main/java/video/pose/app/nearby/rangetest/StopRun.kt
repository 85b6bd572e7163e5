/*
 * Stops a run, turning any thrown Exception into a false result.
 */
package video.pose.app.nearby.rangetest

class StopRun(private val started: RangeTestController.RangeRun) {
    suspend fun stopped(): Boolean = try { started.stop() } catch (_: Exception) { false }
}
