/*
 * Turns a finished stream's sealed assets into an ordered list of upload items. plan keeps only
 * the stream's own tracks and assets, lets eligibility pick the syncable ones, and sorts them with
 * init segments first. It resolves each path under the owned media root and derives each object
 * key. build runs plan and refuses the whole stream if anything other than eviction kept an asset
 * out.
 */
package video.pose.app.media.uplink

import java.io.File
import video.pose.app.media.OwnedMediaPath
import video.pose.app.media.UnsafeMediaPathException
import video.pose.app.media.proof.ProofAssetEligibility
import video.pose.core.media.AssetKind
import video.pose.core.media.StreamDescriptor
import video.pose.core.media.StreamStatus
import video.pose.core.media.TrackDescriptor
import video.pose.core.media.SealedAsset

/**
 * Builds the deterministic object plan for a finished stream's syncable originals.
 */
object CosSyncPlan {

    fun build(
        stream: StreamDescriptor,
        tracks: List<TrackDescriptor>,
        assets: List<SealedAsset>,
        mediaRoot: File,
        keyPrefix: String,
    ): List<CosSyncItem> {
        val planned = plan(stream, tracks, assets, mediaRoot, keyPrefix)
        // Map minus a key drops only that entry. With {"evicted": 2} the remainder is empty and
        // the build passes, while any other excluded reason makes require throw.
        val unavailable = planned.excluded - "evicted"
        require(unavailable.isEmpty()) {
            "stream ${stream.streamId} has originals that cannot be synced yet $unavailable; " +
                "whole-stream cos_sync refused"
        }
        return planned.items
    }

    /** Deterministic full plan plus the exclusions reported by eligibility. */
    fun plan(
        stream: StreamDescriptor,
        tracks: List<TrackDescriptor>,
        assets: List<SealedAsset>,
        mediaRoot: File,
        keyPrefix: String,
    ): Plan {
        require(stream.status != StreamStatus.WRITING) {
            "stream ${stream.streamId} is still WRITING; cos_sync needs a finished stream"
        }
        // The absolute root is also stored in each item, so pathDefect later re-resolves against
        // the same root.
        val root = mediaRoot.absoluteFile

        // Filtering by stream id first keeps other streams' tracks and assets in the lists from
        // reaching eligibility.
        val eligible = ProofAssetEligibility.syncable(
            tracks = tracks.filter { it.streamId == stream.streamId },
            assets = assets.filter { it.streamId == stream.streamId },
        )
        // false sorts before true, so INIT assets come first, then by capture ordinal, track and
        // part. For example, an init on track 2 precedes a media part with ordinal 0 on track 1,
        // and a null part sequence sorts before any number.
        val ordered = eligible.assets.sortedWith(
            compareBy<SealedAsset> { it.kind != AssetKind.INIT }
                .thenBy { it.captureOrdinal }
                .thenBy { it.trackId }
                .thenBy { it.partSequence },
        )
        val items = ordered.map { asset ->
            val file = try {
                OwnedMediaPath.resolve(root, asset.relativePath)
            } catch (e: UnsafeMediaPathException) {
                // An unsafe path aborts the whole plan rather than becoming an exclusion.
                throw IllegalArgumentException("asset ${asset.assetId} path is not an owned file path: ${e.message}")
            }
            CosSyncItem(
                key = CosKeys.key(keyPrefix, stream.streamId, asset.trackId, asset.kind, asset.partSequence),
                file = file,
                kind = asset.kind,
                trackId = asset.trackId,
                partSequence = asset.partSequence,
                sizeBytes = asset.sizeBytes,
                sha256Hex = asset.sha256Hex,
                relativePath = asset.relativePath,
                mediaRoot = root,
            )
        }
        // Eligibility's exclusion counts are passed through unchanged.
        return Plan(items, eligible.excluded)
    }

    class Plan(
        val items: List<CosSyncItem>,
        val excluded: Map<String, Int>,
    )
}
