package video.pose.app.chat

import kotlinx.coroutines.Job

private suspend fun ChatNearby.chatNearbyStop(held: List<ChatNearby.Connection>) {
  // runCatching per connection, so one failed abort still lets the rest abort.
  for (c in held) runCatching { c.abortTransport() }
  // Wait for the scope's job to finish before releasing the held connections.
  scope.coroutineContext[Job]?.join()
  for (c in held) runCatching { releaseIncoming(c) }
}
