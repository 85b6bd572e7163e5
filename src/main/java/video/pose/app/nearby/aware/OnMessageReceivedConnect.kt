package video.pose.app.nearby.aware

import android.net.wifi.aware.PeerHandle

/** Handles a message received on the publish session as a connect request from that peer. */
internal suspend fun onMessageReceivedConnect(link: WifiAwareLink, peerHandle: PeerHandle, message: ByteArray) {
    // Every message on the publish session is treated as a connect request, with no filtering
    // here.
    link.onConnect(peerHandle, message)
}
