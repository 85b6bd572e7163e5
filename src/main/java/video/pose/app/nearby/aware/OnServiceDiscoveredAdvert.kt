package video.pose.app.nearby.aware

import android.net.wifi.aware.PeerHandle

/** The camera's advert arrived — hand it to the link. */
internal suspend fun onServiceDiscoveredAdvert(
    link: WifiAwareLink,
    handle: PeerHandle,
    ssi: ByteArray,
) {
    link.onAdvert(handle, ssi)
}
