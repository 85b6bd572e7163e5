package video.pose.app.ui.people

import video.pose.app.ui.talk.PeerRoute

/** [routeWord] as a `(PeerRoute) -> String` function value. */
internal object PresenceLiveRoute : (PeerRoute) -> String {
    /**
     * As a single object, every use passes the same function instance.
     */
    override fun invoke(route: PeerRoute): String = routeWord(route)
}
