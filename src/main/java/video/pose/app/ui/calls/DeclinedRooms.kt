package video.pose.app.ui.calls

/**
 * Rooms that were left, each tagged with the entry it was followed in (or the entry current when it
 * was left). [now] returns the rooms tagged with the current entry.
 */
internal class DeclinedRooms {
    private var entry: Long? = null

    private val followedIn = HashMap<String, Long>()
    private val left = HashMap<String, Long?>()

    fun observe(entry: Long?, owns: Boolean, roomId: String?) {
        this.entry = entry
        if (owns && roomId != null && entry != null) {
            followedIn[roomId] = entry
        }
    }

    fun left(roomId: String) {
        // A room never followed in any entry takes the current entry, which may be null.
        left[roomId] = followedIn[roomId] ?: entry
    }

    fun now(): Set<String> {
        // Rooms tagged in an earlier entry drop out as soon as the entry changes.
        return left.filterValues { it == entry }.keys.toSet()
    }
}
