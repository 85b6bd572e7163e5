/*
 * Handle returned by TalkTimer.schedule, exposing only cancel.
 */
package video.pose.app.chat

fun interface TalkTimerHandle {
    fun cancel()
}
