package video.pose.app.album

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.core.album.AlbumPairingPort
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayRun
import video.pose.core.media.ReplayTiming

/**
 * This process's view of the album: denied copies, held grants and replay-stream
 * vetoes, re-asserted to the store until it holds them.
 */
class AlbumAuthority(
    val owner: String,
    private val pairing: AlbumPairingPort,
    private val process: String,
    private val changed: () -> Unit,
    private val scope: CoroutineScope,
) {
    /** Set with [sealed] on a 401; the store has not been told yet. */
    @Volatile private var sealUnwritten = false

    /** Sealed while the account cannot write the store. */
    @Volatile private var sealed = false

    /** Live re-read signal per denied pane, so the pane fires its retry itself. */
    private val flows = ConcurrentHashMap<CopyKey, MutableStateFlow<Boolean>>()

    /** Copies this process has denied. */
    private val denied = mutableSetOf<CopyKey>()

    /** Denials the store has not been seen to take, with their reason. */
    private val unwritten = ConcurrentHashMap<CopyKey, Pending>()

    /** Generations of check rows this process has written. */
    private val owed = mutableSetOf<Long>()

    /** Read-holds this process asserts, with the exchange they were granted under. */
    private val held = ConcurrentHashMap<CopyKey, Held>()

    /** Replay-stream veto-grants this process asserts, one per camera and stream. */
    private val streams = ConcurrentHashMap<Pair<String, String>, AlbumStreamAuthorityRow>()

    /** Stream grants the store has not been seen to take- re-asserted until it does. */
    private val streamsUnwritten = mutableSetOf<Pair<String, String>>()

    /** Copies this camera already refused. */
    private val refusedRuns = mutableSetOf<CopyKey>()

    private class Held(val exchangeId: String?, val grant: CopyProjection)

    private class Pending(val reason: Copy.Why?)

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
            getDao().noteCheck(row)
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
}
