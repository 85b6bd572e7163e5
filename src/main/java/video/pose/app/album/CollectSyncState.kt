package video.pose.app.album

/** Watches the room's state: each emitted value sends a sync kick. */
internal suspend fun collectSyncState(room: WatchRoom) {
    // trySend never suspends; a kick that cannot be buffered is dropped.
    room.state.collect { room.syncKick.trySend(Unit) }
}
