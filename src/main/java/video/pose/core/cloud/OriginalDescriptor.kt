/*
 * Holds the metadata of one init or part asset of a track and, at construction, rejects any
 * instance whose kind, part sequence, ids, size, hash or timescale disagree.
 */
package video.pose.core.cloud

import video.pose.core.media.AssetKind
import video.pose.core.media.TrackKind
import video.pose.core.media.assetIdFor

/** An init or a part of an asset. */
data class OriginalDescriptor(
    val streamId: String,
    val executionId: Long,
    val bootId: String,
    val codecMime: String,
    val audioEnabled: Boolean,
    val startedElapsedMs: Long,
    val trackId: Int,
    val trackKind: TrackKind,
    val codecs: String,
    val timescale: Long,
    val initAssetId: String,
    val assetId: String,
    val kind: AssetKind,
    val segmentSequence: Long?,
    /** Null for an init. */
    val partSequence: Long?,
    val independent: Boolean,
    val dependencyStartPart: Long?,
    val decodeStartTicks: Long?,
    val durationTicks: Long?,
    val firstSampleElapsedUs: Long?,
    val lastSampleElapsedUs: Long?,
    val relativePath: String,
    val sizeBytes: Long,
    val sha256Hex: String,
) {
    init {
        // An INIT needs a null partSequence and a PART a non-null one, so a PART built with
        // partSequence null fails here.
        require((kind == AssetKind.INIT) == (partSequence == null)) {
            "an init has no part sequence, a part has one"
        }
        // The id is recomputed from streamId, trackId and partSequence, so a descriptor cannot
        // carry another track's or part's id.
        require(assetId == assetIdFor(streamId, trackId, partSequence)) {
            "assetId is not the deterministic id"
        }
        require(initAssetId == assetIdFor(streamId, trackId, null)) {
            "initAssetId is not the track's deterministic init id"
        }
        require(sizeBytes > 0) { "empty asset" }
        // Uppercase or shortened hex is rejected, so one content hash has only one accepted
        // spelling.
        require(SHA256.matches(sha256Hex)) { "sha256Hex must be 64 lowercase hex digits" }
        require(timescale > 0) { "invalid timescale" }
    }

    private companion object {
        val SHA256 = Regex("^[0-9a-f]{64}$")
    }
}
