package video.pose.core.cloud

import java.util.concurrent.CancellationException
import video.pose.core.util.Lock

class OriginalTransferEngine(
    private val store: OriginalTransferStore,
    private val backend: OriginalsBackend,
    private val owner: String,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
    private val config: OriginalTransferConfig = OriginalTransferConfig(),
) {
    // Shared between calls, and only read or written under lock.
    private var scope: OriginalWriteScope? = null
    private val lock = Lock()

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

    private suspend fun learn(row: OriginalTransfer, remote: RemoteOriginal): OriginalTransfer {
        val seen = remote.location
        // A remote that reports no location never changes the row.
        if (seen == null || seen == row.location) return row
        if (row.location != null) {
            // The caller gets the mismatch as a failure reason, and the stored row is left
            // untouched.
            return row.copy(failureReason = "registered_location")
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

}
