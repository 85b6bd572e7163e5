package video.pose.app.album

/**
 * What the discovery socket currently shows the client. [None] and
 * [Unavailable] are different facts: the first is a definitive "no room", the
 * second is a probe that could not speak.
 */
sealed interface WatchDiscovery {
    /** The socket speaks: there is no active watch room. */
    data object None : WatchDiscovery

    /** The socket speaks a room. */
    data class Room(val session: WatchSessionWire) : WatchDiscovery

    /** The socket cannot currently speak. */
    data object Unavailable : WatchDiscovery
}
