/*
 * Takes a Run envelope, ignores it and always returns null.
 */
package video.pose.app.chat

private object ChatGraphIgnoreRun : ((ChatEnvelope.Run) -> Nothing?) {
  override fun invoke(it: ChatEnvelope.Run): Nothing? = null
}
