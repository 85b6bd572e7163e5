/*
 * Schedules an action after a delay and returns a handle for cancelling it.
 */
package video.pose.app.chat

fun interface TalkTimer {
    fun schedule(delayMs: Long, action: () -> Unit): TalkTimerHandle
}
