/*
 * Suspending callback taking events, text, an optional time and two flags; it does nothing.
 */
package video.pose.app.chat

import video.pose.app.album.threads.VideoThreadEvent

private class ChatGraphSuspendSix : suspend (List<VideoThreadEvent>, String, Long?, Boolean, Boolean) -> Unit {
  override suspend fun invoke(
    events: List<VideoThreadEvent>,
    text: String,
    time: Long?,
    first: Boolean,
    second: Boolean,
  ) = Unit
}
