package video.pose.app.media.originals

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.media.AttentionOriginalRow
import video.pose.app.media.OriginalUploadCounts

/**
 * Uploads originals and projects their counts into observable state.
 */
class Uploader internal constructor(
    private val rows: UploadRows,
    private val credentials: UploadCredentials,
    private val scope: CoroutineScope,
    internal val log: (String) -> Unit,
    private val active: Flow<Boolean>,
    private val bulkAllowed: StateFlow<Boolean>,
) {
    private val _runnable: MutableStateFlow<Long>
    private val _needsAttention: MutableStateFlow<Long>
    private val _verified: MutableStateFlow<Long>
    private val projected: MutableStateFlow<UploadSnapshot>
    private val phase: MutableStateFlow<Phase>
    private val stalled: MutableStateFlow<String?>
    private val recheckOwed: MutableStateFlow<Recheck>
    internal val wake: Channel<Unit>
    private val workOwed: AtomicBoolean
    private val resumeOwed: AtomicBoolean

    private enum class Recheck {
        NONE,
        START,
        PERIODIC,
        ASKED,
    }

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
                            resumeOwed.set(true)
                        }
                    }
                    before = now
                    wasActive = inScope
                }
            } catch (e: CancellationException) {
                // Rethrows only when this coroutine itself was cancelled; a cancellation raised
                // from inside the upstream flows ends that collection, and observation restarts
                // after the delay.
                coroutineContext.ensureActive()
            } catch (e: Exception) {
                log("state=unobserved reason=${e.javaClass.simpleName}")
            }
            // Also reached when collection completes normally, so every end of observation waits
            // 30 s before restarting.
            delay(30000L)
        }
    }
}
