package video.pose.app.media.originals

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted.Companion.WhileSubscribed
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.withLock

/** Promise-level counts of original copies, as last projected by the uploader. */
private data class UploadSnapshot(
    val runnable: Long,
    val needsAttention: Long,
    val verified: Long,
)

internal class Uploader(
    private val store: MediaStore,
    private val sources: SourceOpener,
    private val destination: TransferGateway,
    private val requestDrainWork: suspend () -> Unit,
    private val requestResumeWork: suspend () -> Unit,
    internal val log: (String) -> Unit,
    private val backupPreferences: BackupPreferences,
    network: Flow<Boolean>,
) {
    /**
     * Repeated equal readings are dropped here, so only real connectivity transitions reach
     * watchNetwork.
     */
    private val network: Flow<Boolean> = network.distinctUntilChanged()
    /**
     * Conflated, so any number of wakes sent before the drain reads one collapse into a single
     * pending signal, and trySend never suspends.
     */
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    /** Whether bulk transfer is currently allowed; every change wakes the
     * drain (see [watchPolicy]). */
    private val bulkAllowed: StateFlow<Boolean> =
        backupPreferences.bulkAllowed.stateIn(CoroutineScope(Dispatchers.Default), WhileSubscribed(), true)

    /** Uploader's own projection of the promise counts. Seeded with null
     * until the first projection is published; [report] skips nulls. */
    private val projected = MutableStateFlow<UploadSnapshot?>(null)

    private val phase = MutableStateFlow(Phase("starting"))

    /** `true` while a drain request is outstanding. [askForWork] only asks
     * when it can flip this from `false` to `true`; a failed request
     * clears it again. */
    private val workOwed = AtomicBoolean(true)

    /** [workOwed] for resume requests made through [askForResume]. */
    private val resumeOwed = AtomicBoolean(false)

    /** The lifetime facts collapsed into the promise-level counts. */
    val runnable: StateFlow<Long> = store.runnableOriginalCopies
    val needsAttention: StateFlow<Long> = store.originalCopiesNeedingAttention
    val verified: StateFlow<Long> = store.verifiedOriginalCopies

    /** The promise status line's subject: the uploader's idea of what it
     * is doing right now, with an optional reason. */
    internal class Phase(val name: String, val reason: String? = null, val settled: Boolean = false)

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
        // Starts as null so the first reading, true or false, is always logged.
        var was: Boolean? = null
        network.collect { ok ->
            if (was != ok) {
                if (ok) LaunchEscrow.networkReconnected()
                log("network ${if (ok) "back" else "lost"}")
                was = ok
            }
        }
    }

    private suspend fun report() {
        var loggedAtMs: Long? = null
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
        }.filterNotNull().distinctUntilChanged().collectLatest { state ->
            // Keeps consecutive reports at least UPLOADER_REPORT_DEBOUNCE_MS apart.
            loggedAtMs?.let { delay(UPLOADER_REPORT_DEBOUNCE_MS - (clock() - it)) }
            val count = drainLock.withLock { store.mediaCount.invoke() }
            // Whole megabytes, truncated: 3,670,016 bytes prints as 3 MB.
            log("$state  ${count.totalCached} items (${count.photos} photos, ${count.videos} videos)  ${count.totalBytes / 1048576} MB")
            val nextWorkAtMs = when (state) {
                "procured" -> store.nextTransferWorkAtMs
                else -> store.nextRemovalWorkAtMs ?: store.nextTransferWorkAtMs
            }
            if (nextWorkAtMs != null) LaunchEscrow.transitionScheduled(nextWorkAtMs)
            // Taken after logging, so the gap is measured from the previous log. If that log was
            // 300 ms ago, the next one waits the debounce minus 300 ms. A non-positive delay
            // returns at once.
            loggedAtMs = clock()
        }
    }
}
