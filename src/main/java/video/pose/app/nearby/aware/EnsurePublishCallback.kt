package video.pose.app.nearby.aware

import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishDiscoverySession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import video.pose.core.nearby.AwareDiscovery

/**
 * Callback for the publish session: completes [started] once the session is up
 * (or with null if configuration failed) and hands kind-2 messages to the link.
 */
internal class EnsurePublishCallback(
    private val started: CompletableDeferred<PublishDiscoverySession?>,
    private val link: WifiAwareLink,
) : DiscoverySessionCallback() {
    override fun onPublishStarted(session: PublishDiscoverySession) {
        // Only the first completion counts; a later call to complete on the same deferred is
        // ignored.
        started.complete(session)
    }

    override fun onSessionConfigFailed() {
        // Completing with null lets the awaiting setup stop at once instead of waiting out the
        // timeout.
        started.complete(null)
    }

    override fun onSessionTerminated() {
        // The session is gone, so the link must not keep using it or its advert.
        link.publish = null
        link.publishedAdvert = null
    }

    override fun onMessageReceived(
        peerHandle: PeerHandle,
        message: ByteArray,
    ) {
        // Messages of any other kind are dropped here.
        if (AwareDiscovery.kind(message) != 2) return
        // Handle the message in the link's scope, off the framework callback thread.
        link.scope.launch { onMessageReceivedConnect(link, peerHandle, message) }
    }
}
