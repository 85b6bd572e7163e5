package video.pose.core.cloud

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.core.media.Sha256
import video.pose.core.media.TimingEvidenceReader
import video.pose.core.media.UplinkClass
import video.pose.core.media.UplinkScheduler
import video.pose.core.region.TelemetryBeacon
import video.pose.core.util.Lock
import video.pose.core.util.toHex

/**
 * Callers match this exact text, so changing it changes their comparisons.
 */
const val ORIGINAL_REJECTED = "rejected"

/**
 * Original transfer engine with per-asset mutexes, global caps and byte budgets.
 *
 * Per-asset mutexes ensure at most one upload per asset in-flight; a global semaphore caps
 * concurrent uploads, and each attempt is bounded by the configured invocation timeout.
 */
class OriginalTransferEngine(
    private val owner: String,
    private val store: OriginalTransferStore,
    private val backend: OriginalsBackend,
    private val objects: OriginalObjectStore,
    private val files: OriginalSourceReader,
    private val sha256: Sha256,
    private val nowEpochMs: () -> Long,
    private val uplink: UplinkScheduler? = null,
    private val config: OriginalTransferConfig = OriginalTransferConfig(),
    private val timing: TimingEvidenceReader? = null,
    private val trace: ((OriginalUploadTrace) -> Unit)? = null,
    private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val onBytes: (String, Long, Long) -> Unit = { _, _, _ -> },
    private val grantObjects: OriginalObjectStore? = null,
) {
    // Shared between calls, and only read or written under lock.
    private var scope: OriginalWriteScope? = null
    private val lock = Lock()

    private val entries = HashMap<String, Entry>()
    private val permits = Semaphore(config.maxConcurrent)
    private val resident = ByteBudget(config.maxResidentBytes)
    private val bodies = Semaphore(config.maxBodies)
    /** A mutex with a count of its current users. */
    private class Entry(val mutex: Mutex = Mutex(), var users: Int = 0)

    init { OriginalObjectKeys.prefixFor(owner) }

    internal fun residentBytes() = resident.inUse
    internal fun activeAssets(): Int = lock.withLock { entries.size }
    suspend fun upload(assetId: String): OriginalUploadOutcome {
        // Increment users under the global lock before awaiting the mutex, so a concurrent finally
        // cannot remove this entry while a caller still waits on it. The last caller out removes
        // it, keeping the map limited to assets with active callers.
        val entry = lock.withLock { entries.getOrPut(assetId) { Entry() }.also { it.users++ } }
        return try {
            // Take the asset mutex before a global permit, so callers queued behind the same asset
            // do not hold permits.
            entry.mutex.withLock {
                permits.withPermit {
                    // A timeout returns RetryLater("timeout") rather than throwing.
                    withTimeoutOrNull(config.invocationTimeoutMs) { attempt(assetId) }
                        ?: OriginalUploadOutcome.RetryLater("timeout")
                }
            }
        } finally { lock.withLock { if (--entry.users == 0) entries.remove(assetId) } }
    }

    // STEPS counts the step indices 0 through 10.
    private companion object { const val LOOKUP = 0; const val REGISTER = 1; const val VERIFY_BEFORE = 2; const val READ = 3; const val SCOPE = 4; const val PUT = 5; const val VERIFY_AFTER = 6; const val SHA256 = 7; const val CRC64 = 8; const val BODY_WAIT = 9; const val PUT_CALL = 10; const val STEPS = 11; const val LOCATION_CONFLICT = "registered_location" }
    private suspend fun attempt(assetId: String): OriginalUploadOutcome {
        // Set once the backend responds, so a later failure reports as backend-answered.
        var answered = false
        var held = 0L
        // Steps exist only with an observer, so timed skips clock reads when nobody listens.
        val steps: Steps? = if (trace != null) Steps() else null
        val outcome = try {
            execute(assetId, steps, onAnswered = { answered = true }) { resident.take(it); held = it }
        } catch (e: CancellationException) {
            // Cancellation must propagate; the Exception branch below would otherwise turn it into
            // a RetryLater.
            throw e
        } catch (e: OriginalsAuthException) {
            OriginalUploadOutcome.Blocked("backend_auth")
        } catch (e: OriginalsBackendException) {
            // Only rejected errors are final; others retry.
            if (e.rejected) rejected(assetId, e.code) else OriginalUploadOutcome.RetryLater("error:${e::class.simpleName}")
        } catch (e: Exception) {
            OriginalUploadOutcome.RetryLater("error:${e::class.simpleName}")
        } finally {
            // held is set only after take returns, so a failed take gives nothing back and a
            // successful one is always returned, whatever the outcome.
            if (held > 0) resident.giveBack(held)
        }
        steps?.descriptor?.let { d ->
            val stop = (outcome as? OriginalUploadOutcome.RetryLater)?.reason?.substringBefore(':')
                ?: outcome::class.simpleName ?: ""
            // Timing is diagnostic only: never let observer trouble corrupt the outcome
            // derived from real work above.
            runCatching { trace?.invoke(OriginalUploadTrace(
                trackKind = d.trackKind, partSequence = d.partSequence, bytes = d.sizeBytes,
                outcome = stop,
                lookupMs = steps.ms[LOOKUP], registerMs = steps.ms[REGISTER],
                verifyBeforeMs = steps.ms[VERIFY_BEFORE], readMs = steps.ms[READ],
                scopeMs = steps.ms[SCOPE], putMs = steps.ms[PUT],
                verifyAfterMs = steps.ms[VERIFY_AFTER],
                totalMs = monotonicMs() - steps.startedMs,
                inFlight = activeAssets(),
                sha256Ms = steps.ms[SHA256], crc64Ms = steps.ms[CRC64],
                bodyWaitMs = steps.ms[BODY_WAIT], putCallMs = steps.ms[PUT_CALL],
                peakResidentBytes = resident.peakInUse
            )) }
        }
        // A retry after the backend already answered is reported as answered by the backend.
        return if (outcome is OriginalUploadOutcome.RetryLater && answered) outcome.answeredByBackend() else outcome
    }

    /**
     * One upload of [assetId]: read and check the source, register it, put the bytes when the
     * backend has no object yet, and settle the row against what the backend verifies.
     * [take] admits the source's bytes into the resident budget before they are read.
     */
    private suspend fun execute(
        assetId: String,
        steps: Steps?,
        onAnswered: () -> Unit,
        take: suspend (Long) -> Unit,
    ): OriginalUploadOutcome {
        val record = steps.timed(LOOKUP) { store.load(assetId) } ?: return OriginalUploadOutcome.NotFound
        val d = record.descriptor
        steps?.descriptor = d
        var row = record.transfer
        if (row.state == OriginalTransferState.VERIFIED) return OriginalUploadOutcome.Verified
        if (!row.state.runnable) return OriginalUploadOutcome.NotRunnable
        if (d.sizeBytes > config.maxSourceBytes) return fail(row, OriginalTransferState.FAILED_SOURCE, "source_too_large")
        val key = OriginalObjectKeys.keyFor(owner, d)
        val identity = OriginalIdentity.digest(owner, d, sha256)
        row = store.compareAndSet(row, row.copy(state = OriginalTransferState.UPLOADING, attempt = row.attempt + 1))
            ?: return OriginalUploadOutcome.Superseded
        take(d.sizeBytes)
        steps.timed(BODY_WAIT) { bodies.acquire() }
        try {
            val bytes = when (val source = steps.timed(READ) { files.read(d.relativePath, d.sizeBytes.toInt()) }) {
                OriginalSource.Missing -> return fail(row, OriginalTransferState.FAILED_SOURCE, "source_missing")
                OriginalSource.WrongSize -> return fail(row, OriginalTransferState.FAILED_SOURCE, "source_size")
                is OriginalSource.Bytes -> source.bytes
            }
            if (steps.timed(SHA256) { sha256.digest(bytes).toHex() } != d.sha256Hex) {
                return fail(row, OriginalTransferState.FAILED_SOURCE, "source_sha256")
            }
            val crc = steps.timed(CRC64) { Crc64Ecma.headerOf(bytes) }
            // The registered checksum is frozen, so changed bytes are a source failure.
            if (row.expectedCrc64 != null && row.expectedCrc64 != crc) {
                return fail(row, OriginalTransferState.FAILED_SOURCE, "source_crc64")
            }
            if (row.expectedCrc64 == null) {
                row = store.compareAndSet(row, row.copy(expectedCrc64 = crc)) ?: return OriginalUploadOutcome.Superseded
            }
            val evidence = timing?.timingOf(assetId)
            if (evidence != null && OriginalTiming.effectiveOnly(evidence)) return note(row, "timing_unfinalised")
            val registered = steps.timed(REGISTER) { backend.register(d, crc, evidence?.let(OriginalTiming::ofStored)) }
            onAnswered()
            if (registered.status == RemoteOriginalStatus.CONFLICT) {
                return fail(row, OriginalTransferState.REMOTE_CONFLICT, "register_conflict:" + (registered.conflictField ?: "unknown"))
            }
            row = learn(row, registered) ?: return OriginalUploadOutcome.Superseded
            if (row.lastError == LOCATION_CONFLICT) return fail(row, OriginalTransferState.REMOTE_CONFLICT, LOCATION_CONFLICT)
            val before = if (registered.receipt != null || registered.status == RemoteOriginalStatus.RETIRED) registered
                else steps.timed(VERIFY_BEFORE) { backend.verify(assetId) }
            settle(row, d, key, identity, crc, before, "verify_before")?.let { return it }
            // The backend has no object: write one, through an upload grant where the
            // registration names a location, else through the write scope.
            val location = row.location
            val target: OriginalWriteScope = steps.timed(SCOPE) { if (location != null) grant(assetId, location) else freshScope() }
                ?: return note(row, "scope_unavailable")
            val writer = if (location != null) grantObjects ?: return note(row, "grant_store_unavailable") else objects
            val put = steps.timed(PUT) {
                val sendAt = uplink?.awaitSend(UplinkClass.SYNC, bytes.size)
                steps.timed(PUT_CALL) { writer.put(key, bytes, d.sha256Hex, target) }.also {
                    if (sendAt != null && it.outcome == OriginalPutOutcome.STORED) uplink?.recordSent(UplinkClass.SYNC, bytes.size.toLong(), sendAt)
                }
            }
            when (put.outcome) {
                OriginalPutOutcome.STORED, OriginalPutOutcome.ALREADY_EXISTS -> onBytes(assetId, d.sizeBytes, d.sizeBytes)
                OriginalPutOutcome.AUTH_REFUSED -> {
                    lock.withLock { if (scope === target) scope = null }
                    return note(row, "put:auth_refused")
                }
                OriginalPutOutcome.RETRYABLE -> return note(row, "put:" + (put.reason ?: "retryable"))
                OriginalPutOutcome.REFUSED -> return fail(row, OriginalTransferState.REMOTE_CONFLICT, "put_refused:" + (put.reason ?: "refused"))
            }
            val after = steps.timed(VERIFY_AFTER) { backend.verify(assetId) }
            return settle(row, d, key, identity, crc, after, "verify_after") ?: note(row, "verify_after:${after.status}")
        } finally {
            bodies.release()
        }
    }

    /**
     * Runs [block]; with a live observer also adds its wall time to slot [step] — accumulated,
     * so revisited work sums instead of overwriting.
     */
    private inline fun <T> Steps?.timed(step: Int, block: () -> T): T {
        if (this == null) return block()
        val t = monotonicMs()
        try {
            return block()
        } finally {
            // A negative slot counts as zero before this run's time is added.
            ms[step] = ms[step].coerceAtLeast(0L) + (monotonicMs() - t)
        }
    }
    // region Terminal settlement

    /**
     * Settles a row against what the backend reports for its remote original. A retired
     * object is a conflict and a receipt is committed. Without a receipt, a missing object
     * yields null, a mismatching object is a conflict, and any other status is noted.
     */

    private suspend fun settle(
        row: OriginalTransfer,
        d: OriginalDescriptor,
        key: String,
        identity: String,
        crc: String?,
        remote: RemoteOriginal,
        step: String
    ): OriginalUploadOutcome? {
        // This is checked before the receipt, so a retired object is a conflict even when the
        // backend also returns a receipt.
        if (remote.status == RemoteOriginalStatus.RETIRED) return fail(row, OriginalTransferState.REMOTE_CONFLICT, "remote_retired")
        val receipt = remote.receipt
        if (receipt != null) return commit(row, d, key, identity, receipt, crc)
        return when (remote.status) {
            // Null leaves the row unsettled here, because nothing exists remotely to judge.
            RemoteOriginalStatus.OBJECT_MISSING -> null
            RemoteOriginalStatus.MISMATCH -> fail(row, OriginalTransferState.REMOTE_CONFLICT, "remote_object_mismatch")
            else -> note(row, "$step:${remote.status}")
        }
    }

    // endregion

    // region Scope and grant

    /**
     * A live write scope, or null when none can currently be obtained.
     *
     * Cancellation and auth failures propagate; any other failure counts as a failed attempt.
     */

    @Throws(OriginalsAuthException::class)
    private suspend fun freshScope(): OriginalWriteScope? {
        // A cached scope is reused while it stays usable.
        val cached = lock.withLock { scope }
        // A scope is usable only with strictly more than the margin left. With expiry at 10_000,
        // now at 9_000 and a 1_000 margin, the scope is rejected.
        if (cached != null && usable(cached)) return cached
        repeat(config.scopeFetchAttempts) {
            val fetched = try {
                backend.writeScope()
            } catch (e: CancellationException) {
                throw e
            } catch (e: OriginalsAuthException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (fetched != null && usable(fetched)) {
                lock.withLock { scope = fetched }
                return fetched
            }
        }
        // A stale cached scope is left in place, and it fails the usable check on the next call.
        return null
    }

    /**
     * A usable upload grant for the asset at the given location, or null when none can
     * currently be obtained. Cancellation and auth failures propagate.
     */

    @Throws(OriginalsAuthException::class)
    private suspend fun grant(assetId: String, location: String?): OriginalUploadGrant? {
        // This uses the scope attempt count. A grant for a different location counts as a failed
        // attempt.
        repeat(config.scopeFetchAttempts) {
            val g = try {
                backend.uploadGrant(assetId, location)
            } catch (e: CancellationException) {
                throw e
            } catch (e: OriginalsAuthException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // The grant must be for exactly the location the row asked for.
            if (g != null && g.location == location && usable(g)) return g
        }
        return null
    }

    /**
     * Stores the location the remote reports on a row that has none yet. A row that already
     * holds a different location is returned, unsaved, marked with "registered_location".
     */

    private suspend fun learn(row: OriginalTransfer, remote: RemoteOriginal): OriginalTransfer? {
        val seen = remote.location
        // A remote that reports no location never changes the row.
        if (seen == null || seen == row.location) return row
        if (row.location != null) {
            // The caller gets the mismatch as a failure reason, and the stored row is left
            // untouched.
            return row.copy(lastError = LOCATION_CONFLICT)
        }
        return store.compareAndSet(row, row.copy(location = seen))
    }

    // endregion

    /** True while the scope has more than the configured margin left before it expires. */
    private fun usable(s: OriginalWriteScope): Boolean =
        s.expiresAtEpochMs - nowEpochMs() > config.scopeExpiryMarginMs

    // Returns the name of the first mismatching field, or null when the receipt matches. The order
    // of the checks decides which name is reported.
    private fun invalid(
        receipt: OriginalReceipt,
        d: OriginalDescriptor,
        key: String,
        identity: String,
        knownCrc: String?,
        location: String?,
    ): String? {
        if (receipt.owner != owner) return "owner"
        if (receipt.identityDigest != identity) return "identity"
        if (receipt.assetId != d.assetId) return "assetId"
        if (receipt.streamId != d.streamId || receipt.trackId != d.trackId) return "track"
        if (receipt.objectKey != key) return "objectKey"
        if (receipt.sizeBytes != d.sizeBytes) return "size"
        if (receipt.sha256Hex != d.sha256Hex) return "sha256"
        if (receipt.receiptId.isBlank()) return "receiptId"
        // A crc64-verified receipt must carry a well-formed digest of its own.
        if (receipt.verifiedBy == OriginalVerification.COS_CRC64 &&
            Crc64Ecma.canonical(receipt.crc64 ?: return "crc64_absent") == null) return "crc64_absent"
        // The digests are compared only when both are present, and the known value must already be
        // canonical to match.
        if (knownCrc != null && receipt.crc64 != null && Crc64Ecma.canonical(receipt.crc64) != knownCrc) return "crc64"
        // A missing location on either side stands for "us-cos".
        if ((receipt.location ?: "us-cos") != (location ?: "us-cos")) return "location"
        // With the defaulting above, a crc64-verified receipt passes only when the row has no
        // location and the receipt's location is null or "us-cos".
        if (receipt.verifiedBy == OriginalVerification.COS_CRC64 && location != null) return "location"
        // A backend-verified receipt needs an explicit location on both sides, so the default
        // never applies to it.
        if (receipt.verifiedBy == OriginalVerification.BACKEND_SHA256 && (location == null || receipt.location == null)) return "location"
        // A backend-verified receipt must carry an ETag.
        if (receipt.verifiedBy == OriginalVerification.BACKEND_SHA256 &&
            (receipt.etag.isNullOrBlank())) return "etag_absent"
        return null
    }

    /**
     * Checks the receipt against the transfer and, if it matches, writes the
     * single VERIFIED + receipt row. A mismatch ends the row as a remote conflict.
     */
    private suspend fun commit(
        row: OriginalTransfer,
        d: OriginalDescriptor,
        key: String,
        identity: String,
        receipt: OriginalReceipt,
        knownCrc: String?,
    ): OriginalUploadOutcome {
        invalid(receipt, d, key, identity, knownCrc, row.location)?.let {
            return fail(row, OriginalTransferState.REMOTE_CONFLICT, "receipt_" + it)
        }
        val verified = row.copy(
            state = OriginalTransferState.VERIFIED,
            receipt = receipt,
            lastError = null,
        )
        // A null result ends as Superseded, and the upload_verified phase end below is skipped.
        if (store.compareAndSet(row, verified) == null) {
            return OriginalUploadOutcome.Superseded
        }
        TelemetryBeacon.end("upload_verified", row.assetId)
        return OriginalUploadOutcome.Verified
    }

    /** The one place the in-flight row falls out with its reason. */
    private suspend fun fail(row: OriginalTransfer, state: OriginalTransferState, reason: String): OriginalUploadOutcome {
        val terminal = row.copy(state = state, lastError = reason)
        return if (store.compareAndSet(row, terminal) == null) {
            OriginalUploadOutcome.Superseded
        } else if (state == OriginalTransferState.FAILED_SOURCE) {
            OriginalUploadOutcome.SourceFailed(reason)
        } else {
            OriginalUploadOutcome.RemoteConflict(reason)
        }
    }

    private suspend fun rejected(assetId: String, code: String): OriginalUploadOutcome {
        // Only an already VERIFIED transfer excuses a rejection.
        val row = store.load(assetId)?.transfer ?: return OriginalUploadOutcome.NotFound
        if (row.state == OriginalTransferState.VERIFIED) {
            return OriginalUploadOutcome.Verified
        }
        val state = OriginalTransferState.REMOTE_CONFLICT
        // The rejection code is kept in the reason, as "rejected:" followed by the code.
        return fail(row, state, "rejected:" + code)
    }

    private suspend fun note(row: OriginalTransfer, reason: String): OriginalUploadOutcome {
        // The state is left unchanged, so the row stays in flight and only the reason is updated.
        val refreshed = row.copy(lastError = reason)
        val updated = store.compareAndSet(row, refreshed)
        return if (updated == null) {
            OriginalUploadOutcome.Superseded
        } else {
            OriginalUploadOutcome.RetryLater(reason)
        }
    }

    /**
     * A byte-level admission budget: bounds in-flight original bytes rather
     * than the number of uploads.
     */
    internal class ByteBudget(val total: Long) {
        private val used = MutableStateFlow(0L)
        private val peak = MutableStateFlow(0L)

        val inUse: Long get() = used.value
        val peakInUse: Long get() = peak.value

        suspend fun take(bytes: Long) {
            while (true) {
                val current = used.value
                if (current + bytes > total) {
                    // Wait until enough room has been given back.
                    used.first { it + bytes <= total }
                    continue
                }
                // Fails when a concurrent take or giveBack changed the amount in use, and the loop
                // retries with the fresh value.
                if (used.compareAndSet(current, current + bytes)) {
                    while (true) {
                        val previousPeak = peak.value
                        // The peak only ever rises, to at most the amount in use just reached.
                        val candidate = maxOf(previousPeak, current + bytes)
                        if (peak.compareAndSet(previousPeak, candidate)) break
                    }
                    return
                }
            }
        }

        fun giveBack(bytes: Long) {
            while (true) {
                val current = used.value
                // Lowering the amount in use is what wakes takers suspended in first.
                if (used.compareAndSet(current, current - bytes)) break
            }
        }
    }

    /** Per-step elapsed times in ms; -1 marks a step that was never timed. */
    private inner class Steps {
        var descriptor: OriginalDescriptor? = null
        val ms = LongArray(11) { -1 }
        val startedMs: Long = monotonicMs()

        fun <T> time(step: Int, block: () -> T): T {
            val start = monotonicMs()
            return try {
                block()
            } finally {
                // The -1 "never timed" mark counts as 0 once a step runs, and repeated calls for
                // the same step add up. The finally block records the time even when the block
                // throws.
                ms[step] = ms[step].coerceAtLeast(0) + (monotonicMs() - start)
            }
        }
    }
}
