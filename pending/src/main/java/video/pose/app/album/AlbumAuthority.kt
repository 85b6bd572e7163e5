package video.pose.app.album

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.interval.PoseV2Database
import video.pose.core.album.AlbumPairingPort
import video.pose.core.album.RiderAlbumRepository
import video.pose.core.album.inForce
import video.pose.core.media.ReplayRun

/**
 * Holds the copy fence for one owner's album.
 */
class AlbumAuthority(
    val owner: String,

    private val db: PoseV2Database,

    private val repository: RiderAlbumRepository,

    private val pairing: AlbumPairingPort,

    private val files: AlbumCopyFiles,

    private val process: String,

    private val changed: () -> Unit = {},

    private val scope: CoroutineScope? = null,

    private val otherAccount: suspend (CopyKey) -> Boolean = { false },
) {

    @Volatile private var left: List<AlbumCheckRow>? = null

    private val dao: AlbumDao
        get() = db.albumDao()

    private val gate = Mutex()

    private val rows = Mutex()

    private val flows = ConcurrentHashMap<CopyKey, MutableStateFlow<Boolean>>()

    /** Denied keys, read by [fencedFlow] and [handOut]. */
    private val denied: MutableSet<CopyKey> = ConcurrentHashMap.newKeySet()

    private val ended = ConcurrentHashMap<String, Set<String>>()

    private val unwritten = ConcurrentHashMap<CopyKey, Pending>()

    private val owed: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    private val opened = ConcurrentHashMap<CopyKey, Long>()

    /** Handed-out holders per key, as a count. */
    private val readers = HashMap<CopyKey, Int>()

    /** What [handOut] handed out, per key. */
    private val held = ConcurrentHashMap<CopyKey, Held>()

    @Volatile private var sealUnwritten = false

    @Volatile private var sealed = false

    private val streams = ConcurrentHashMap<Pair<String, String>, AlbumStreamAuthorityRow>()

    private val streamsUnwritten: MutableSet<Pair<String, String>> = ConcurrentHashMap.newKeySet()

    private val inhibited = MutableStateFlow(0L)

    val inhibitions: StateFlow<Long>
        get() = inhibited

    private val refusedRuns: MutableSet<CopyKey> = ConcurrentHashMap.newKeySet()

    private val live = HashMap<ReplayRun, Live>()

    private val liveGate = Mutex()

    private val ending = Any()

    val leftChecks: List<AlbumCheckRow>
        get() = left ?: emptyList()

    /**
     * Read the seal and the left checks out of the database, under [gate].
     */
    suspend fun start() {
        gate.withLock {
            val state = dao.copyState(owner)

            // A missing state row counts as unsealed.
            sealed = state?.sealedAt != null

            left = dao.leftChecks(owner, process)
        }
    }

    /**
     * Fence the granted copies that are neither completed nor covered by a pairing in force.
     */
    suspend fun reconcile() {
        // With no pairings to read, nothing is fenced.
        val now = pairing.pairings(owner) ?: return

        // A page at a time, never the whole library.
        var session = ""
        var run = ""
        var camera = ""

        while (true) {

            val page = dao.grantedAfter(owner, session, run, camera, PAGE)

            page.filter { row ->

                !completed(row) && !inForce(now[row.cameraId], row.exchangeId)
            }.let { fence(it, Copy.Why.NOT_PAIRED) }

            // A short page is the last one; a library that fills exactly whole pages costs one
            // more, empty query.
            if (page.size < PAGE) return

            // Paging is keyed on the last row's (session, run, camera), so each query resumes just
            // after the previous page and the order holds even if rows are added meanwhile.
            val last = page.last()
            session = last.sessionId
            run = last.runId
            camera = last.cameraId
        }
    }

    // The denied check only seeds a new flow; an existing flow keeps its own value.
    fun fencedFlow(key: CopyKey): StateFlow<Boolean> =
        flows.getOrPut(key) { MutableStateFlow(key in denied) }

    /**
     * Records when a reader opened this copy.
     */
    fun opened(key: CopyKey, atElapsedMs: Long) {
        synchronized(ending) { opened[key] = atElapsedMs }
    }

    /**
     * Hands out the fence of an offline copy owned here, or null when there is none to hand out or it
     * is already fenced.
     */
    fun handOut(row: AlbumCopyRow): StateFlow<Boolean>? {
        // Shares the [ending] lock with [opened], so a hand-out and an open time are never
        // recorded half-way past each other.
        synchronized(ending) {
            if (row.owner != owner || row.state != "OFFLINE") return null

            val key = row.key

            // An undecodable grant returns before anything is recorded in [held].
            val grant = CopyProjection.decode(row.grantJson) ?: return null

            val entry = Held(row.exchangeId, grant)

            // The same flow [fencedFlow] hands out, so earlier watchers see this raise too.
            val flow = flows.getOrPut(key) { MutableStateFlow(false) }

            held[key] = entry

            // A flow is handed out only while it is neither raised nor denied; otherwise it is
            // raised here and null tells the caller there is no copy to use.
            if (!flow.value && !stands(key, entry)) return flow

            flow.value = true

            return null
        }
    }

    private fun stands(key: CopyKey, entry: Held): Boolean = key in denied

    fun vetoesStream(cameraId: String, streamId: String): Boolean =
        streams[cameraId to streamId]?.vetoed == true

    private class Held(val exchangeId: String?, val grant: CopyProjection)

    /** A run's tick source, with the count that decides whether it may stop. */
    private class Live(
        val generation: Long,
        var requests: Long = 0L,
        var outstanding: Int = 0,
        var job: Job? = null,
    )

    private class Pending(val reason: Copy.Why?)

    companion object {
        const val LIVE_IDLE_MS = 10000L
        const val PAGE = 100
        const val PLAY_GRACE_MS = 600000L
    }
}
