package video.pose.core.cloud

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import video.pose.core.region.Phase0

class OriginalTransferEngine(
    private val store: OriginalTransferStore,
    private val monotonicMs: () -> Long,
) {
    private companion object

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
            lastFailureReason = null,
        )
        // A null result ends as Superseded, and the upload_verified phase end below is skipped.
        if (store.compareAndSet(row, verified) == null) {
            return OriginalUploadOutcome.Superseded
        }
        Phase0.end("upload_verified", row.assetId)
        return OriginalUploadOutcome.Verified
    }

    /** The one place the in-flight row falls out with its reason. */
    private suspend fun fail(row: OriginalTransfer, state: OriginalTransferState, reason: String): OriginalUploadOutcome {
        val terminal = row.copy(state = state, lastFailureReason = reason)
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
        val refreshed = row.copy(lastFailureReason = reason)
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
    internal class ByteBudget(private val total: Long) {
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

    /** A mutex with a count of its current users. */
    private class Entry(val mutex: Mutex = Mutex(), var users: Int = 0)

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
