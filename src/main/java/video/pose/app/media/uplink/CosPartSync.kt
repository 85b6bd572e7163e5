/*
 * Uploads a list of prepared parts to object storage in one sequential pass, and keeps per-run
 * accounting that summary() reports. run() resets the counters, takes a lease on every item's
 * relative path, and hands the items to transfer(), which checks cancellation, lease revocation
 * and credential expiry before each upload(). upload() verifies the source on the io dispatcher,
 * then loops over attempts: each waits in gate() for SYNC budget from the scheduler, rechecks the
 * lease, path and credentials, and puts the part with bounded retries and exponential backoff. The
 * counters and pause maps are shared by all these steps, and summary() can read them at any time,
 * including mid-run.
 */
package video.pose.app.media.uplink

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import video.pose.app.media.ManagedMediaLeases
import video.pose.core.media.UplinkClass
import video.pose.core.media.UplinkScheduler

/** Uploads parts to COS; per-run accounting is reported on cos_sync_end. */
class CosPartSync(
    internal val scheduler: UplinkScheduler,
    private val io: CoroutineDispatcher,
    internal val elapsedMs: () -> Long,
    private val epochMs: () -> Long,
    internal val diagnostics: (String, Map<String, Any?>) -> Unit,
    private val leases: ManagedMediaLeases,
    internal val maxAttempts: Int = 3,
    private val expiryMarginMs: Long = 30_000,
    private val backoffBaseMs: Long = 1_000
) {
    /**
     * Run lifecycle: IDLE until the first run, RUNNING during run(), then DONE, STOPPED or
     * CANCELLED; only RUNNING makes running true and blocks a second run().
     */
    @Volatile private var state: String = "IDLE"
    /**
     * reset() increments this at the start of each run, so the first run reports 1; it is readable
     * from outside but written only here.
     */
    @Volatile var runSeq: Int = 0
        private set
    @Volatile private var streamId: String? = null
    @Volatile private var hostLabel: String? = null
    @Volatile private var keyPrefix: String? = null
    @Volatile private var partsTotal: Int = 0
    @Volatile internal var partsDone: Int = 0
    @Volatile internal var partsFailed: Int = 0
    @Volatile private var bytesTotal: Long = 0
    @Volatile internal var bytesDone: Long = 0
    @Volatile private var retries: Int = 0
    @Volatile internal var putMs: Long = 0
    @Volatile private var waitedMs: Long = 0
    @Volatile private var currentPausedReason: String? = null
    /**
     * These hold elapsedMs() clock readings; summary() measures the run from startedAtMs to
     * endedAtMs, or to the current time while endedAtMs is still null.
     */
    @Volatile private var startedAtMs: Long? = null
    @Volatile private var endedAtMs: Long? = null
    @Volatile internal var stopReason: String? = null
    @Volatile internal var lastError: String? = null
    @Volatile private var lastKey: String? = null

    /**
     * Counts pauses per scheduler reason, in first-seen order; this map's monitor also guards
     * pausedMs, so both are read and written together under synchronized(pauses).
     */
    private val pauses = LinkedHashMap<String, Long>()
    /**
     * Milliseconds spent in awaitSend per pause reason, summed across all attempts in the run.
     */
    private val pausedMs = LinkedHashMap<String, Long>()

    val running: Boolean get() = state == "RUNNING"

    /**
     * Upload [items] through [putter] under a revocable [leases] hold, in one pass. Each source
     * is re-verified (size and sha256) before it is put, and nothing is sent on a revoked lease.
     */
    suspend fun run(
        request: CosSyncRequest,
        items: List<CosSyncItem>,
        putter: CosObjectPutter
    ): Map<String, Any?> {
        // Rejects overlapping runs, since reset() would otherwise wipe the counters of the run in
        // progress.
        if (running) {
            throw IllegalStateException("cos_sync already running")
        }
        reset(request, items)
        // credentialsExpireInS is whole seconds left, truncated toward zero; e.g. 95_500 ms
        // remaining reports 95, and already expired credentials report zero or a negative number.
        diagnostics(
            "cos_sync_start", mapOf(
                "streamId" to request.streamId,
                "host" to request.target.hostLabel,
                "keyPrefix" to request.target.keyPrefix,
                "bucket" to "set",
                "region" to "set",
                "parts" to items.size,
                "bytes" to bytesTotal,
                "credentialsExpireInS" to (request.credentials.expiresAtEpochMs - epochMs()) / 1000
            )
        )
        try {
            // An empty list skips the lease and counts as Done, so the run ends DONE with zero
            // parts. Otherwise the lease covers the set of relative paths, with duplicates
            // collapsed, for the whole transfer.
            val leased = if (items.isEmpty()) ManagedMediaLeases.Leased.Done(Unit) else leases.withLease(
                LEASE_OWNER,
                items.mapTo(LinkedHashSet()) { it.relativePath }
            ) { lease ->
                transfer(items, request, putter, lease)
            }
            when (leased) {
                is ManagedMediaLeases.Leased.Done -> Unit
                // Refused and Revoked set the stop reason here; if transfer() already set
                // lease_revoked itself, this writes the same value.
                ManagedMediaLeases.Leased.Refused -> stopReason = "lease_refused"
                ManagedMediaLeases.Leased.Revoked -> stopReason = "lease_revoked"
            }
            // A run with any failed part ends STOPPED even without a stop reason; e.g. 4 parts
            // with 3 done and 1 sha256 mismatch gives STOPPED and a null stopReason.
            state = if (stopReason != null || partsFailed > 0) "STOPPED" else "DONE"
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still sees it; an earlier stop
            // reason such as lease_revoked is kept.
            state = "CANCELLED"
            stopReason = stopReason ?: "cancelled"
            throw e
        } catch (t: Throwable) {
            state = "STOPPED"
            stopReason = stopReason ?: "exception"
            // Scrub the failure text before it reaches telemetry.
            lastError = CosScrub.scrub("${t.javaClass.simpleName}: ${t.message}", request)
        } finally {
            // The finally block runs on every path, cancellation included, and fixes endedAtMs, so
            // the summary returned below shows the same elapsed time as the one sent with
            // cos_sync_end.
            currentPausedReason = null
            endedAtMs = elapsedMs()
            diagnostics("cos_sync_end", summary())
        }
        return summary()
    }

    private suspend fun transfer(
        items: List<CosSyncItem>,
        request: CosSyncRequest,
        putter: CosObjectPutter,
        lease: ManagedMediaLeases.Lease
    ) {
        // Items go strictly in list order, one at a time; the seq passed to upload() is 1-based.
        for ((index, item) in items.withIndex()) {
            coroutineContext.ensureActive()
            if (lease.revoked) {
                stopReason = "lease_revoked"
                return
            }
            if (expired(request)) {
                // Credentials near expiry: stop issuing, never extend.
                stopReason = "credentials_expiring"
                return
            }
            // upload() returns false only for a stop that ends the whole run; per-item failures
            // return true and the loop continues.
            if (!upload(
                    index + 1, item, request, putter, lease
                )
            ) {
                return
            }
        }
    }

    /**
     * True when the remaining lifetime is at or below the margin; with the default 30_000 ms,
     * credentials expiring exactly 30 s from now already count as expired.
     */
    private fun expired(request: CosSyncRequest): Boolean =
        request.credentials.expiresAtEpochMs - epochMs() <= expiryMarginMs

    // Returns true when the item completed (ok or failed); false when the whole run must stop.
    private suspend fun upload(
        seq: Int,
        item: CosSyncItem,
        request: CosSyncRequest,
        putter: CosObjectPutter,
        lease: ManagedMediaLeases.Lease
    ): Boolean {
        // The key is checked against the target prefix before any other work; if this throws, the
        // exception leaves run() through its generic catch and the run ends STOPPED.
        CosKeys.requireWithin(request.target.keyPrefix, item.key)
        // lastKey is set before verification, so the summary names the key being worked on even if
        // that item later fails.
        lastKey = item.key

        // Verify source size and sha256 before anything is put; the hash runs on [io],
        // off the caller's dispatcher.
        val sourceProblem = withContext(io) { checkSource(item) }
        if (sourceProblem != null) {
            partsFailed += 1
            lastError = sourceProblem
            diagnostics(
                "cos_sync_part", mapOf(
                    "seq" to seq,
                    "key" to item.key,
                    "ok" to false,
                    "error" to sourceProblem
                )
            )
            // A bad source is final for this item; the run moves on.
            return true
        }

        // attempt counts puts for this item only, and partsFailed rises at most once per item,
        // whatever the number of attempts.
        var attempt = 0
        while (true) {
            attempt += 1
            // Every attempt, retries included, waits for budget again, so a retry after a pause is
            // still throttled.
            val waited = gate(item.sizeBytes)
            coroutineContext.ensureActive()
            if (lease.revoked) {
                stopReason = "lease_revoked"
                return false
            }
            // Recheck the source path before every attempt.
            val pathProblem = item.pathDefect()
            // A defect found here counts as a failed item, not a run stop, the same as a
            // checkSource result.
            if (pathProblem != null) {
                partsFailed += 1
                lastError = pathProblem
                diagnostics(
                    "cos_sync_part", mapOf(
                        "seq" to seq,
                        "key" to item.key,
                        "ok" to false,
                        "error" to pathProblem
                    )
                )
                return true
            }
            if (expired(request)) {
                stopReason = "credentials_expiring"
                return false
            }
            val t0 = elapsedMs()
            var next = RETRY
            // One attempt per iteration, decided inside a single withContext(io) so the
            // blocking put never runs on the caller's dispatcher.
            withContext(io) {
                // A throwing putter becomes a retryable failure with a scrubbed error, so one
                // bad part does not end the pass.
                val putResult = try {
                    putter.put(item)
                } catch (c: CancellationException) {
                    throw c
                } catch (t: Throwable) {
                    CosPutResult(
                        false, null, true, false, CosScrub.scrub(
                            "${t.javaClass.simpleName}: ${t.message}", request
                        ), false
                    )
                }
                // Clamped to at least 1 ms so goodputBps never divides by zero; bytes*8000/ms
                // gives bits per second, e.g. 1_000_000 bytes in 500 ms reports 16_000_000.
                val elapsed = (elapsedMs() - t0).coerceAtLeast(1)
                putMs += elapsed
                diagnostics(
                    "cos_sync_part", linkedMapOf(
                        "seq" to seq,
                        "key" to item.key,
                        "kind" to item.kind.name,
                        "trackId" to item.trackId,
                        "partSequence" to item.partSequence,
                        "bytes" to item.sizeBytes,
                        "attempt" to attempt,
                        "waitedMs" to waited.first,
                        "pausedReason" to waited.second,
                        "putMs" to elapsed,
                        "ok" to putResult.ok,
                        "status" to putResult.httpStatus,
                        "crc64" to putResult.crc64Present,
                        "error" to putResult.error,
                        "goodputBps" to if (putResult.ok) item.sizeBytes * 8000 / elapsed else null
                    )
                )
                when {
                    putResult.ok -> {
                        // Record the sent bytes with the scheduler.
                        scheduler.recordSent(UplinkClass.SYNC, item.sizeBytes, elapsed)
                        partsDone += 1
                        bytesDone += item.sizeBytes
                        next = NEXT_ITEM
                    }

                    else -> {
                        // Absent parts become "-" and "", then the text is trimmed: status 503
                        // with no error gives "503", and no status with "timeout" gives "-
                        // timeout".
                        lastError = "${putResult.httpStatus ?: "-"} ${putResult.error ?: ""}".trim()
                        if (putResult.authRefused) {
                            // An auth refusal is not transient: retrying only repeats it.
                            // Stop the run; it ends STOPPED.
                            partsFailed += 1
                            stopReason = "auth_refused"
                            next = STOP_RUN
                        } else if (!putResult.retryable || attempt >= maxAttempts) {
                            partsFailed += 1
                            next = NEXT_ITEM
                        }
                    }
                }
            }
            if (next == NEXT_ITEM) return true
            if (next == STOP_RUN) return false
            // Backoff doubles per attempt: with the default 1_000 ms base, the waits are 1_000 ms
            // after attempt 1 and 2_000 ms after attempt 2.
            retries += 1
            delay(backoffBaseMs shl (attempt - 1))
        }
    }

    // Waits for SYNC uplink budget, counting pauses by the scheduler's reason.
    private suspend fun gate(bytes: Long): Pair<Long, String?> {
        // The pause reason is read once before waiting, so a pause that begins during awaitSend is
        // not attributed to any reason.
        val paused = scheduler.budget().syncPausedReason
        if (paused != null) {
            // Shown as waitingFor in summary() while awaitSend blocks, then cleared below.
            currentPausedReason = paused
            synchronized(pauses) { pauses[paused] = (pauses[paused] ?: 0) + 1 }
        }
        // Parts larger than Int.MAX_VALUE bytes are requested as Int.MAX_VALUE, since awaitSend
        // takes an Int.
        val waited = scheduler.awaitSend(UplinkClass.SYNC, bytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        waitedMs += waited
        // Waited time is added to a reason's total only when a reason was seen, so unpaused waits
        // count in waitedMs alone.
        paused?.let { synchronized(pauses) { pausedMs[it] = (pausedMs[it] ?: 0) + waited } }
        currentPausedReason = null
        return waited to paused
    }

    // Returns a reason string when the source must not be signed.
    private fun checkSource(item: CosSyncItem): String? {
        item.pathDefect()?.let { return it }
        // The size check runs before hashing, so a file of the wrong length is rejected without
        // being read.
        if (item.file.length() != item.sizeBytes) return "size_mismatch"
        val digest = MessageDigest.getInstance("SHA-256")
        // NOFOLLOW_LINKS keeps a symbolic link at the path from being followed; the open then
        // fails, and the exception propagates out of upload() to run()'s catch.
        Files.newInputStream(
            item.file.toPath(), StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS
        ).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // The hex is lower case and formatted with Locale.US; the comparison ignores case, so an
        // upper-case expected digest also matches.
        val hex = digest.digest().joinToString("") { "%02x".format(Locale.US, it) }
        return if (hex.equals(item.sha256Hex, ignoreCase = true)) null else "sha256_mismatch"
    }

    private fun reset(request: CosSyncRequest, items: List<CosSyncItem>) {
        // Every counter, timestamp and pause map is cleared so summary() never mixes two runs,
        // while runSeq keeps counting across runs.
        runSeq += 1
        state = "RUNNING"
        streamId = request.streamId
        hostLabel = request.target.hostLabel
        keyPrefix = request.target.keyPrefix
        partsTotal = items.size
        bytesTotal = items.sumOf { it.sizeBytes }
        partsDone = 0
        partsFailed = 0
        bytesDone = 0
        putMs = 0
        waitedMs = 0
        retries = 0
        startedAtMs = elapsedMs()
        endedAtMs = null
        stopReason = null
        lastError = null
        lastKey = null
        synchronized(pauses) {
            pauses.clear()
            pausedMs.clear()
        }
    }

    /** Run accounting snapshot; also reported on cos_sync_end. */
    fun summary(): Map<String, Any?> {
        val startedAt = startedAtMs
        // elapsed is null before the first run; during a run it uses the current clock, and it is
        // at least 1 ms so wallGoodputBps can divide by it.
        val elapsed = startedAt?.let { (endedAtMs ?: elapsedMs()) - it }?.coerceAtLeast(1)
        // Both maps are copied under one lock, so the counts and durations come from the same
        // moment.
        val (pausesCopy, pausedCopy) = synchronized(pauses) { LinkedHashMap(pauses) to LinkedHashMap(pausedMs) }
        // The goodput fields are bits per second: putGoodputBps over time spent in put calls only,
        // and wallGoodputBps over the whole run, including budget waits and backoff.
        return linkedMapOf(
            "state" to state,
            "runSeq" to runSeq,
            "streamId" to streamId,
            "host" to hostLabel,
            "keyPrefix" to keyPrefix,
            "partsTotal" to partsTotal,
            "partsDone" to partsDone,
            "partsFailed" to partsFailed,
            "bytesTotal" to bytesTotal,
            "bytesDone" to bytesDone,
            "retries" to retries,
            "putMs" to putMs,
            "waitedMs" to waitedMs,
            "elapsedMs" to elapsed,
            "putGoodputBps" to if (putMs > 0) bytesDone * 8000 / putMs else null,
            "wallGoodputBps" to elapsed?.let { bytesDone * 8000 / it },
            "pausesDueToLive" to pausesCopy.values.sum(),
            "pausedMsDueToLive" to pausedCopy.values.sum(),
            "pausesByReason" to pausesCopy,
            "pausedMsByReason" to pausedCopy,
            "waitingFor" to currentPausedReason,
            "stopReason" to stopReason,
            "lastKey" to lastKey,
            "lastError" to lastError
        )
    }

    private companion object {
        /**
         * Owner name passed to withLease for every run.
         */
        const val LEASE_OWNER = "cos-part-sync"

        // Local decision codes for the attempt loop's single await.
        const val NEXT_ITEM = 1
        const val STOP_RUN = 2
        /**
         * RETRY is the value next starts with, so a failure that neither stops the run nor ends
         * the item falls through to the backoff and another attempt.
         */
        const val RETRY = 0
    }
}
