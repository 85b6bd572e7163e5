package video.pose.app.album

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.core.album.AlbumPairing
import video.pose.core.album.AlbumPairingPort
import video.pose.core.album.RiderAlbumRepository
import video.pose.core.media.ReplayRun

/**
 * The local rules for one owner's album copies: which may play, which are
 * held, which may be evicted, and what an ended pairing closes. Camera fences
 * are read from the [RiderAlbumRepository] state.
 */
class AlbumAuthority(
    val owner: String,
    private val repository: RiderAlbumRepository,
    private val pairing: AlbumPairingPort,
    private val changed: () -> Unit,
    private val otherAccount: suspend (CopyKey) -> Boolean,
) {

    @Volatile
    private var sealed = false
    private val flows = ConcurrentHashMap<CopyKey, MutableStateFlow<Boolean>>()
    private val denied: MutableSet<CopyKey> = ConcurrentHashMap.newKeySet()

    /** Per camera, the exchanges whose pairing ended; a null entry stands for every exchange. */
    private val ended = ConcurrentHashMap<String, Set<String?>>()
    private val unwritten = ConcurrentHashMap<CopyKey, Pending>()
    private val opened = ConcurrentHashMap<CopyKey, Long>()

    /** Open handles per copy; guarded by [ending]. */
    private val readers = HashMap<CopyKey, Int>()
    private val held = ConcurrentHashMap<CopyKey, Held>()
    private val streams = ConcurrentHashMap<Pair<String, String>, AlbumStreamAuthorityRow>()
    private val inhibited = MutableStateFlow(0L)
    private val refusedRuns: MutableSet<CopyKey> = ConcurrentHashMap.newKeySet()
    private val ending = Any()

    private class Held(val exchangeId: String?, val grant: CopyProjection)

    private class Pending(val reason: Copy.Why?)

    /** Whether the copy is fully stored offline. */
    private fun completed(row: AlbumCopyRow) = row.state == "OFFLINE"

    /** Whether any segment's stream was vetoed by the camera or has moved to a newer epoch. */
    fun vetoes(cameraId: String, projection: CopyProjection): Boolean =
        projection.allSegments.any { segment ->
            streams[cameraId to segment.streamId]?.let { row -> row.vetoed || row.epoch > segment.epoch } == true
        }

    /** Raises the flag of every held copy that still stands, then bumps the inhibit counter. */
    fun inhibit() {
        // Flags are raised before the counter moves, and only for held copies that still stand.
        for ((key, keep) in held) {
            if (stands(key, keep)) flows[key]?.value = true
        }
        inhibited.value += 1
    }

    /** Refuses the run once this authority is sealed or when its copy is among the refused runs. */
    fun liveDenial(run: ReplayRun): LiveDenial? = when {
        sealed -> LiveDenial.REFUSED
        CopyKey(owner, run.key.sessionId, run.key.runId, run.owner) in refusedRuns -> LiveDenial.REFUSED
        else -> null
    }

    /**
     * Whether this camera is closed to [exchangeId]: its pairing ended for that
     * exchange (or for every exchange), or the camera's fence denies it.
     */
    fun deniesCamera(cameraId: String, exchangeId: String?): Boolean {
        val ended = ended[cameraId]
        // A null in the set ends every exchange, so it matches any exchangeId, including null.
        val ourAccount = ended != null && (null in ended || exchangeId in ended)
        return ourAccount || standing(cameraId, exchangeId)
    }

    /**
     * Whether this copy is in use: a reader holds it, its flow has
     * subscribers, or it was opened within the last ten minutes.
     */
    fun playing(key: CopyKey, nowElapsedMs: Long): Boolean = synchronized(ending) {
        if ((readers[key] ?: 0) > 0) return@synchronized true
        if ((flows[key]?.subscriptionCount?.value ?: 0) > 0) return@synchronized true
        val since = opened[key] ?: return@synchronized false
        (nowElapsedMs - since) in 0 until 600_000
    }

    /**
     * Counts a reader of this copy until the returned handle is closed; null
     * for another owner's copy or a denied one.
     */
    fun holdCopy(key: CopyKey): AutoCloseable? = synchronized(ending) {
        // No count is taken for a refused key, so there is no handle to close.
        if (key.owner != owner || key in denied) return@synchronized null
        readers[key] = (readers[key] ?: 0) + 1
        var closed = false
        object : AutoCloseable {
            override fun close() {
                synchronized(ending) {
                    // Makes close idempotent: a second close of the same handle must not drop the
                    // count that other open handles still hold.
                    if (closed) return
                    closed = true
                    // A missing entry counts as one, so the count reaches zero and the entry is
                    // removed instead of going negative.
                    val left = (readers[key] ?: 1) - 1
                    if (left == 0) readers.remove(key) else readers[key] = left
                }
            }
        }
    }

    /** Records that this copy was watched at [at]. */
    suspend fun watched(key: CopyKey, at: Long) {
        dao.touchCopy(owner, key.sessionId, key.runId, key.cameraId, at)
    }

    /**
     * The current pairing's exchangeId, only while it is paired, has not
     * ended and is not denied by the camera's fence.
     */
    suspend fun exchange(cameraId: String): String? {
        val pair = pairing.pairings(owner)?.get(cameraId) ?: return null
        if (pair.status != AlbumPairing.PAIRED) return null
        val live = pair.exchangeId ?: return null
        val ended = ended[cameraId]
        if (ended != null && (null in ended || live in ended)) return null
        return live.takeUnless { standing(cameraId, it) }
    }

    /**
     * Whether this owner's fence for the camera denies it: [generation] at or
     * before the denial, or a standing denial under [exchange] (any exchange
     * when null).
     */
    private fun standing(cameraId: String, exchange: String?, generation: Long? = null): Boolean {
        // A snapshot for another owner is ignored, so it never denies this owner's cameras.
        val snapshot = repository.state.value
            .takeIf { it.self == owner }
            ?: return false
        val fence = snapshot.fences[cameraId] ?: return false
        // The generation is denied at or before the denial point. With deniedAt 5, generation 5 is
        // denied, while 6 falls through to the standing check.
        if (generation != null && fence.deniedAt != null && generation <= fence.deniedAt!!) return true
        return fence.standing && fence.deniedUnder != null &&
            (exchange == null || fence.deniedUnder == exchange)
    }

    /** A copy may play when nothing refuses it. */
    suspend fun mayPlay(row: AlbumCopyRow): Boolean = refusal(row) == null

    /**
     * Why this copy may not play, or null if it may.
     */
    suspend fun refusal(row: AlbumCopyRow): Copy.Why? {
        val key = row.key
        // Only this owner's fully stored copies may play.
        if (row.owner != owner || row.state != "OFFLINE") return Copy.Why.REFUSED
        if (otherAccount(key)) return Copy.Why.NO_ACCESS
        // A grant that does not decode refuses the copy.
        CopyProjection.decode(row.grantJson) ?: return Copy.Why.REFUSED
        // A denied copy reports the reason recorded for it, if any, and otherwise REFUSED.
        if (key in denied) return unwritten[key]?.reason ?: Copy.Why.REFUSED
        return null
    }

    /**
     * Records that the pairing with this camera ended under [exchangeId]
     * (null: under every exchange), then bumps the inhibit counter and
     * reports the change.
     */
    fun pairingEnded(cameraId: String, exchangeId: String?) {
        synchronized(ending) {
            // Merging unions the sets, so earlier ended exchanges are kept: {"a"} then "b" gives
            // {"a", "b"}. Taking the lock keeps mayEvict from reading a half-merged entry.
            ended.merge(cameraId, setOf(exchangeId)) { a, b -> a + b }
        }
        // The counter moves only after the end is recorded, so anything reacting to it sees the
        // ended exchange.
        inhibited.value += 1
        changed()
    }

    /** Whether copies under this exchange may be evicted: not once its pairing has ended. */
    fun mayEvict(cameraId: String, exchange: String): Boolean = synchronized(ending) {
        val ended = ended[cameraId]
        ended == null || (null !in ended && exchange !in ended)
    }

    /** Reconciles and then settles after the pairing changed. */
    suspend fun pairingChanged() {
        reconcile()
        settle()
    }

    enum class LiveDenial { REFUSED }
}
