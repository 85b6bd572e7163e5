/*
 * Keeps per-asset progress for uploading originals in the Room media index and rebuilds it as the
 * core cloud types. load and compareAndSet each run in one database transaction that reads the
 * upload intent row together with its asset row. descriptor joins the asset with its track and
 * stream, and transfer folds the intent's flat receipt columns back into an OriginalReceipt.
 * Writes are optimistic: callers pass the OriginalTransfer they last read, and the stored revision
 * decides whether the write applies. The first write that stores a receipt also moves the asset
 * row to VERIFIED in the same transaction.
 */
package video.pose.app.media

import androidx.room.withTransaction
import video.pose.app.interval.PoseV2Database
import video.pose.core.cloud.OriginalDescriptor
import video.pose.core.cloud.OriginalReceipt
import video.pose.core.cloud.OriginalTransfer
import video.pose.core.cloud.OriginalTransferRecord
import video.pose.core.cloud.OriginalTransferState
import video.pose.core.cloud.OriginalTransferStore
import video.pose.core.cloud.OriginalVerification
import video.pose.core.media.AssetKind
import video.pose.core.media.TrackKind

class RoomOriginalTransferStore internal constructor(
    private val db: PoseV2Database,
) : OriginalTransferStore {
    /**
     * The DAO is fetched from db on every access rather than kept in a field.
     */
    private val dao get() = db.mediaIndexDao()

    /**
     * Returns null when no upload intent exists for the asset. An intent whose asset row is
     * missing throws, because the two rows are expected to exist together, and reading both in one
     * transaction keeps descriptor and transfer consistent.
     */
    override suspend fun load(assetId: String): OriginalTransferRecord? = db.withTransaction {
        val intent = dao.originalUploadIntent(assetId) ?: return@withTransaction null
        val asset = checkNotNull(dao.assetByAssetId(assetId)) {
            "upload intent without its asset: $assetId"
        }
        OriginalTransferRecord(
            descriptor = descriptor(asset),
            transfer = transfer(intent, asset),
        )
    }

    /**
     * Returns null only when the stored revision differs from expected.revision. Every broken rule
     * throws instead, and success returns next with the new revision. Apart from assetId, no field
     * of expected other than revision is compared.
     */
    override suspend fun compareAndSet(
        expected: OriginalTransfer,
        next: OriginalTransfer,
    ): OriginalTransfer? = db.withTransaction {
        require(next.assetId == expected.assetId) { "compareAndSet cannot change assetId" }
        val intent = checkNotNull(dao.originalUploadIntent(expected.assetId)) {
            "no upload row for ${expected.assetId}"
        }
        // For example, if expected.revision is 3 but the row is already at 4, another writer got
        // there first, so the caller gets null and should reload.
        if (intent.revision != expected.revision) {
            return@withTransaction null
        }

        val asset = checkNotNull(dao.assetByAssetId(expected.assetId)) {
            "upload intent without its asset: ${expected.assetId}"
        }
        // The checks below compare next against the stored row rebuilt here, not against the
        // caller's expected value.
        val current = transfer(intent, asset)
        require(
            current.state != OriginalTransferState.WAITING_SOURCE &&
                next.state != OriginalTransferState.WAITING_SOURCE,
        ) { "WAITING_SOURCE is owned by stage/seal" }
        require(next.attempt >= current.attempt) { "attempt cannot decrease" }
        // Once a CRC64 is stored it cannot change, while a null value may still be set to
        // anything.
        current.expectedCrc64?.let { frozen ->
            require(next.expectedCrc64 == frozen) { "expectedCrc64 is frozen" }
        }
        if (current.location != null) {
            require(next.location == current.location) { "the registration's location is frozen" }
        }
        val receipt = next.receipt
        // The only write allowed on a VERIFIED row keeps it VERIFIED with an equal receipt, though
        // attempt (never lower) and lastError may still change.
        val finalRowUnchanged = current.state == OriginalTransferState.VERIFIED &&
            next.state == OriginalTransferState.VERIFIED &&
            receipt == current.receipt
        require(
            current.state != OriginalTransferState.VERIFIED || finalRowUnchanged,
        ) { "a VERIFIED row and its receipt never change" }
        require((next.state == OriginalTransferState.VERIFIED) == (receipt != null)) {
            "a receipt exists exactly when the row is VERIFIED"
        }
        // transfer rebuilds these identity fields from the asset row on read, so a receipt that
        // disagrees with the asset would not survive a reload and is rejected here.
        if (receipt != null) {
            require(
                receipt.assetId == asset.assetId &&
                    receipt.streamId == asset.streamId &&
                    receipt.trackId == asset.trackId &&
                    receipt.sizeBytes == asset.sizeBytes &&
                    receipt.sha256Hex == asset.sha256Hex,
            ) { "receipt does not bind this asset: ${asset.assetId}" }
        }

        // The update also filters on the old revision. Since the revision was read in this same
        // transaction, a count other than one means the row changed unexpectedly, and the check
        // throws.
        val revision = intent.revision + 1
        val updated = dao.updateOriginalUploadIntent(
            assetId = intent.assetId,
            expectedRevision = intent.revision,
            revision = revision,
            state = next.state.name,
            attempt = next.attempt,
            expectedCrc64 = next.expectedCrc64,
            lastError = next.lastError,
            receiptId = receipt?.receiptId,
            receiptOwner = receipt?.owner,
            receiptIdentityDigest = receipt?.identityDigest,
            receiptObjectKey = receipt?.objectKey,
            receiptCrc64 = receipt?.crc64,
            receiptVerifiedBy = receipt?.verifiedBy?.name,
            receiptVerifiedAtMs = receipt?.verifiedAtMs,
            location = next.location,
            receiptLocation = receipt?.location,
            receiptEtag = receipt?.etag,
        )
        check(updated == 1) { "upload row moved inside its transaction: ${intent.assetId}" }
        // Only the first move into VERIFIED touches the asset row. Repeat writes to an already
        // VERIFIED row skip it.
        if (receipt == null || current.state == OriginalTransferState.VERIFIED) {
            return@withTransaction next.copy(revision = revision)
        }
        // If no SEALED row was updated, the check throws, which rolls back the whole transaction,
        // including the intent update above.
        val verified = dao.verifySealedAsset(asset.assetId)
        check(verified == 1) {
            "asset ${asset.assetId} is ${asset.state}; only a SEALED asset becomes VERIFIED"
        }
        next.copy(revision = revision)
    }

    /**
     * Throws if the asset's track or stream row is missing, and reads each from the DAO within the
     * caller's transaction.
     */
    private suspend fun descriptor(asset: MediaAssetRow): OriginalDescriptor {
        val track = checkNotNull(dao.track(asset.streamId, asset.trackId)) {
            "asset without its frozen track: ${asset.assetId}"
        }
        val stream = checkNotNull(dao.stream(asset.streamId)) {
            "asset without its stream: ${asset.assetId}"
        }
        return OriginalDescriptor(
            streamId = stream.streamId,
            executionId = if (stream.streamId.startsWith("import-")) 1 else stream.executionId,
            bootId = stream.bootId,
            codecMime = stream.codecMime,
            audioEnabled = stream.audioEnabled,
            startedElapsedMs = stream.startedElapsedMs,
            trackId = track.trackId,
            trackKind = TrackKind.valueOf(track.kind),
            codecs = track.codecs,
            timescale = track.timescale,
            initAssetId = track.initAssetId,
            assetId = asset.assetId,
            kind = AssetKind.valueOf(asset.kind),
            segmentSequence = asset.segmentSequence,
            partSequence = asset.partSequence,
            independent = asset.independent,
            dependencyStartPart = asset.dependencyStartPart,
            decodeStartTicks = asset.decodeStartTicks,
            durationTicks = asset.durationTicks,
            firstSampleElapsedUs = asset.firstSampleElapsedUs,
            lastSampleElapsedUs = asset.lastSampleElapsedUs,
            relativePath = asset.relativePath,
            sizeBytes = asset.sizeBytes,
            sha256Hex = asset.sha256Hex,
        )
    }

    /**
     * A receipt is built only when receiptId is non-null. Owner, identity digest, object key,
     * verifiedBy and verifiedAtMs must then be set too, or checkNotNull throws, while crc64,
     * location and etag may stay null. Asset, stream and track ids, size and hash come from the
     * asset row.
     */
    private fun transfer(intent: OriginalUploadIntentRow, asset: MediaAssetRow): OriginalTransfer {
        val receipt = intent.receiptId?.let { receiptId ->
            OriginalReceipt(
                receiptId = receiptId,
                owner = checkNotNull(intent.receiptOwner) { "Required value was null." },
                assetId = asset.assetId,
                streamId = asset.streamId,
                trackId = asset.trackId,
                identityDigest = checkNotNull(intent.receiptIdentityDigest) {
                    "Required value was null."
                },
                objectKey = checkNotNull(intent.receiptObjectKey) { "Required value was null." },
                sizeBytes = asset.sizeBytes,
                sha256Hex = asset.sha256Hex,
                crc64 = intent.receiptCrc64,
                verifiedBy = OriginalVerification.valueOf(
                    checkNotNull(intent.receiptVerifiedBy) { "Required value was null." },
                ),
                verifiedAtMs = checkNotNull(intent.receiptVerifiedAtMs) {
                    "Required value was null."
                },
                location = intent.receiptLocation,
                etag = intent.receiptEtag,
            )
        }
        return OriginalTransfer(
            assetId = intent.assetId,
            state = OriginalTransferState.valueOf(intent.state),
            revision = intent.revision,
            attempt = intent.attempt,
            expectedCrc64 = intent.expectedCrc64,
            receipt = receipt,
            lastError = intent.lastError,
            location = intent.location,
        )
    }
}
