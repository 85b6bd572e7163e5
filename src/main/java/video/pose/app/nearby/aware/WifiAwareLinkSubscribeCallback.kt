/*
 * Feeds subscribe discovery events into the link: the start callback completes the waiter that
 * ensureSubscribe awaits, adverts go to the link's scope, and ACCEPT replies complete the matching
 * pending accept. Peers are matched by PeerHandle hashCode. mine records the session this callback
 * started, so termination clears link state only while that session is still current.
 */
package video.pose.app.nearby.aware

import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.SubscribeDiscoverySession
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import video.pose.core.nearby.AwareDiscovery

class WifiAwareLinkSubscribeCallback(private val started: CompletableDeferred<SubscribeDiscoverySession?>, private val link: WifiAwareLink) : DiscoverySessionCallback() {
        @Volatile var mine: SubscribeDiscoverySession? = null
        
        override fun onSubscribeStarted(session: SubscribeDiscoverySession) { mine = session; started.complete(session) }
        
        override fun onSessionConfigFailed() { started.complete(null) }
        
        /**
         * A callback from a replaced session leaves the newer subscribe and its discoveries alone.
         */
        override fun onSessionTerminated() { if (link.subscribe === mine) { link.subscribe = null; link.discovered.clear() } }
        
        override fun onServiceDiscovered(peerHandle: PeerHandle, serviceSpecificInfo: ByteArray?, matchFilter: List<ByteArray>?) {
            val ssi = serviceSpecificInfo ?: return
            // Advert handling suspends, so it moves off the handler thread.
            link.scope.launch { onServiceDiscoveredAdvert(link, peerHandle, ssi) }
        }
        
        override fun onServiceLost(peerHandle: PeerHandle, reason: Int) {
            // Drops every camera whose stored handle has the same hash.
            link.discovered.entries.removeIf { it.value.peer.hashCode() == peerHandle.hashCode() }
        }
        
        override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
            // Only accept replies (kind 3) resolve a pending accept
            if (AwareDiscovery.kind(message) != 3) return
            link.pendingAccepts.remove(peerHandle.hashCode())?.complete(message)
        }
        
        override fun onMessageSendFailed(messageId: Int) {
            Log.w("posevideo", "wifi-aware follow-up $messageId not delivered")
        }
    }
