package video.pose.app.album.nearby

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import video.pose.app.album.AlbumNearby

class NearbyAlbumSource(
    private val pairingExchange: suspend (String) -> String?,
    private val visible: () -> Boolean,
    private val scope: CoroutineScope,
    internal val nowMs: () -> Long,
    private val demandChanged: () -> Unit,
    private val lanUsable: () -> Boolean,
) : AlbumNearby {
    // At most one connection and one in-flight attempt.
    @Volatile private var connection: Connection? = null
    @Volatile private var acquiring: Acquiring? = null
    @Volatile private var patientAsked = false
    @Volatile private var mode: Mode = Mode.AUTO
    private val suppressedUntil = ConcurrentHashMap<String, Long>()
    private val busyUntil = ConcurrentHashMap<String, Long>()
    @Volatile private var askedAt = 0L
    private val albumWaiting = AtomicInteger()
    @Volatile private var patience = false

    enum class Mode { AUTO, PREFER, FORBID }

    // With patience on, a caller gets the long window when a patient request was
    // made, the camera recently accepted, or the LAN is usable.
    private fun budget(cameraId: String): Long = when {
        // For example, with patience off every caller gets 9 seconds.
        !patience -> 9_000L
        patientAsked -> 30_000L
        recentlyAccepted(cameraId) -> 30_000L
        lanUsable() -> 30_000L
        else -> 9_000L
    }

    private suspend fun connected(
        cameraId: String,
        wait: Boolean,
        patient: Boolean,
        live: Boolean = false,
    ): Connection? {
        if (mode == Mode.FORBID) return null
        if (!visible()) return null
        val id = pairingExchange(cameraId) ?: return null
        // Read before askedAt is refreshed, so demandChanged fires only when wanting was false.
        val wasWanting = wanting
        askedAt = nowMs()
        if (!wasWanting) demandChanged()
        // The held connection is reused only for the same camera and pairing;
        // otherwise it is dropped.
        connection?.let {
            if (it.cameraId == cameraId && it.exchangeId == id && !it.invalid) {
                // Only a live caller may use it while the camera is marked busy.
                return if (live || nowMs() >= (busyUntil[cameraId] ?: 0L)) it else null
            }
            drop(it, "other_pairing")
        }
        val t = nowMs()
        if (t < (suppressedUntil[cameraId] ?: 0L)) {
            // While suppressed, only a patient caller with patience on goes ahead.
            if (!patient || !patience) return null
        }
        // Live callers skip the busy backoff; everyone else waits it out.
        if (!live && t < (busyUntil[cameraId] ?: 0L)) return null

        // Under the lock, concurrent callers for the same camera and pairing join one attempt
        // instead of each starting its own.
        val a = synchronized(this) {
            val existing = acquiring?.takeIf { it.cameraId == cameraId && it.exchangeId == id && !it.invalid && it.deferred.isActive }
            val attempt = existing ?: run {
                acquiring?.deferred?.cancel()
                // A new attempt clears the patient flag, and a patient caller sets it again at
                // start.
                patientAsked = false
                Acquiring(cameraId, id, live).also { new ->
                    new.deferred = scope.async(start = CoroutineStart.LAZY) { acquire(cameraId, new) }
                    acquiring = new
                }
            }
            // A waiting album caller makes the attempt serve more than live
            // requests and is counted until it returns.
            if (!live && wait) {
                attempt.liveOnly = false
                albumWaiting.incrementAndGet()
            }
            attempt
        }
        a.deferred.start()
        if (patient) patientAsked = true
        // Callers with wait false have started the attempt but get nothing back now.
        if (!wait) return null
        return try {
            // Callers reaching here always have wait true, so this matches the increment for every
            // non-live caller.
            a.deferred.await().also { if (!live) albumWaiting.decrementAndGet() }
        } catch (t: Throwable) {
            if (!live) albumWaiting.decrementAndGet()
            // A cancellation of the caller's own coroutine is rethrown, since only the attempt's
            // cancellation yields null.
            if (t is CancellationException && a.deferred.isCancelled) {
                // The attempt itself was cancelled: no connection, no error.
                null
            } else {
                throw t
            }
        }
    }

}
