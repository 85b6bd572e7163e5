package video.pose.app.ui.people

import video.pose.app.ui.talk.PeerRoute

/**
 * The order of routes matters, since route always reads the first entry.
 */
data class Presence(val online: Boolean, val routes: List<PeerRoute>, val seenAtMs: Long?, val internetLive: Boolean) {
    /** The first known route, or null when there is none. */
    val route: PeerRoute? get() = routes.firstOrNull()
}
