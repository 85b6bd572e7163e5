/*
 * Holds a suspending work block and runs it when invoked.
 */
package video.pose.app.control

private class LaneJob(
    private val work: suspend () -> Unit,
) {
    suspend fun invoke() = work()
}
