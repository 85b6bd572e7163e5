/*
 * Supplies the current wall-clock time in milliseconds as a callable function object.
 */
package video.pose.app.album

internal object ClockMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
