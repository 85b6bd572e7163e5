/*
 * Suspending String callback that ignores its value and returns Unit.
 */
package video.pose.app.chat

private class ChatGraphSuspendString : suspend (String) -> Unit {
  override suspend fun invoke(value: String) = Unit
}
