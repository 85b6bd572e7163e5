/*
 * Supplies the current wall-clock time in milliseconds on each call.
 */
package video.pose.app.summary

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
