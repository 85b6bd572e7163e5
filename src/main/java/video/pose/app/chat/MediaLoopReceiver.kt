package video.pose.app.chat

/** Waits for the next media kick on this connection. */
internal suspend fun ChatNearby.Connection.receiveMediaKick() {
    // Suspends until a kick arrives; cancelling the caller ends the wait.
    mediaKick.receive()
}
