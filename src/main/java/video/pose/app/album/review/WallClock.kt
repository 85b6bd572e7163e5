/*
 * Supplies the current wall-clock time as epoch milliseconds through a zero-argument function.
 */
package video.pose.app.album.review

internal object WallClock : Function0<Long> {
    override fun invoke(): Long = System.currentTimeMillis()
}
