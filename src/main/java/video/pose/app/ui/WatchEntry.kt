package video.pose.app.ui

/**
 * Reads and writes the watch id carried in a route's args, and decides what must be torn
 * down when capture is busy.
 */
object WatchEntry {
    /** The index of the route argument carrying the watch id (empty = none). */
    const val ARG = 7

    /** The watch id in a route's args, or null when it is missing or empty. */
    fun watchId(args: List<String>?) = args?.getOrNull(ARG)?.ifEmpty { null }

    /** A route's args with the watch id replaced, padding the args out to [ARG] if needed. */
    fun withWatch(args: List<String>, watchId: String?): ArrayList<String> {
        // Copies the args, so the caller's list is untouched. For example, three args grow to
        // eight, and the last one holds the id.
        val out = ArrayList(args)
        while (out.size <= ARG) out.add("")
        // Null is stored as an empty string, which watchId reads back as null.
        out[ARG] = watchId ?: ""
        return out
    }

    /**
     * What to tear down while capture is busy: abandon when a session is engaged or a watch id
     * is present, clear the argument when a watch id is present, and leave the player only
     * when we are on it with a watch id.
     */
    fun onCaptureBusy(args: List<String>?, sessionEngaged: Boolean, onPlayer: Boolean): Teardown {
        // Only a non-empty watch id counts as joined. An engaged session alone abandons but keeps
        // the argument and the player.
        val joined = watchId(args) != null
        return Teardown(
            abandon = sessionEngaged || joined,
            clearArg = joined,
            leave = onPlayer && joined,
        )
    }

    /** The teardown to apply on restore, or null when there is no watch id or capture is quiet. */
    fun restore(args: List<String>?, captureQuiet: Boolean, onPlayer: Boolean) =
        if (watchId(args) != null && !captureQuiet) onCaptureBusy(args, false, onPlayer) else null

    data class Teardown(val abandon: Boolean, val clearArg: Boolean, val leave: Boolean)
}
