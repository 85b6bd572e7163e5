/*
 * Single-method handle that stops pending work, as returned by MediaScheduler.schedule.
 */
package video.pose.core.media

fun interface MediaCancellable {
    fun cancel()
}
