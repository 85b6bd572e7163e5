package video.pose.app.album

/** Ends the session at its presenter epoch. The end is guarded: it only
 * goes through while the room's lifetime is still `life`. */
internal suspend fun endWatchSession(
    room: WatchRoom,
    wire: WatchSessionWire,
    life: WatchLifetime,
): WatchAnswer<WatchSessionWire> =
    room.remote.end(wire.id, wire.presenterEpoch, { room.lifetime.invoke() == life })
