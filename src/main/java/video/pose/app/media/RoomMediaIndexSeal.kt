/*
 * Moves a staged asset to sealed after checking its identity and intent against the stored row,
 * and finalizes the asset and its source admission together.
 */
package video.pose.app.media

import video.pose.core.media.AssetState
import video.pose.core.media.SealedAsset

// Seals a previously staged asset; an already finalized asset returns its ordinal unchanged.
internal suspend fun RoomMediaIndex.sealChecked(a: SealedAsset): Long {
    require(a.state == AssetState.SEALED) { "seal requires a SEALED descriptor" }
    val existing = checkNotNull(dao.assetByAssetId(a.assetId)) {
        "seal requires a prior durable stage: ${a.assetId}"
    }
    checkSameIdentity(existing, a)
    checkIntent(existing)
    if (existing.state != AssetState.STAGED.name) return existing.captureOrdinal
    // Both updates must touch exactly one row. && skips admitOriginalSource when finalizing fails,
    // and either mismatch throws.
    check(
        dao.finalizeStagedAsset(a.assetId) == 1 &&
            dao.admitOriginalSource(a.assetId) == 1,
    ) { "staged asset and intent did not finalize together: ${a.assetId}" }
    return existing.captureOrdinal
}
