package video.pose.app.album

/** Writes an away scene (away = true). The write is guarded: it only goes
 * through while the interaction generation is still `gen` and the room's
 * lifetime is still `life`. */
internal suspend fun enqueueWatchAway(
    room: WatchRoom,
    id: String,
    presenterEpoch: Long,
    contentEpoch: Long,
    body: WatchScene?,
    gen: Long,
    life: WatchLifetime?,
): WatchAnswer<WatchSessionWire> =
    room.remote.write(id, presenterEpoch, contentEpoch, body, true) {
        // Both values are read when the guard runs, not when this function is called, and are
        // compared against the caller's gen and life.
        room.generation.get() == gen && room.lifetime.invoke() == life
    }
