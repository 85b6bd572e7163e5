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
import video.pose.core.album.AlbumPairing
import java.util.concurrent.CancellationException
import video.pose.core.album.CameraAccessFence
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayTiming
import video.pose.core.album.ManifestCheckAdmission
import video.pose.core.album.AlbumRunId
import video.pose.core.media.ReplayManifestSource
import video.pose.core.album.ManifestOutcome
import java.util.HashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayMediaState
import video.pose.core.album.AlbumRefresh
import java.io.File
import video.pose.core.album.AlbumExecutionPhase
import video.pose.core.album.AlbumMediaState
import video.pose.core.album.AlbumTimingStatus
import video.pose.core.album.ManifestRefusal
import video.pose.core.album.ManifestSummary
import video.pose.core.interval.IntervalStatus
import video.pose.core.media.ReplayBound

/**
 * Holds the copy fence for one owner's album.
 */
class AlbumAuthority internal constructor(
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

    private val ended = ConcurrentHashMap<String, Set<String?>>()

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

                !completed(row) && !now[row.cameraId].inForce(row.exchangeId)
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

    private class Held(
        val exchangeId: String?,
        val grant: CopyProjection,
    )

    /** A run's tick source, with the count that decides whether it may stop. */
    private class Live(
        val generation: Long,
        var requests: Long = 0L,
        var outstanding: Int = 0,
        var job: Job? = null,
    )

    private class Pending(
        val reason: Copy.Why?,
    )

    companion object {
        const val LIVE_IDLE_MS = 10000L

        const val PAGE = 100

        const val PLAY_GRACE_MS = 600000L
    

        const val RECOVERY_LIMIT = 100

        const val STATUS_EVICTING = "EVICTING"
    

        /**
         * Only these exact status and code pairs map to a specific refusal; any other refusal
         * becomes OTHER, and Unreachable or Invalid give NoAnswer.
         */
        internal fun outcome(result: ReplayManifestResult): ManifestOutcome = when (result) {
            is ReplayManifestResult.Page -> ManifestOutcome.Served(summary(result.page))
            is ReplayManifestResult.Refused -> ManifestOutcome.Refused(
                if (result.status == 403 && result.code == "not_paired") {
                    ManifestRefusal.NOT_PAIRED
                } else if (result.status == 403 && result.code == "not_run_rider") {
                    ManifestRefusal.NOT_RUN_RIDER
                } else if (result.status == 404 && result.code == "unknown_run") {
                    ManifestRefusal.UNKNOWN_RUN
                } else {
                    ManifestRefusal.OTHER
                },
            )

            is ReplayManifestResult.Unreachable,
            ReplayManifestResult.Invalid,
            -> ManifestOutcome.NoAnswer
        }

        internal fun summary(page: ReplayManifestPage): ManifestSummary {
            val refused = page.bounds.count { it.timing == ReplayTiming.UNTRUSTED }
            // Order matters: with 2 of 3 bounds untrusted the result is PARTLY_REFUSED even if
            // another bound is pending. With no bounds and no reason, the result is NOT_STATED.
            val timing = when {
                page.reason == "timing_untrusted" -> AlbumTimingStatus.REFUSED
                refused > 0 && refused == page.bounds.size -> AlbumTimingStatus.REFUSED
                refused > 0 -> AlbumTimingStatus.PARTLY_REFUSED
                page.bounds.any { it.timing == ReplayTiming.PENDING } -> AlbumTimingStatus.PENDING
                page.bounds.any { it.timing.playable } -> AlbumTimingStatus.VERIFIED
                else -> AlbumTimingStatus.NOT_STATED
            }
            // finalEmpty needs at least one bound, because all() is true on an empty list.
            return ManifestSummary(
                mediaState = AlbumMediaState.ofWire(page.mediaState.name.lowercase()),
                reason = page.reason,
                truncationReason = page.truncation?.reason,
                shortened = page.bounds.any(ReplayBound::trimmed),
                playablePrefix = page.segments.any { it.parts.isNotEmpty() },
                timing = timing,
                execution = AlbumExecutionPhase.ofStatus(page.status.name),
                confirmedNoVideo = page.status in setOf(
                    IntervalStatus.CANCELLED,
                    IntervalStatus.ENDED,
                    IntervalStatus.EXPIRED,
                ) && page.bounds.isNotEmpty() &&
                    page.bounds.all { it.provesNoVideo } && page.segments.all { it.parts.isEmpty() },
            )
        }
    }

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
        (nowElapsedMs - since) in 0 until PLAY_GRACE_MS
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
        if (generation != null && fence.deniedAt != null && generation <= fence.deniedAt) return true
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

    enum class LiveDenial {
 REFUSED
    }

  suspend fun settle() {
    inhibit()

    // A failed pairing lookup leaves the pairings unknown.
    val pairings =
      try {
        pairing.pairings(owner)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        null
      }
    // Fences are read only from a state that belongs to this owner; any other state yields no
    // fences.
    val snapshot = this.repository.state.value.takeIf { it.self == owner }
    val fences = snapshot?.fences.orEmpty()

    // Cameras with ended exchanges or a denied fence get their live copies
    // re-checked.
    val keys = ended.keys
    val candidates = fences

    val denied = LinkedHashMap<String, CameraAccessFence>()
    for ((key, value) in candidates) {
        if (value.deniedAt !== null) {
            denied[key] = value
        }
    }

    // The set union visits a camera that is both ended and denied only once.
    for (camera in keys + denied.keys) {
      var session = ""
      var replay = ""
      // Pages of 100 rows, continuing after the last row's session and run.
      while (true) {
        val rows = dao.copiesOfCamera(owner, camera, AlbumCopyState.LIVE, session, replay, PAGE)
        val pairedExchange =
          pairings?.get(camera)
            ?.takeIf {
              it.status == AlbumPairing.PAIRED
            }?.exchangeId
        // Completed copies are never fenced; copies of an ended exchange
        // always are.
        val illegal =
          rows.filter { row ->
            val target = row.exchangeId ?: pairedExchange
            if (this.completed(row)) return@filter false
            val endedCamera =
              this.ended[camera]
                ?.let { null in it || target in it } == true
            if (endedCamera) return@filter true
            val grant = CopyProjection.decode(row.grantJson)
            // With pairings unknown the second clause never fences, so only the ended and standing
            // checks apply.
            standing(camera, target, grant?.generation) ||
              (row.exchangeId != null && pairings != null && !pairings[camera].inForce(row.exchangeId))
          }
        fence(illegal, Copy.Why.NOT_PAIRED)
        // A short page is the last; a full final page costs one more query that returns no rows.
        if (rows.size < PAGE) break
        session = rows.last().sessionId
        replay = rows.last().runId
      }
    }

    flush()
  }

    /**
     * Take in what the camera answered for one run's manifest, then settle and flush.
     * Returns whether everything reached the store; otherwise a check row is owed.
     */
    suspend fun learned(
        run: ReplayRun,
        result: ReplayManifestResult,
        askedUnder: String?,
        byLiveReplay: Boolean,
    ): Boolean = withContext(NonCancellable) {
        val key = CopyKey(owner, run.key.sessionId, run.key.runId, run.owner)
        // A 403 other than not_paired is this camera refusing the run itself.
        if (!byLiveReplay && result is ReplayManifestResult.Refused && result.status == 403 &&
            result.code != "not_paired"
        ) {
            // Only refusals from a manifest request, not from live replay, count as the camera
            // refusing the run.
            refusedRuns.add(key)
        }
        val notPaired = result is ReplayManifestResult.Refused && result.status == 403 &&
            result.code == "not_paired"
        var unseal = false
        when (result) {
            is ReplayManifestResult.Refused -> when {
                notPaired -> if (askedUnder != null) {
                    pairingEnded(run.owner, askedUnder)
                } else {
                    // With no exchange to name, every held grant for this camera is ended under
                    // the exchange it was granted with.
                    for ((open, entry) in held) {
                        if (open.cameraId == run.owner) {
                            pairingEnded(run.owner, entry.exchangeId)
                        }
                    }
                }
                // A 401 seals the account and is remembered as not yet written, so the check row
                // is owed without a run.
                result.status == 401 -> {
                    sealed = true
                    sealUnwritten = true
                }
                // Any refusal other than 401 or 403 still shows the account can reach the camera,
                // so the seal is lifted.
                result.status != 403 -> unseal = true
                else -> deny(key, Copy.Why.NO_ACCESS)
            }
            is ReplayManifestResult.Page -> {
                unseal = true
                for (bound in result.page.bounds) {
                    val id = run.owner to bound.streamId
                    val known = streams[id]
                    // A veto is sticky: once a stream is known vetoed, a later trusted bound does
                    // not clear it.
                    val vetoed = bound.timing == ReplayTiming.UNTRUSTED || known?.vetoed == true
                    // The epoch never moves backwards, e.g. known 7 and bound 5 keep 7.
                    val epoch = maxOf(bound.withdrawalEpoch, known?.epoch ?: 0L)
                    // Nothing new to assert for this stream.
                    if (known != null && known.vetoed == vetoed && known.epoch == epoch ||
                        !vetoed && epoch <= 0L
                    ) {
                        continue
                    }
                    streams[id] = AlbumStreamAuthorityRow(owner, run.owner, bound.streamId, epoch, vetoed)
                    // Marked so the stream row is re-asserted until the store is seen to take it.
                    streamsUnwritten.add(id)
                }
            }
            is ReplayManifestResult.Unreachable, ReplayManifestResult.Invalid -> Unit
        }
        inhibit()
        changed()
        var settled = true
        if (notPaired) {
            try {
                if (askedUnder == null) {
                    // Also ends whatever exchange the pairing store reports now, which may be null
                    // if the lookup fails or the camera is absent.
                    pairingEnded(run.owner, exchangeNow(run.owner))
                }
                settle()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed settle still lets the flush run, but forces a check row to be owed.
                settled = false
            }
        }
        if (unseal) {
            seal(false)
        }
        val flushed = flush()
        if (settled && flushed) {
            return@withContext true
        }
        // Sealed by a 401, the check row carries no run and its camera, session and run fields are
        // empty. The result is then whether that row was written, not whether the store took
        // everything.
        owe(if (sealUnwritten) null else run)
    }

    private fun deny(key: CopyKey, reason: Copy.Why) {
        unwritten[key] = Pending(reason)
        denied.add(key)
        // A pane already watching this copy is told at once to re-read.
        flows[key]?.value = true
    }

    /** Write a check row so the store re-checks later; false if the write failed. */
    private suspend fun owe(run: ReplayRun?): Boolean {
        val nanoTime = System.nanoTime()
        return try {
            // Check rows use a negated clock as their generation.
            val generation = -nanoTime
            val row = AlbumCheckRow(
                owner,
                generation,
                process,
                run?.owner ?: "",
                run?.key?.sessionId ?: "",
                run?.key?.runId ?: "",
            )
            dao.noteCheck(row)
            // Recorded only after the row was written.
            owed.add(generation)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /** The exchange this camera is paired under right now, or null if unknown. */
    private suspend fun exchangeNow(cameraId: String): String? =
        try {
            pairing.pairings(owner)?.get(cameraId)?.exchangeId
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

  /**
   * Generation 0 marks a refused admission.
   */
  class Asked(
      val result: ReplayManifestResult,
      val generation: Long,
  )

  /**
   * Begins a manifest check for [run], fetches the page after [after] and records the outcome.
   * A refused admission answers with an unreachable result and generation 0.
   */
  suspend fun manifest(
    source: ReplayManifestSource,
    run: ReplayRun,
    exchangeId: String,
    after: String?,
  ): Asked {
    /**
     * Keyed by this authority's owner; run.owner goes to the admission check separately.
     */
    val id = AlbumRunId(owner, run.key.sessionId, run.key.runId)
    val token = when (val admission = repository.beginManifestCheck(id, run.owner, exchangeId)) {
      is ManifestCheckAdmission.Admitted -> admission.token
      is ManifestCheckAdmission.Refused ->
        return Asked(ReplayManifestResult.Unreachable("not_admitted_${admission.reason.name.lowercase()}"), 0)
    }
    /**
     * Stays the recorded outcome if page throws or is cancelled; the exception still propagates
     * after the finally block.
     */
    var result: ReplayManifestResult = ReplayManifestResult.Unreachable("cancelled")
    try {
      result = source.page(run, after)
    } finally {
      // Record and close the check even when the fetch failed or was cancelled.
      withContext(NonCancellable) {
        learned(run, result, exchangeId, byLiveReplay = false)
        repository.completeManifestCheck(token, outcome(result))
        // Only a page or a refusal counts as answered; unreachable outcomes are recorded but not
        // marked.
        if (result is ReplayManifestResult.Page || result is ReplayManifestResult.Refused) answered(run)
      }
    }
    return Asked(result, token.generation)
  }

    /**
     * One fetch of an already-admitted replay.
     *
     * Refused with `not_admitted` when this authority is sealed or when [denies] rejects the
     * run's key for [exchangeId]. Otherwise one page is read, and whatever it answered (or
     * `cancelled` if the read did not complete) is passed to `learned` in a non-cancellable
     * context, so it is recorded even if the caller is cancelled mid-flight.
     */
    suspend fun lane(
        source: ReplayManifestSource,
        run: ReplayRun,
        exchangeId: String,
        after: String?,
    ): ReplayManifestResult {
        if (sealed) return ReplayManifestResult.Unreachable("not_admitted")

        // The key includes the run's provider, so a denial for one provider does not block the
        // same session and run under another.
        val key = CopyKey(owner = owner, sessionId = run.key.sessionId, runId = run.key.runId, cameraId = run.owner)
        if (denies(key, exchangeId)) return ReplayManifestResult.Unreachable("not_admitted")

        // Starts as "cancelled" so that if page throws, whether from cancellation or any other
        // failure, learned records "cancelled" while the exception still propagates to the caller.
        var result: ReplayManifestResult = ReplayManifestResult.Unreachable("cancelled")
        try {
            result = source.page(run, after)
        } finally {
            // A suspending call in a cancelled coroutine throws at once; NonCancellable lets
            // learned run to completion during cancellation.
            withContext(NonCancellable) {
                learned(run, result, exchangeId, byLiveReplay = false)
            }
        }
        return result
    }

    /**
     * Admits a manifest check for [run], reads one page and completes the check.
     *
     * A refused admission answers `not_admitted_<reason>` with generation 0. An admitted check is
     * always completed with [ManifestOutcome.NoAnswer], even if the read fails or is cancelled.
     * A `Refused` page is reported as `nearby_refused`.
     */
    suspend fun listing(
        source: ReplayManifestSource,
        run: ReplayRun,
        exchangeId: String,
        after: String?,
    ): Asked {
        val id = AlbumRunId(owner, run.key.sessionId, run.key.runId)
        return when (val admission = repository.beginManifestCheck(id, run.owner, exchangeId)) {
            is ManifestCheckAdmission.Refused -> Asked(
                result = ReplayManifestResult.Unreachable("not_admitted_${admission.reason.name.lowercase()}"),
                generation = 0,
            )
            is ManifestCheckAdmission.Admitted -> {
                val token = admission.token
                // If page throws, the check is completed first and the exception then leaves
                // listing; no Asked is returned.
                val raw = try {
                    source.page(run, after)
                } finally {
                    // Without NonCancellable, a listing cancelled during the read would leave its
                    // admitted check uncompleted.
                    withContext(NonCancellable) {
                        repository.completeManifestCheck(token, ManifestOutcome.NoAnswer)
                    }
                }

                val answer = when (raw) {
                    is ReplayManifestResult.Refused ->
                        ReplayManifestResult.Unreachable("nearby_refused")

                    else -> raw
                }
                Asked(answer, token.generation)
            }
        }
    }

    /** Wraps [source] so that its fetches are observed by this authority. */
    fun observing(source: ReplayManifestSource): ReplayManifestSource = AlbumAuthorityObservingSource(this, source)

    /**
     * Grace tail in milliseconds for delay, so 10_000 is 10 s.
     */
    private val tail = 10_000L

    private val ledgerGate = Mutex()

    private val monitor = Any()

    private var denialNow: LiveDenial? = null

    private var epochFloor = 0L

    private val epochRail = HashMap<Long, Long>() // id -> checked generation

    private val serving = HashSet<String>()

    private val immutability = HashMap<String, Long>() // id -> last checked epoch

    private var autoHello = false

    /**
     * One manifest page for [run]. The live window is opened before the page is handed out and
     * released afterwards, even when the caller is cancelled.
     */
    suspend fun sharedPage(run: ReplayRun, page: ReplayManifestPage): ReplayManifestResult {
        if (liveDenial(run) != null) return ReplayManifestResult.Unreachable("album_denied")
        if (!liveBegan(run)) return ReplayManifestResult.Unreachable("album_guard")
        // The try starts only after liveBegan succeeded, so each counted request gets exactly one
        // release. A refused begin incremented nothing.
        return try {
            val now = liveDenial(run)
            // Re-check: a denial that arrived while the window was being opened wins over the page.
            if (now != null) ReplayManifestResult.Unreachable("album_denied") else ReplayManifestResult.Page(page)
        } finally {
            // NonCancellable lets the decrement run even when the caller was cancelled. Without
            // it, taking liveGate would throw, the count would stay high, and no close would ever
            // be scheduled.
            withContext(NonCancellable) { liveDone(run) }
        }
    }

    internal suspend fun liveBegan(run: ReplayRun): Boolean {
        liveGate.withLock {
            val state = live[run] ?: kotlin.run {
                // Fresh generation per window, from the monotonic clock.
                val armed = Live(-System.nanoTime())
                // Record the check before the window opens.
                try {
                    dao.noteCheck(
                        AlbumCheckRow(owner, armed.generation, process, run.owner, run.key.sessionId, run.key.runId),
                    )
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is not reported as a storage refusal.
                    throw e
                } catch (e: Exception) {
                    // Because run and withLock are inline, this returns from liveBegan itself and
                    // releases liveGate. No entry is stored, so the next request retries the
                    // write.
                    return false // storage failure = refuse
                }
                // The window exists only once the check row has been written.
                try {
                    live[run] = armed
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return false
                }
                armed
            }
            state.requests++
            state.outstanding++
            state.job?.cancel() // a new request abandons any pending close
            state.job = null
            return true
        }
    }

    internal suspend fun liveDone(run: ReplayRun) {
        liveGate.withLock {
            // No entry means there is nothing to release.
            val state = live[run] ?: return
            state.outstanding--
            if (state.outstanding <= 0) {
                // Last request out: close the window after a grace tail unless a new request arrives first.
                val requests = state.requests
                state.job?.cancel()
                // The delay is in milliseconds, so the close runs about 10 s after the last
                // request leaves. The request count is taken as it stands now. With a null scope
                // no close is scheduled and the entry stays.
                state.job = scope?.launch { delay(tail); liveEnded(run, requests) }
            }
        }
    }

    /* Ends a live run under the gate once no requests are outstanding and, when `after` is
     * given, the request count matches it. After a successful flush the durable check and
     * the in-memory entry are removed together; a storage failure reports false. */
    public suspend fun liveEnded(run: ReplayRun, after: Long?): Boolean {
        liveGate.withLock {
            // A run with no live entry counts as already ended.
            val state = live[run] ?: return true
            if (state.outstanding > 0 || (after != null && state.requests != after)) return false
            if (!flush()) return false
            return try {
                dao.deleteCheck(owner, state.generation)
                // The in-memory entry goes only after the durable delete succeeds; if the delete
                // throws, the entry stays and a later call can retry.
                live.remove(run)
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
        }
    }

    /*
     * Returns true when the page is to be withheld. A storage error also withholds it
     * instead of treating unreadable authority as valid.
     */
    internal suspend fun takesBack(page: ReplayManifestPage): Boolean {
        val source = page.run
        /*
         * A bound that is untrusted, or whose withdrawal epoch lies past the epoch recorded
         * for its stream, withholds the page before any storage lookup.
         */
        if (page.bounds.any { bound ->
                bound.timing == ReplayTiming.UNTRUSTED ||
                    bound.withdrawalEpoch > (streams[source.owner to bound.streamId]?.epoch ?: 0L)
            }) return true
        if (page.mediaState == ReplayMediaState.UNAVAILABLE || sealed ||
            held.containsKey(CopyKey(owner, source.key.sessionId, source.key.runId, source.owner))
        ) return true
        return try {
            val signed =
                dao
                    .copy(owner, source.key.sessionId, source.key.runId, source.owner)
                    ?.grantJson
            // A stored copy with a grant withholds the page; no copy or a missing grant lets it
            // through.
            signed != null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            true
        }
    }

    /**
     * After a refresh settles, deletes the left-over checks that carry no camera id and drops
     * them from [left], then reports a change.
     */
    suspend fun walked(result: AlbumRefresh) {
        settle()
        // Other refresh results leave the left-over checks alone and report no change.
        if (result != AlbumRefresh.Applied && result != AlbumRefresh.Superseded) return
        val pending = left ?: return
        // With no row lacking a camera id, nothing is deleted but the change is still reported.
        if (!pending.any { it.cameraId.isEmpty() }) {
            changed()
            return
        }
        gate.withLock {
            try {
                dao.deleteLeftChecks(owner, process, cameraId = "", sessionId = "", runId = "")
                // Filters the current left rather than pending, since left may have changed while
                // waiting for the lock; a failed delete leaves it as it was.
                left = left?.filterNot { it.cameraId.isEmpty() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed delete is ignored.
            }
        }
        changed()
    }

    /** Seals when authentication failed; if the seal is still unwritten, settles what is owed. */
    suspend fun authenticated(ok: Boolean) {
        seal(!ok)
        if (!sealUnwritten) return
        owe(null)
    }

    /** Deletes the left-over checks recorded for [run] and drops them from [left]. */
    private suspend fun answered(run: ReplayRun) {
        val pending = left ?: return
        fun ours(row: AlbumCheckRow) =
            row.cameraId == run.owner && row.sessionId == run.key.sessionId &&
                row.runId == run.key.runId
        if (pending.none { ours(it) }) return   // no left-over check belongs to this run
        gate.withLock {
            try {
                dao.deleteLeftChecks(
                    owner, process,
                    cameraId = run.owner,
                    sessionId = run.key.sessionId,
                    runId = run.key.runId,
                )
                // Only the rows just deleted leave the in-memory set.
                left = left?.filterNot(::ours)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed delete is ignored.
            }
        }
        changed()
    }

    /** Drops the in-memory state held for an evicted copy. */
    fun evicted(key: CopyKey) {
        // Anyone still holding the removed flow sees true; later lookups for this key find
        // nothing.
        flows.remove(key)?.value = true
        held.remove(key)
        opened.remove(key)
    }

    suspend fun forget(check: AlbumCheckRow) {
        gate.withLock {
            try {
                dao.deleteLeftChecks(owner, process, check.cameraId, check.sessionId, check.runId)
                // The cached list is trimmed only after the delete succeeds.
                left = left?.filterNot {
                    it.cameraId == check.cameraId && it.sessionId == check.sessionId && it.runId == check.runId
                }
            } catch (cancel: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; other failures are
                // ignored.
                throw cancel
            } catch (_: Exception) {
            }
        }
    }

    private suspend fun seal(on: Boolean) {
        // A seal that could not be written is tried again.
        val retry = sealUnwritten
        // Returns only when the state already matches and no earlier seal write is still
        // outstanding.
        if (sealed == on && !retry) return
        if (on) {
            // Sealing takes effect in memory before any write, so a failed write leaves it sealed
            // and flagged for retry.
            sealed = true
            sealUnwritten = true
            inhibit()
            changed()
        }
        // Either write failing returns early with sealUnwritten unchanged; unsealing keeps sealed
        // true until both writes succeed.
        try {
            dao.addCopyState(AlbumCopyStateRow(owner, -1L, -1L, null))
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            return
        }
        try {
            dao.sealCopies(owner, if (on) System.currentTimeMillis() else null)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            return
        }
        sealUnwritten = false
        if (!on) {
            sealed = false
            // Only open flows never fenced are dropped; denied keys keep their flow and held
            // entry.
            val open = flows.filter { (key, flow) ->
                flow.value && key !in denied
            }.keys
            open.forEach {
                flows.remove(it)
                held.remove(it)
            }
            changed()
        }
    }

    private suspend fun fence(rows: List<AlbumCopyRow>, reason: Copy.Why) {
        if (rows.isEmpty()) return
        // Every key is fenced in memory before any row is written.
        rows.forEach {
            denied += it.key
            flows[it.key]?.value = true
            unwritten[it.key] = Pending(reason)
        }
        changed()
        rows.forEach { write(it, reason) }
        changed()
    }

    /** Marks the stored copy UNAVAILABLE with the given reason, unless its row
     *  is gone or being evicted. A failed write leaves the copy unwritten. */
    private suspend fun write(row: AlbumCopyRow, reason: Copy.Why?) {
        /**
         * Holds the lock so no other write under it lands between this read and put.
         */
        rows.withLock {
            try {
                val found = dao.copy(row.owner, row.sessionId, row.runId, row.cameraId)
                    ?: return@withLock
                // An evicting row is left as it is but still counts as written.
                if (found.state != "EVICTING") {
                    dao.putCopy(
                        found.copy(
                            state = "UNAVAILABLE",
                            reason = (reason ?: Copy.Why.REFUSED).name,
                        ),
                    )
                }
                unwritten -= row.key
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; only store failures are
                // swallowed.
                throw cancelled
            } catch (exception: Exception) {
                // stays unwritten for the next flush
            }
        }
    }

    /** Writes back the pending seal, streams and copies, then the owed delete
     *  checks once nothing else is pending. Returns whether all of it went through. */
    suspend fun flush(): Boolean {
        var clean = true
        try {
            if (sealUnwritten) {
                seal(sealed)
            }
            // A failure stops this loop, and the ids not yet reached stay pending.
            for (id in streamsUnwritten.toList()) {
                dao.putStreamAuthority(streams.getValue(id))
                streamsUnwritten -= id
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            clean = false
        }
        // Iterates over a snapshot because write removes entries from the live map.
        for ((key, pending) in unwritten.toMap()) {
            val row = try {
                dao.copy(key.owner, key.sessionId, key.runId, key.cameraId)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                // A failed read keeps the copy pending for the next flush.
                continue
            }
            when {
                row == null -> { unwritten -= key; denied -= key }
                row.grantJson != null || row.bytes != 0L ||
                    row.state in AlbumCopyState.LIVE -> write(row, pending.reason)
                // a copy without grant, bytes or live state needs no write-back
                else -> { unwritten -= key; denied -= key }
            }
        }
        // Delete checks run only after the seal, every stream and every copy are written.
        var ready = clean && unwritten.isEmpty() && !sealUnwritten
        if (ready) {
            for (generation in owed.toList()) {
                // A generation leaves owed only once its check succeeds; one failure marks the
                // flush unready but the rest are still tried.
                try { dao.deleteCheck(owner, generation); owed -= generation }
                catch (cancelled: CancellationException) { throw cancelled }
                catch (exception: Exception) { ready = false }
            }
        }
        if (ready) changed()
        return ready
    }

    fun isSealed(): Boolean = sealed

    fun sealAccess() {
        sealed = true
        sealUnwritten = true
        inhibit()
    }

    // Renews only when the stored row still equals the expected one, is not being evicted
    // and has no unwritten pending entry.
    suspend fun renew(key: CopyKey, expected: AlbumCopyRow?): Boolean = rows.withLock {
        // The read and the comparison run under the rows mutex, so no other renew or store can
        // change the row in between.
        val row = dao.copy(key.owner, key.sessionId, key.runId, key.cameraId)
        if (row != expected || row?.state == "EVICTING" || unwritten.containsKey(key)) return@withLock false
        // Drop the copy's denial, revocation flow and held grant.
        synchronized(ending) {
            // All three are cleared in one block synchronized on ending, so code locking ending
            // sees them change together.
            denied.remove(key); flows.remove(key); held.remove(key)
        }
        true
    }

    /** True when access is sealed or the copy is denied for this exchange. */
    fun revoked(key: CopyKey, exchangeId: String): Boolean = sealed || denies(key, exchangeId)

    fun denies(key: CopyKey, exchangeId: String?): Boolean =
        key in denied ||
            ended[key.cameraId]?.let { null in it || it.contains(exchangeId) } == true ||
            standing(key.cameraId, exchangeId)

    suspend fun store(row: AlbumCopyRow): Boolean = rows.withLock {
        val current = dao.copy(row.owner, row.sessionId, row.runId, row.cameraId)
        if (current?.state == "EVICTING") return@withLock false
        // A row without an exchange may carry neither a grant nor files.
        require(row.exchangeId != null || (row.grantJson == null && row.filesJson == null))
        // Because && binds before ||, a row with no exchange is checked only against the denial
        // set.
        if (row.key in denied || row.exchangeId != null && denies(row.key, row.exchangeId)) return@withLock false
        dao.putCopy(row)
        true
    }

    /** Space-pressure eviction: one admitted copy, or nothing. */
    suspend fun evictForSpace(expected: AlbumCopyRow, now: Long): Boolean {
        // Serialized with the other row changes made under the rows lock.
        return rows.withLock {
            val observed = expected.exchangeId ?: return@withLock false
            val cameraId = expected.cameraId
            val exchange = exchange(cameraId)
            if (exchange != observed) return@withLock false
            val row = dao.copy(
                owner,
                expected.sessionId,
                expected.runId,
                expected.cameraId,
            )
            // Re-read the row; any change since the caller saw it cancels the eviction instead of
            // acting on a stale copy.
            if (row != expected) return@withLock false
            synchronized(ending) {
                if (
                    !mayEvict(expected.cameraId, observed) ||
                    playing(expected.key, now) ||
                    sealed ||
                    expected.key in denied
                ) {
                    return@withLock false
                }
                // Recording the key admits each copy once; a later call for the same key returns
                // false.
                denied += expected.key
                evicted(expected.key)
            }
            val intent = expected.copy(state = STATUS_EVICTING, reason = null)
            // The EVICTING row is written before finishing, so an interrupted eviction is left for
            // recoverEvictions.
            dao.putCopy(intent)
            finishEviction(intent)
        }
    }

    /** Finishes evictions left in the EVICTING state; returns whether any are still left. */
    suspend fun recoverEvictions(): Boolean {
        // Runs under the rows lock so it does not interleave with other row changes.
        return rows.withLock {
            dao.copiesIn(owner, listOf(STATUS_EVICTING), RECOVERY_LIMIT).forEach { finishEviction(it) }
            // Each call handles at most RECOVERY_LIMIT rows; this probe tells the caller to run it
            // again.
            dao.copiesIn(owner, listOf(STATUS_EVICTING), 1).isNotEmpty()
        }
    }

    // Gives up while a reader still holds the copy; otherwise bars new readers,
    // deletes the copy's files and resets its row.
    private suspend fun finishEviction(intent: AlbumCopyRow): Boolean {
        /**
         * Reading the reader count and adding the key to denied happen under one lock, so no other
         * block holding this lock runs between the check and the bar.
         */
        synchronized(ending) {
            // A key with no entry in readers counts as zero readers.
            if ((readers[intent.key] ?: 0) > 0) return false
            denied += intent.key
            evicted(intent.key)
        }
        /**
         * A failed delete returns false before the row is reset, leaving the key in denied and the
         * row unchanged.
         */
        files.copy(intent.key).takeIf(File::exists)?.let { if (!it.deleteRecursively()) return false }
        /**
         * Every field is reset, so the row keeps no grant, files or progress, and its parts
         * count drops to zero.
         */
        dao.putCopy(
            intent.copy(
                state = "NONE",
                reason = null,
                wanted = false,
                grantJson = null,
                failures = 0,
                exchangeId = null,
                bytes = 0L,
                filesJson = null,
                doneParts = 0,
                totalParts = null,
                partial = false,
                progressJson = null,
                retryAtElapsedMs = 0L,
            ),
        )
        dao.deleteCopyStreams(owner, intent.cameraId, intent.sessionId, intent.runId)
        changed()
        return true
    }

    suspend fun clear(row: AlbumCopyRow) {
        rows.withLock {
            val current = dao.copy(row.owner, row.sessionId, row.runId, row.cameraId)
            // A row already in EVICTING is left alone, so this write cannot overwrite a reset in
            // progress.
            if (current?.state == "EVICTING") return@withLock
            // Only rows without a grant or files may be stored here; anything else throws, and
            // withLock still releases the mutex.
            require(row.grantJson == null && row.filesJson == null)
            dao.putCopy(row)
        }
    }

    suspend fun retainUnavailable(row: AlbumCopyRow, reason: Copy.Why) {
        fence(listOf(row), reason)
    }
}

/**
 * A denial: one (reason, generation).
 */
data class LiveDenial(
    val reason: String,
    val generation: Long,
)

/** id -> checked generation. */
data class CheckedEpoch(val id: Long, val generation: Long)
