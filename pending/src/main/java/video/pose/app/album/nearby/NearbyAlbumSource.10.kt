package video.pose.app.album.nearby

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.AlbumNearby

class NearbyAlbumSource(
    private val scope: CoroutineScope,
    private val nowMs: () -> Long,
    private val demandChanged: () -> Unit,
) : AlbumNearby {

    /** The connect in flight, if any. */
    @Volatile private var acquiring: Acquiring? = null

    @Volatile private var connection: Connection? = null

    /** Pending idle drop scheduled by [idleAfter]. */
    @Volatile private var idle: Job? = null

    /** Serializes the drop of the connection. */
    private val gate = Mutex()

    @Volatile private var askedAt: Long = 0L

    /** Number of current live holders. */
    private val liveHolders = AtomicInteger(0)

    // Number of album waiters. While any are waiting, a live-only connect is
    // not cancelled when live is released.
    private val albumWaiting = AtomicInteger(0)

    // The askedAt value to restore once live demand has ended.
    @Volatile
    private var demandBeforeLive: Long = 0L

    companion object {
        /** How long a connection must stay unused before [idleAfter] drops it. */
        const val IDLE_MS: Long = 10_000L

        /** Upper bound for closing a connection before it is dropped. */
        const val ROUND_CAP_MS: Long = 1_000L
    }

    /**
     * Drops [held] once it has gone unused for [IDLE_MS]. A newer call
     * cancels the previously scheduled drop.
     *
     * Returns as soon as the drop is scheduled.
     */
    private fun idleAfter(held: Connection) {
        if (connection !== held) return
        // Only one drop stays pending at a time.
        idle?.cancel()
        idle = scope.launch {
            delay(IDLE_MS)
            // Rechecked after the delay because the connection may have been replaced or used
            // meanwhile. A use within the last IDLE_MS keeps it, and no new drop is scheduled.
            if (connection !== held || nowMs() - held.usedAt < IDLE_MS) {
                demandChanged()
                return@launch
            }
            gate.withLock {
                // Close failures are swallowed and a close that runs past ROUND_CAP_MS is
                // abandoned, so the drop always follows.
                runCatching { withTimeoutOrNull(ROUND_CAP_MS) { closeIdle(held) } }
                drop(held, "idle")
            }
            demandChanged()
        }
    }

    /**
     * Called when a live holder is released. With no live holders left, a
     * live-only connect that no album caller waits for is cancelled, and a
     * connection used for live is closed (bounded by [ROUND_CAP_MS]) and
     * dropped under [gate]. Once nothing is in use any more, the pre-live
     * demand is restored.
     *
     * Returns as soon as the release is scheduled.
     */
    private fun releaseLive() {
        var cancelled = false
        synchronized(this) {
            if (liveHolders.get() <= 0) {
                // A connect is cancelled only when it is live-only and no album caller still waits
                // for it.
                val waiting = acquiring?.takeIf { it.liveOnly && albumWaiting.get() == 0 }
                if (waiting != null) {
                    waiting.deferred.cancel()
                    askedAt = demandBeforeLive
                    cancelled = true
                }
            }
        }
        if (cancelled) {
            demandChanged()
        }

        scope.launch {
            gate.withLock {
                // Rechecked under the gate because a live holder may arrive after release but
                // before this coroutine runs.
                if (liveHolders.get() > 0) return@withLock
                val c = connection?.takeIf { it.liveUsed || it.liveOnly } ?: return@withLock
                runCatching {
                    withTimeoutOrNull(ROUND_CAP_MS) { closeLive(c) }
                }
                drop(c, "live_done")
            }
            // Pre-live demand is restored only when no holder, waiter, connect or connection
            // remains.
            if (liveHolders.get() == 0 && albumWaiting.get() == 0 &&
                acquiring == null && connection == null
            ) {
                askedAt = demandBeforeLive
                demandChanged()
            }
        }
        // Listeners are notified at once, before the launched close has run.
        demandChanged()
    }

}
