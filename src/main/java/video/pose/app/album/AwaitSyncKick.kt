package video.pose.app.album

/** Waits for the next sync kick. */
internal suspend fun awaitSyncKick(room: WatchRoom) {
    // Suspends until a kick is available; each call consumes one kick.
    room.syncKick.receive()
}
