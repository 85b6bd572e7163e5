package video.pose.app.album

/** Ends the session `id` at epoch `pe`, but only while the interaction
 * generation is still `after` and the room's lifetime is still `life`;
 * otherwise the end is a no-op. */
internal suspend fun endWatchAt(
    room: WatchRoom,
    id: String,
    pe: Long,
    after: Long,
    life: WatchLifetime,
): WatchAnswer<WatchSessionWire> =
    room.remote.end(id, pe, { room.generation.get() == after && room.lifetime.invoke() == life })
