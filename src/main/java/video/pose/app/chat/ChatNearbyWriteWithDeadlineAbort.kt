package video.pose.app.chat

internal suspend fun chatNearbyWriteWithDeadlineAbort(write: kotlinx.coroutines.Deferred<Boolean>, conn: ChatNearby.Connection) {
  // A write still pending when the deadline fired gets its transport aborted;
  // a write that already completed leaves the transport alone.
  if (!write.isCompleted) conn.abortTransport()
  // Cancel, then join, so the write has fully stopped before returning.
  write.cancel()
  write.join()
}
