package video.pose.app.album

/** Waits for the next ready kick. */
internal suspend fun awaitReadyKick(room: WatchRoom) {
    // Suspends until a kick is available; each call consumes one kick.
    room.readyKick.receive()
}
