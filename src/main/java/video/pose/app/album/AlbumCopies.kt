/*
 * Keeps the local record of a copied replay segment in step with what the source announces.
 * `accepting` checks an incoming segment against the held one and yields the updated record.
 * `with` then appends parts one at a time, requiring each to continue its track, narrowing the
 * media origin from video parts and chaining a digest. A part's track must already be listed, so
 * `accepting` runs before `with` for that track. `presentation` and `wholeParts` turn the held
 * video track into a microsecond range, and `covers` tells whether a bound replays all of it.
 */
package video.pose.app.album

import video.pose.core.media.OriginalOriginBounds
import video.pose.core.media.OriginalTickTime
import video.pose.core.media.ReplayBound
import video.pose.core.media.ReplayDisposition
import video.pose.core.media.ReplayPart
import video.pose.core.media.ReplaySegment
import video.pose.core.media.TrackKind
import video.pose.core.util.toHex

internal val AlbumCopyRow.key: CopyKey
    get() = CopyKey(owner, sessionId, runId, cameraId)

/** Whether this bound plays the whole held segment at the same withdrawal epoch. */
internal fun ReplayBound.covers(held: CopySegment): Boolean {
    // An open end on either the bound or the held segment counts as covered, so only a bound that
    // starts later, or ends before a held end, fails.
    return disposition == ReplayDisposition.PLAY &&
        streamId == held.streamId &&
        withdrawalEpoch == held.epoch &&
        fromUs != null &&
        fromUs <= held.fromUs &&
        (held.toUs == null || toUs == null || toUs >= held.toUs)
}

internal fun CopySegment.presentation(): Pair<Long, Long>? {
    // Without the origin bounds the range cannot be mapped.
    val video = video ?: return null
    val earliest = originEarliestUs ?: return null
    val latest = originLatestUs ?: return null
    val origin = OriginalOriginBounds(earliest, latest)
    // Example: fromUs 5000 with earliest origin 2000 gives 3000 before the add. A start before the
    // origin clamps to 0.
    val start = OriginalTickTime.add((fromUs - origin.earliestUs).coerceAtLeast(0L), 1L)
    val reach = OriginalTickTime.us(video.endTicks, video.timescale)
    // Example: toUs 9000 with latest origin 2000 gives 6999, then capped at the track's reach. An
    // open end uses the reach alone.
    val end = minOf(toUs?.let { it - origin.latestUs - 1L } ?: reach, reach)
    // An empty or inverted range yields null rather than a zero-length one.
    return if (end > start) start to end else null
}

internal fun CopySegment.wholeParts(): Pair<Long, Long>? {
    // A track with no parts has no ticks to measure, so it gives null.
    val video = video?.takeIf { it.parts > 0 } ?: return null
    val start = OriginalTickTime.us(video.firstTicks, video.timescale)
    val end = OriginalTickTime.us(video.endTicks, video.timescale)
    return (end > start).let { usable -> if (usable) start to end else null }
}

/**
 * Acceptance step: the segment, every track, and their relation to the held
 * range are validated before the segment is accepted.
 */
internal fun CopySegment?.accepting(
    segment: ReplaySegment,
    epoch: Long,
): CopySegment {
    if (this != null) {
        // A held segment may only grow. A different stream, start or epoch throws
        // IllegalArgumentException.
        require(streamId == segment.streamId && fromUs == segment.fromUs && this.epoch == epoch) {
            "segment changed"
        }
    }
    // The linked map keeps held tracks in their order and appends new ones after them.
    val tracks = linkedMapOf<Int, CopyTrack>()
    this?.tracks?.forEach { tracks[it.trackId] = it }
    segment.tracks.forEach { track ->
        val known = tracks[track.trackId]
        // Unknown tracks are recorded from their init data. A known track must keep the same init
        // hash, size, codecs and timescale.
        if (known == null) {
            tracks[track.trackId] = CopyTrack(
                trackId = track.trackId,
                kind = track.kind.name,
                codecs = track.codecs,
                timescale = track.timescale,
                initAssetId = track.init.assetId,
                initSha256 = track.init.sha256Hex,
                initBytes = track.init.sizeBytes,
            )
        } else require(
            known.initSha256 == track.init.sha256Hex &&
                known.initBytes == track.init.sizeBytes &&
                known.codecs == track.codecs &&
                known.timescale == track.timescale,
        ) {
            "track changed"
        }
    }
    // Once an end is held, the new segment must also have one, no earlier. An open held end
    // accepts anything.
    require(
        this?.toUs == null || (segment.toUs != null && segment.toUs >= this.toUs),
    ) { "segment end moved in" }
    // Origin bounds come only from parts, so they carry over from the held copy.
    return CopySegment(
        ordinal = segment.ordinal,
        streamId = segment.streamId,
        fromUs = segment.fromUs,
        toUs = segment.toUs,
        epoch = epoch,
        audioWithheld = segment.audioWithheld,
        originEarliestUs = this?.originEarliestUs,
        originLatestUs = this?.originLatestUs,
        tracks = tracks.values.toList(),
    )
}

/**
 * Appends one part to its held track. The hash function is passed in.
 */
internal fun CopySegment.with(
    part: ReplayPart,
    sha: (ByteArray) -> ByteArray,
): CopySegment {
    val track = track(part.trackId) ?: throw IllegalArgumentException("part of an unlisted track")
    val asset = part.asset
    // The first part of a video track must be independent. Each later part must have the next seq
    // and start at the held endTicks.
    if (track.parts == 0) require(asset.kind != TrackKind.VIDEO || asset.independent) {
        "track does not start at a sync part"
    } else require(
        part.seq == track.lastSeq + 1 &&
            part.decodeStartTicks == track.endTicks,
    ) { "part does not continue its track" }
    var origin = originEarliestUs to originLatestUs
    if (asset.kind == TrackKind.VIDEO) {
        val measured = OriginalTickTime.origin(
            firstSampleUs = part.firstSampleUs,
            startTicks = part.decodeStartTicks,
            timescale = asset.timescale,
        )
        val held = origin.first?.let { earliest ->
            origin.second?.let { latest -> OriginalOriginBounds(earliest, latest) }
        }
        // The held bounds are intersected with this part's measurement. With no bounds held, the
        // measurement is taken as is.
        val merged = held?.intersect(measured)
            ?: run {
                // Reached only when the intersection is null while bounds are held.
                require(held == null) { "inconsistent media origin" }
                measured
            }
        origin = merged.earliestUs to merged.latestUs
    }
    // The first seq and first ticks are set only by a track's first part.
    val next = track.copy(
        firstSeq = if (track.parts == 0) part.seq else track.firstSeq,
        lastSeq = part.seq,
        firstTicks = if (track.parts == 0) part.decodeStartTicks else track.firstTicks,
        endTicks = part.decodeStartTicks + part.durationTicks,
        parts = track.parts + 1,
        bytes = track.bytes + asset.sizeBytes,
        digest = toHex(sha((track.digest + asset.sha256Hex).toByteArray(Charsets.UTF_8))),
    )
    // Only the part's track is replaced; every other track is kept unchanged.
    return copy(
        originEarliestUs = origin.first,
        originLatestUs = origin.second,
        tracks = tracks.map { if (it.trackId == part.trackId) next else it },
    )
}
