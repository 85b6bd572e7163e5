package video.pose.app.ui.people

import video.pose.app.ui.t
import video.pose.app.ui.talk.PeerRoute

/** [routeWord] as a `(PeerRoute) -> String` function value. */
internal object PresenceLiveRoute : (PeerRoute) -> String {
    /**
     * As a single object, every use passes the same function instance.
     */
    override fun invoke(route: PeerRoute): String = routeWord(route)
}

/** The word for how a peer is reached, as the nearby routes name themselves. */
internal fun routeWord(route: PeerRoute): String = when (route) {
    PeerRoute.WIFI_AWARE -> "Wi-Fi Aware"
    PeerRoute.BLUETOOTH -> "Bluetooth"
    PeerRoute.LAN -> "Wi-Fi"
    PeerRoute.INTERNET -> t("Internet", "互联网")
}
