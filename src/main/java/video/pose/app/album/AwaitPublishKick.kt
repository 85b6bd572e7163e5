package video.pose.app.album

/** Waits for the next publish kick. */
internal suspend fun awaitPublishKick(room: WatchRoom) {
    // Suspends until a kick is available; each call consumes one kick.
    room.kick.receive()
}
