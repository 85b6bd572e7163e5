/*
 * Builds a one-segment copy projection from a sealed package's track descriptors and assets. Each
 * track gets its sole init asset, and the parts are sorted and joined into one ReplaySegment. That
 * segment seeds a CopySegment scan, which takes each part in turn with the verified-original hash.
 * The result is marked complete.
 */
package video.pose.app.album

import video.pose.app.media.playback.VerifiedOriginalByteReader
import video.pose.core.media.AssetKind
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayPart
import video.pose.core.media.ReplaySegment
import video.pose.core.media.ReplayTrack
import video.pose.core.media.SealedAsset
import video.pose.core.media.StreamDescriptor
import video.pose.core.media.TrackDescriptor

internal object CopyProjections {

    /**
     * Takes kind, codecs and timescale from the track and seq from partSequence; the url stays
     * empty and its deadline zero.
     */
    private fun replayAsset(stream: StreamDescriptor, asset: SealedAsset, track: TrackDescriptor) =
        ReplayAsset(
            assetId = asset.assetId,
            url = "",
            sizeBytes = asset.sizeBytes,
            sha256Hex = asset.sha256Hex,
            streamId = stream.streamId,
            trackId = asset.trackId,
            kind = track.kind,
            codecs = track.codecs,
            timescale = track.timescale,
            seq = asset.partSequence,
            decodeStartTicks = asset.decodeStartTicks,
            durationTicks = asset.durationTicks,
            independent = asset.independent,
            urlDeadlineElapsedMs = 0,
        )

    /** Builds a complete single-segment projection from a sealed package's init and part
     * assets, hashing every part with the verified-original hash. */
    fun fromParts(
        stream: StreamDescriptor,
        tracks: List<TrackDescriptor>,
        assets: List<SealedAsset>,
        durationUs: Long,
    ): CopyProjection {
        // With duplicate track ids, the last descriptor wins.
        val byTrack = tracks.associateBy { it.trackId }
        val cameraTracks = tracks.map { track ->
            val initAsset = assets.single {
                // single throws unless exactly one INIT asset matches, so a missing or doubled
                // init fails the whole build.
                it.kind == AssetKind.INIT && it.trackId == track.trackId
            }
            ReplayTrack(
                trackId = track.trackId,
                kind = track.kind,
                codecs = track.codecs,
                timescale = track.timescale,
                init = replayAsset(stream, initAsset, track),
            )
        }
        // Sorts by first-sample time, then track id, so parts at 40 µs on tracks 2 and 1 come out
        // as track 1 first; a part with a null time or an unknown track fails checkNotNull below.
        val cameraParts = assets.filter { it.kind == AssetKind.PART }
            .sortedWith(compareBy({ it.firstSampleElapsedUs ?: 0 }, { it.trackId }))
            .map { part ->
                ReplayPart(
                    asset = replayAsset(stream, part, checkNotNull(byTrack[part.trackId])),
                    firstSampleUs = checkNotNull(part.firstSampleElapsedUs),
                )
            }
        val segment = ReplaySegment(
            0,
            stream.streamId,
            0,
            durationUs,
            cameraTracks,
            cameraParts,
        )
        // Starts from a null CopySegment, then folds in every part in sorted order, passing the
        // hash's digest function.
        var scan = (null as CopySegment?).accepting(segment, 0)
        cameraParts.forEach { scan = scan.with(it, VerifiedOriginalByteReader.HASH::digest) }
        return CopyProjection(
            1,
            listOf(scan),
            1,
            "complete",
        )
    }
}
