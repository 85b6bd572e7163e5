/*
 * Supplies current wall-clock epoch milliseconds as a Long-returning function.
 */
package video.pose.app.chat

private object ChatGraphClock : (() -> Long) {
  override fun invoke(): Long = System.currentTimeMillis()
}
