/*
 * Packs state, value, attempt and tick into one list, in that order.
 */
package video.pose.app.camera

fun liveChangesList(
    state: CaptureController.State,
    value: Any?,
    attempt: CaptureController.Attempt,
    tick: Long,
): List<Any?> = listOf(state, value, attempt, tick)
