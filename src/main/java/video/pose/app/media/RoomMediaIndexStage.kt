package video.pose.app.media

import video.pose.core.media.AssetState
import video.pose.core.media.SealedAsset

/**
 * Returns the capture ordinal assigned by insertAsset. A second call for the same assetId returns
 * the stored ordinal without writing any rows.
 */
internal suspend fun RoomMediaIndex.stage(asset: SealedAsset): Long {
    require(asset.state == AssetState.STAGED) { "stage requires a STAGED descriptor" }
    // An already staged asset is replayed before the stream is looked up, so a retry after the
    // stream has closed still returns the stored capture ordinal.
    dao.assetByAssetId(asset.assetId)?.let { stored ->
        checkSameIdentity(stored, asset)
        checkIntent(stored)
        return stored.captureOrdinal
    }
    val stream = checkNotNull(dao.stream(asset.streamId)) { "stage requires an open stream: ${asset.streamId}" }
    // Only a WRITING stream accepts new assets.
    check(stream.status == "WRITING") { "cannot stage new bytes on a terminal stream" }
    validateDescriptor(asset)
    val ordinal = dao.insertAsset(rowFromAsset(asset))
    // The original upload intent starts out waiting for its source bytes.
    dao.insertOriginalUploadIntent(
        OriginalUploadIntentRow(asset.assetId, "WAITING_SOURCE"),
    )
    // A descriptor without timing leaves no timing row.
    asset.timing?.let { timing ->
        dao.insertAssetTiming(
            MediaAssetTimingRow(
                assetId = asset.assetId,
                provenance = timing.provenance.wire,
                policyVersion = timing.policyVersion,
                errorBoundUs = timing.errorBoundUs,
                reason = timing.reason?.wire
            )
        )
    }
    return ordinal
}
