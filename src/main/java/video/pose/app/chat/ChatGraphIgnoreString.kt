/*
 * Takes any String, ignores it and always returns null.
 */
package video.pose.app.chat

private object ChatGraphIgnoreString : ((String) -> Nothing?) {
  override fun invoke(it: String): Nothing? = null
}
