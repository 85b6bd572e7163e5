package video.pose.app.album.nearby

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import video.pose.core.interval.CameraInstant
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.PreviewLease
import video.pose.core.interval.RunKey
import video.pose.core.media.CameraRunSelector
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.SealedAsset
import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel

class NearbyAlbumServer(
    private val cameraId: String,
    private val ltk: suspend (String) -> ByteArray?,
    private val pairingExchange: suspend (String) -> String?,
    private val execution: suspend (RunKey) -> IntervalExecution?,
    private val selector: CameraRunSelector,
    private val read: (SealedAsset) -> ByteArray?,
    private val recording: () -> Boolean,
    private val nowMs: () -> Long,
    private val rateBps: Long = RATE_BPS,
    private val report: (String) -> Unit = {},
    private val active: () -> Unit = {},
    private val ended: () -> Unit = {},
    // Opens a live preview for the key; by default no preview is available.
    private val preview: suspend (PreviewKey) -> Pair<PreviewLease, Long> = { throw UnsupportedOperationException() },
    private val cameraNow: () -> CameraInstant = { CameraInstant.now() },
) {
    // pairing session: the peer, the exchange that admitted it, and revocation.
    private class Session(
        val close: suspend () -> Unit,
    ) {
        @Volatile var peer: String? = null
        @Volatile var exchangeId: String? = null
        @Volatile var invalid = false
    }

    @Volatile var client: String? = null
        private set

    private val serving = AtomicBoolean()
    private val streams = AtomicInteger()
    /** True while any stream is connected. */
    val busy get() = streams.get() > 0
    private val sessions = ConcurrentHashMap.newKeySet<Session>()

    /** Marks the sessions of [peer] admitted by [exchange] as invalid. */
    fun fencePairingAuthority(peer: String, exchange: String) {
        sessions
            .filter { it.peer == peer && it.exchangeId == exchange }
            .forEach { it.invalid = true }
    }

    /** Invalidates and closes [peer]'s sessions admitted by [exchange]; close failures are ignored. */
    suspend fun pairingEnded(peer: String, exchange: String) {
        // Fencing comes before any close, so authority checks fail at once even if a close
        // suspends, throws or never finishes.
        fencePairingAuthority(peer, exchange)
        // filter copies the matching sessions into a list, so closes run over a snapshot while the
        // set may change.
        sessions
            .filter { it.peer == peer && it.exchangeId == exchange }
            .forEach { runCatching { it.close() } }
    }

    /** Revalidate both admitting authorities immediately before an authority operation. */
    private suspend fun authorized(session: Session): Boolean {
        // The local flag is checked first, so a fenced session is refused without waiting on the
        // suspending lookups.
        if (session.invalid) return false
        val peer = session.peer ?: return false
        if (session.exchangeId == null) return false
        // The exchange that admitted this session must still be the peer's current one, and a key
        // must still exist; a re-pairing or a removed key rejects the session.
        if (pairingExchange(peer) != session.exchangeId) return false
        return ltk(peer) != null
    }

    /** Assets retained per (target, asset id), capped at [RETAINED_MAX] entries. */
    private val retained = object : LinkedHashMap<Pair<PlaybackTarget, String>, SealedAsset>() {
        // Insertion order is kept, so the oldest added entry is dropped; re-putting an existing
        // key does not make it newer.
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<Pair<PlaybackTarget, String>, SealedAsset>?,
        ): Boolean = size > RETAINED_MAX
    }

    private fun retain(target: PlaybackTarget, rows: Map<String, SealedAsset>) {
        // LinkedHashMap is not thread-safe, so every read and write goes through this lock.
        synchronized(retained) {
            rows.forEach { (id, row) -> retained[target to id] = row }
        }
    }

    private fun retainedRow(target: PlaybackTarget, captureId: String): SealedAsset? =
        synchronized(retained) { retained[target to captureId] }

    /** Serves a connection over [stream]. */
    suspend fun serve(stream: ByteStream) {
        // No channel or exchange id here, so sessions from this path hold no pairing exchange and
        // fail authorization.
        serveStream(stream, null, null)
    }

    /** Serves one already-admitted pair session over [channel]. */
    suspend fun serveAuthenticated(channel: SecureChannel, exchangeId: String) {
        serveStream(null, channel, exchangeId)
    }

    companion object {
        const val HANDSHAKE_MS = 10_000L
        const val IDLE_MS = 30_000L
        const val MAX_STREAMS = 4
        const val RATE_BPS = 20_000_000L
        const val RETAINED_MAX = 1024
    }
}
