/*
 * Supplies the current wall-clock time in epoch milliseconds as a zero-argument function.
 */
package video.pose.app.album

internal object RunMarksClock : () -> Long {
  override fun invoke(): Long = System.currentTimeMillis()
}
