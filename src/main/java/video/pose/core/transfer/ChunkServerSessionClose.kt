package video.pose.core.transfer

/** Stop the streamer and close the queue when [session] closes. */
internal suspend fun ChunkServer.closeWhenSessionClosed(session: DataSession) {
    // Waits for the session to close, then cancels any streamer before closing the queue.
    session.closed.await()
    streamer?.cancel()
    queue.close()
}
