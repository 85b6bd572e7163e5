/*
 * A private singleton function object that returns null on every call.
 */
package video.pose.app.chat

private object ChatGraphAlwaysNull : (() -> Nothing?) {
  override fun invoke(): Nothing? = null
}
