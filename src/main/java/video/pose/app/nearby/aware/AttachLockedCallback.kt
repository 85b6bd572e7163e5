package video.pose.app.nearby.aware

import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.WifiAwareSession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

/**
 * The attach callback. A session that arrives once the attach is no longer accepting, or after the
 * result was already completed, is closed on the spot.
 *
 * Both methods synchronize on [callbackLock], so the `accepting` check and the delivery of the session
 * happen together. When the delivered session terminates, the link is torn down under its attach mutex,
 * but only if that session is still the link's current one.
 */
class AttachLockedCallback(private val callbackLock: Any, private val accepting: Ref.BooleanRef, private val result: CompletableDeferred<WifiAwareSession?>, private val delivered: Ref.ObjectRef<WifiAwareSession?>, private val link: WifiAwareLink) : AttachCallback() {
    override fun onAttached(s: WifiAwareSession) {
        val lateSession = synchronized(callbackLock) {
            // The attach stopped accepting, so the session is late. It is closed outside the lock.
            if (!accepting.element) return@synchronized true
            // A result that is already completed makes this session surplus, so it is closed too.
            if (result.complete(s)) delivered.element = s else return@synchronized true
            false
        }
        if (lateSession) s.close()
    }
    override fun onAttachFailed() { synchronized(callbackLock) { if (accepting.element) result.complete(null) } }
    override fun onAwareSessionTerminated() {
        // Null when no session was ever delivered. Nothing is torn down then.
        val dead = synchronized(callbackLock) { delivered.element }
        // The identity check keeps a newer session from a later attach from being torn down.
        link.scope.launch { link.attachMutex.withLock { if (dead != null && link.session === dead) link.tearDownLocked("Wi-Fi Aware session ended") } }
    }
}
