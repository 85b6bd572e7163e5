package video.pose.app.media.originals

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.media.AttentionOriginalRow
import video.pose.app.media.OriginalUploadCounts
import video.pose.core.cloud.OriginalTransferConfig
import video.pose.core.cloud.OriginalUploadOutcome

class Uploader(
  private val rows: UploadRows,
  private val upload: suspend (String) -> OriginalUploadOutcome,
  private val credentials: UploadCredentials,
  private val network: Flow<Boolean>,
  private val scope: CoroutineScope,
  private val maxConcurrent: Int = OriginalTransferConfig().maxConcurrent,
  /** How many jobs must fail before the uploader doubts the link itself. */
  private val linkDoubtAfter: Int = minOf(LINK_DOUBT_ROWS, maxConcurrent),
  private val requestDrainWork: suspend () -> Unit = {},
  internal val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
  internal val log: (String) -> Unit = {},
  /** Whether the app is foreground-active. */
  private val active: Flow<Boolean> = flowOf(false),
  /** Called when the uploader has no more work to do. */
  private val onIdle: () -> Unit = {},
  /** Whether bulk uploading is currently allowed. */
  private val bulkAllowed: StateFlow<Boolean> = MutableStateFlow(true),
  private val requestResumeWork: suspend () -> Unit = {},
  /** Runs after every pass of the loop: retention checks and owed publications. */
  private val runMediaJobs: suspend () -> Unit = {},
  /** Proves a repaired credential when a refused one is rechecked. */
  private val proveRepair: suspend () -> Unit = {},
  /** Probes the link once enough uploads have failed in a row to doubt it. */
  private val neutralize: suspend () -> Unit = {},
) {
  companion object {
    const val LOG_TAG = "PoseUpload"
    const val WIFI_OR_CHARGING = "wifi_or_charging"
    const val PAUSED = "paused"
    /** How often progress is logged. */
    const val LOG_EVERY_MS = 5_000L
    /** First and largest retry delay after a cloud failure. */
    const val RETRY_FIRST_MS = 2_000L
    /**
     * 30,000 ms is fifteen times the 2,000 ms first delay.
     */
    const val RETRY_MAX_MS = 30_000L
    /** First and largest enroll retry delay. */
    const val ENROLL_FIRST_MS = 5_000L
    /**
     * 300,000 ms is five minutes, sixty times the 5,000 ms first enroll delay.
     */
    const val ENROLL_MAX_MS = 300_000L
    /** First and largest delay for rejected rows. */
    const val REJECTED_FIRST_MS = 3_600_000L
    /**
     * 24 * 60 * 60_000 ms is 86,400,000 ms, one day; the first delay is one hour.
     */
    const val REJECTED_MAX_MS = 24 * 60 * 60_000L
    /** Upper bound for the link-doubt threshold. */
    const val LINK_DOUBT_ROWS = 2
    /** Page size for reading rows that need attention. */
    private const val ATTENTION_PAGE = 256
    /** Failed tries before an upload counts as stalled. */
    const val STALLED_TRIES = 5
  }

  // With the defaults, Phase("starting") is unsettled and has no reason.
  internal class Phase(
    val name: String,
    val reason: String? = null,
    val settled: Boolean = false,
  )

  /** Jobs the uploader will (re)try. */
  private val _runnable = MutableStateFlow(0L)
  private val _needsAttention = MutableStateFlow(0L)
  private val _verified = MutableStateFlow(0L)
  private val projected = MutableStateFlow<UploadSnapshot?>(null)
  private val phase = MutableStateFlow(Phase("starting"))
  /** Reason while uploads are stalled, else null. */
  private val stalled = MutableStateFlow<String?>(null)
  // Begins as START so a recheck is owed on the first pass without any caller asking.
  private val recheckOwed = MutableStateFlow(Recheck.START)

  internal enum class Recheck { NONE, START, PERIODIC, ASKED }

  // Conflated, so only the latest signal is kept: wakes sent while the loop is busy add up to at
  // most one pending wake.
  internal val wake = Channel<Unit>(Channel.CONFLATED)
  internal val networkBack = AtomicBoolean(false)
  private val workOwed = AtomicBoolean(false)
  private val resumeOwed = AtomicBoolean(false)
  // Guards start(). Nothing shown resets it, so an instance cannot be started twice.
  private val started = AtomicBoolean(false)

  val runnable: StateFlow<Long> = _runnable.asStateFlow()
  /** Jobs that need the user's attention. */
  val needsAttention: StateFlow<Long> = _needsAttention.asStateFlow()
  val verified: StateFlow<Long> = _verified.asStateFlow()
  val projection: StateFlow<UploadSnapshot?> = projected.asStateFlow()

  /** Starts every background loop, at most once per instance. */
  fun start() {
    // compareAndSet lets only the first caller launch the loops, even when start() races on
    // several threads; every later call returns with nothing launched.
    if (!started.compareAndSet(false, true)) return
    scope.launch { watchPolicy() }
    scope.launch { project() }
    scope.launch { report() }
    scope.launch { watchNetwork() }
    scope.launch { loop() }
  }

  /** Marks a recheck as asked for and wakes the loop; does not wait for it. */
  fun recheck() {
    recheckOwed.value = Recheck.ASKED
    // Setting the flag before sending means a loop woken by this send can already read ASKED;
    // trySend on a conflated channel never suspends.
    wake.trySend(Unit)
  }

  /** Reads the current counts and access and builds a snapshot from them. */
  suspend fun snapshot(): UploadSnapshot =
    snapshot(
      counts = rows.counts.first(),
      access = credentials.access.first(),
      retrying = stalled.value,
      mayUpload = bulkAllowed.value,
    )

    /**
     * Whether a reset may proceed: open only when no row is left
     * unreceipted; otherwise refused with that count and the reason.
     */
    suspend fun resetGate(): ResetGate {
        val snapshot = snapshot()
        return if (snapshot.unreceipted == 0L) {
            ResetGate.Open
        } else {
            ResetGate.Refused(snapshot.unreceipted, snapshot.reason)
        }
    }

    fun workRunBegan() {
        workOwed.set(false)
    }

    fun resumeRunBegan() {
        resumeOwed.set(false)
    }

    /**
     * Starts the uploader and waits up to [maxMs] for it to settle, then
     * returns the current snapshot. With [revalidate] a periodic recheck is
     * requested if none is owed yet.
     */
    suspend fun slice(maxMs: Long, revalidate: Boolean = false): UploadSnapshot {
        workRunBegan()
        start()
        // Sets PERIODIC only from NONE, so a START or ASKED recheck already owed is kept.
        if (revalidate && recheckOwed.compareAndSet(Recheck.NONE, Recheck.PERIODIC)) {
            wake.trySend(Unit)
        }
        // A timeout yields null here, but the current snapshot is returned either way.
        withTimeoutOrNull(maxMs) {
            // The phase value is unused, but its changes re-evaluate the condition. Settled means
            // no recheck is owed and the access is held or nothing is runnable.
            combine(phase, recheckOwed, rows.counts, credentials.access) { _, recheck, counts, access ->
                recheck == Recheck.NONE && (held(access) != null || counts.runnable == 0L)
            }.first { it }
        }
        return snapshot()
    }

    /**
     * Held access makes its runnable rows count as attention; the reason is
     * the hold, else the oldest attention row's error or state.
     */
    private suspend fun snapshot(
        counts: OriginalUploadCounts,
        access: UploadAccess,
        retrying: String?,
        mayUpload: Boolean,
    ): UploadSnapshot {
        val held = held(access)
        // A hold folds runnable rows into attention: with 2 attention and 5 runnable under a hold,
        // this reports 7 attention and 0 runnable.
        val attention = counts.attention + (if (held != null) counts.runnable else 0L)
        val reason = when {
            attention == 0L -> null
            held != null -> held
            else -> {
                val row: AttentionOriginalRow? = rows.attention(0L, 1).firstOrNull()
                row?.lastError ?: row?.state
                    ?: if (counts.strandedSource > 0L) "waiting_source" else "not_runnable"
            }
        }
        return UploadSnapshot(
            if (held != null) 0L else counts.runnable,
            attention,
            counts.verified,
            counts.unreceipted,
            reason,
            if (held == null && counts.runnable > 0L) retrying else null,
            !mayUpload && held == null && counts.runnable > 0L,
        )
    }

    internal fun held(access: UploadAccess): String? = when (access) {
        is UploadAccess.Blocked -> "blocked:${access.reason}"
        UploadAccess.NotConfigured -> "not_configured"
        else -> null
    }

    /**
     * Mirrors every snapshot into the state flows; when observation ends or
     * fails it is restarted after 30 s.
     */
    private suspend fun project() {
        // These two persist across restarts, so the first-snapshot rule below fires only once per
        // call, not after every restart.
        var before: UploadSnapshot? = null
        var wasActive = false
        while (true) {
            try {
                combine(rows.counts, credentials.access, stalled, active, bulkAllowed) { counts, access, retrying, inScope, mayUpload ->
                    snapshot(counts, access, retrying, mayUpload) to inScope
                }.collect { (now, inScope) ->
                    _runnable.value = now.runnable
                    _needsAttention.value = now.needsAttention
                    _verified.value = now.verified
                    projected.value = now
                    wake.trySend(Unit)
                    val last = before
                    // Owed on the first snapshot with unreceipted rows, or when
                    // runnable work appears outside the active scope.
                    val owed = if (last == null) {
                        now.unreceipted > 0L
                    } else if (inScope) {
                        false
                    } else {
                        // Outside the scope, work is owed when the scope has just been left with
                        // runnable rows, or when runnable rises from 0.
                        now.runnable > 0L && (wasActive || last.runnable == 0L)
                    }
                    if (owed) {
                        scope.launch {
                            askForResume()
                        }
                    }
                    before = now
                    wasActive = inScope
                }
            } catch (e: CancellationException) {
                // Rethrows only when this coroutine itself was cancelled; a cancellation raised
                // from inside the upstream flows ends that collection, and observation restarts
                // after the delay.
                currentCoroutineContext().ensureActive()
            } catch (e: Exception) {
                log("state=unobserved reason=${e.javaClass.simpleName}")
            }
            // Also reached when collection completes normally, so every end of observation waits
            // 30 s before restarting.
            delay(30000L)
        }
    }

    /** Requests drain work unless a request is already outstanding. A
     * failed request is logged and clears [workOwed] so a later call can
     * ask again; cancellation of the caller itself propagates. */
    suspend fun askForWork() {
        /**
         * Of any number of concurrent callers, only the one whose compareAndSet succeeds makes the
         * request; the rest return at once.
         */
        if (!workOwed.compareAndSet(false, true)) return
        var made = false
        try {
            requestDrainWork()
            made = true
        } catch (t: CancellationException) {
            // ensureActive rethrows only when this caller was cancelled. A CancellationException
            // thrown by the request while the caller is still active is logged and treated as a
            // failed request.
            currentCoroutineContext().ensureActive()
            log("work failed=${t.javaClass.simpleName}")
        } catch (t: Exception) {
            log("work failed=${t.javaClass.simpleName}")
        } finally {
            if (!made) workOwed.set(false)
        }
    }

    private suspend fun watchPolicy() {
        // A StateFlow delivers its current value on collect, so this also wakes the drain once
        // when watching starts.
        bulkAllowed.collect { wake.trySend(Unit) }
    }

    /** Requests resume work unless a request is already outstanding. A
     * failed request is logged and clears [resumeOwed] so a later call can
     * ask again; cancellation of the caller itself propagates. */
    internal suspend fun askForResume() {
        if (!resumeOwed.compareAndSet(false, true)) return
        var made = false
        try {
            requestResumeWork()
            made = true
        } catch (t: CancellationException) {
            // Same split as in askForWork: the caller's own cancellation propagates, while a
            // cancellation from the request alone is logged.
            currentCoroutineContext().ensureActive()
            log("resume work failed=${t.javaClass.simpleName}")
        } catch (t: Exception) {
            log("resume work failed=${t.javaClass.simpleName}")
        } finally {
            if (!made) resumeOwed.set(false)
        }
    }

    /** Observes every network transition; `was` holds the last value seen. */
    private suspend fun watchNetwork() {
        network.distinctUntilChanged().collect(UploaderNetworkWatch(Ref.ObjectRef<Boolean?>(), this))
    }

    private suspend fun report() {
        val line = UploaderReport(Ref.ObjectRef<Long?>(), this)
        // Nothing is reported until the first snapshot is projected. After that, a change to
        // either the phase or the snapshot rebuilds the line.
        combine(phase, projected.filterNotNull()) { p, s ->
            // `starting` is the normal before-DB value and is not logged.
            if (p.name == "starting") return@combine null
            val state = buildString {
                append("state=${p.name} runnable=${s.runnable}")
                append(" attention=${s.needsAttention}")
                append(" verified=${s.verified}")
                p.reason?.let { append(" reason=${plain(it)}") }
            }
            state
        }.filterNotNull().distinctUntilChanged().collectLatest { line(it) }
    }

    private var asides: MutableMap<String, Aside> = HashMap()

    private val backoff = Backoff(RETRY_FIRST_MS, RETRY_MAX_MS)

    // A Blocked access owes another probe only when revalidation was asked for.
    private fun probingOwed(access: UploadAccess, revalidate: Boolean): Boolean =
        access is UploadAccess.Blocked && revalidate

    // Walk every attention row page by page and return the ids of the rows that pass [only]
    // (all of them by default).
    private suspend fun attentionNow(only: (AttentionOriginalRow) -> Boolean = { true }): ArrayDeque<String> {
        val ids = ArrayDeque<String>()
        var after = 0L
        while (true) {
            val page = rows.attention(after, ATTENTION_PAGE)
            if (page.isEmpty()) break
            page.filter { only(it) }.mapTo(ids) { it.assetId }
            // The cursor moves past the whole page, including rows [only] rejected, so a page with
            // no matches still advances the walk.
            after = page.last().captureOrdinal
        }
        return ids
    }

    // Any exception from the upload is reported as a bounded RetryLater. A cancellation is
    // rethrown when the coroutine is no longer active; otherwise it is reported the same way.
    suspend fun attempt(assetId: String): OriginalUploadOutcome = try {
        upload(assetId)
    } catch (e: CancellationException) {
        currentCoroutineContext().ensureActive()
        OriginalUploadOutcome.RetryLater("error:${e.javaClass.simpleName}")
    } catch (throwable: Exception) {
        OriginalUploadOutcome.RetryLater("error:${throwable.javaClass.simpleName}")
    }

    // Verified, SourceFailed and RemoteConflict are final outcomes.
    private fun conclusive(outcome: OriginalUploadOutcome) =
        outcome is OriginalUploadOutcome.Verified ||
            outcome is OriginalUploadOutcome.SourceFailed ||
            outcome is OriginalUploadOutcome.RemoteConflict

    /**
     * A RetryLater keeps its own reason; every other outcome is named by its class.
     */
    private fun reason(outcome: OriginalUploadOutcome): String =
        (outcome as? OriginalUploadOutcome.RetryLater)?.reason ?: outcome.javaClass.simpleName

    // Keep only the letters, digits, '_' and ':' a reason code is made of and bound the length.
    private fun plain(reason: String): String =
        reason.filter { it.isLetterOrDigit() || it == '_' || it == ':' }.take(48)

    private class Aside(
        var pauseMs: Long,
        var untilMs: Long,
        var triedAtMs: Long,
        var tries: Int,
        var reason: String,
    )

    private class Backoff(private val firstMs: Long, private val maxMs: Long) {
        private var lastMs = 0L

        fun next(): Long {
            // Doubles from the first delay and holds at the cap; with firstMs 1000 and maxMs 8000,
            // calls give 1000, 2000, 4000, 8000, 8000.
            lastMs = if (lastMs == 0L) firstMs else minOf(lastMs * 2, maxMs)
            return lastMs
        }

        // Reads without advancing, so before any next() it reports firstMs.
        fun current(): Long = if (lastMs == 0L) firstMs else lastMs

        fun reset() {
            // Zero means "not started", so the next call to next() starts again at firstMs.
            lastMs = 0
        }
    }

  /**
   * The upload loop: settles finished attempts, rechecks or enrolls the credential, then starts
   * up to [maxConcurrent] runnable rows whose aside has expired, and sleeps until woken or until
   * the earliest aside ends.
   */
  private suspend fun loop() {
    val results = Channel<Pair<String, OriginalUploadOutcome>>(Channel.UNLIMITED)
    val running = HashSet<String>()
    val enrollBackoff = Backoff(ENROLL_FIRST_MS, ENROLL_MAX_MS)
    var enrollAtMs = 0L
    var failures = 0
    while (true) {
      while (true) {
        val (id, outcome) = results.tryReceive().getOrNull() ?: break
        running.remove(id)
        val now = nowMs()
        if (conclusive(outcome) || outcome !is OriginalUploadOutcome.RetryLater &&
          outcome !is OriginalUploadOutcome.Blocked) {
          asides.remove(id)
          if (outcome == OriginalUploadOutcome.Verified) {
            failures = 0
            backoff.reset()
            stalled.value = null
            credentials.accepted()
          }
          continue
        }
        val rejected = outcome is OriginalUploadOutcome.Blocked
        if (rejected) credentials.refused(outcome.reason)
        val aside = asides[id]
        val pause = when {
          aside == null -> if (rejected) REJECTED_FIRST_MS else backoff.next()
          else -> minOf(aside.pauseMs * 2, if (rejected) REJECTED_MAX_MS else RETRY_MAX_MS)
        }
        val next = aside ?: Aside(pause, now + pause, now, 0, reason(outcome))
        next.pauseMs = pause
        next.untilMs = now + pause
        next.triedAtMs = now
        next.tries++
        next.reason = reason(outcome)
        asides[id] = next
        if (next.tries >= STALLED_TRIES) stalled.value = plain(next.reason)
        // Enough rows failing in a row points at the link rather than the rows.
        if (!rejected && ++failures == linkDoubtAfter) runCatching { neutralize() }
      }
      // Back on the network, rows set aside for a failure are retried at once.
      if (networkBack.getAndSet(false)) {
        backoff.reset()
        asides.values.forEach { it.untilMs = 0L }
      }
      val owed = recheckOwed.value
      var access = credentials.access.first()
      if (owed != Recheck.NONE) {
        val revalidate = owed != Recheck.START
        phase.value = Phase("rechecking")
        runCatching { credentials.enroll(revalidate) }
        if (probingOwed(access, revalidate)) runCatching { proveRepair() }
        recheckOwed.compareAndSet(owed, Recheck.NONE)
        access = credentials.access.first()
      } else if (access == UploadAccess.Missing && nowMs() >= enrollAtMs) {
        phase.value = Phase("enrolling")
        val outcome = runCatching { credentials.enroll(false) }.getOrNull()
        if (outcome == OriginalsEnrollment.Outcome.Enrolled || outcome == OriginalsEnrollment.Outcome.Already) {
          enrollBackoff.reset()
        } else {
          enrollAtMs = nowMs() + enrollBackoff.next()
        }
        access = credentials.access.first()
      }
      val counts = rows.counts.first()
      val inScope = active.first()
      val held = held(access)
      var sleepMs: Long? = null
      when {
        held != null -> phase.value = Phase("held", held, settled = running.isEmpty())
        access != UploadAccess.Ready ->
          phase.value = Phase("enrolling", access.javaClass.simpleName, settled = running.isEmpty()).also {
            sleepMs = (enrollAtMs - nowMs()).coerceAtLeast(1L)
          }
        !network.first() -> phase.value = Phase("offline", settled = running.isEmpty())
        !bulkAllowed.value && !inScope -> {
          phase.value = Phase(PAUSED, WIFI_OR_CHARGING, settled = running.isEmpty())
          if (counts.runnable > 0L) askForResume()
        }
        else -> {
          val now = nowMs()
          val free = maxConcurrent - running.size
          if (free > 0) {
            rows.nextRunnable(maxConcurrent + running.size + asides.size)
              .filter { it !in running && (asides[it]?.untilMs ?: 0L) <= now }
              .take(free)
              .forEach { id ->
                running.add(id)
                scope.launch { UploaderSendResult(results, id, this@Uploader)() }
              }
          }
          val waitUntil = asides.values.minOfOrNull { it.untilMs }
          phase.value = when {
            running.isNotEmpty() -> Phase("uploading")
            waitUntil != null && counts.runnable > 0L ->
              Phase("waiting", asides.values.minBy { it.untilMs }.reason, settled = true)
            else -> Phase("idle", settled = true).also { onIdle() }
          }
          if (waitUntil != null) sleepMs = (waitUntil - now).coerceAtLeast(1L)
          // Work left outside the foreground scope is handed to a drain worker.
          if (!inScope && counts.runnable > 0L) askForWork()
        }
      }
      try { runMediaJobs() } catch (e: CancellationException) {
        currentCoroutineContext().ensureActive()
      } catch (e: Exception) {
        log("media jobs failed=${e.javaClass.simpleName}")
      }
      val wait = sleepMs
      if (wait == null) UploaderSleep(this)() else withTimeoutOrNull(wait) { UploaderSleep(this@Uploader)() }
    }
  }
}
