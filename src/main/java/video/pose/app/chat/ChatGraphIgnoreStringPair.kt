/*
 * Takes two strings, the first nullable, ignores both and returns null.
 */
package video.pose.app.chat

private object ChatGraphIgnoreStringPair : ((String?, String) -> Nothing?) {
  override fun invoke(
    first: String?,
    second: String,
  ): Nothing? = null
}
