/*
 * Builds asset ids and managed relative paths from a stream id, track and optional part; both
 * reject unsafe stream ids and zero or negative parts.
 */
package video.pose.core.media

/**
 * Keeps the id a single path segment: no separators, not empty, not a dot name.
 */
private fun requireStreamId(streamId: String) {
    require(streamId.isNotEmpty() && '/' !in streamId && '\\' !in streamId &&
        streamId != "." && streamId != "..") { "unsafe streamId '$streamId'" }
}

fun assetIdFor(streamId: String, trackId: Int, partSequence: Long?): String {
    requireStreamId(streamId)
    require(trackId > 0) { "invalid trackId $trackId" }
    // A null part names init; stream s1, track 2, part 3 gives s1.2.3.
    return if (partSequence == null) "$streamId.$trackId.init"
    else {
        require(partSequence >= 1) { "part sequences are 1-based: $partSequence" }
        "$streamId.$trackId.$partSequence"
    }
}

/** Managed relative location only. */
fun relativePathFor(
    streamId: String,
    kind: AssetKind,
    trackKind: TrackKind,
    partSequence: Long?,
): String {
    requireStreamId(streamId)
    val directory = when (trackKind) {
        TrackKind.VIDEO -> streamId
        TrackKind.AUDIO -> "$streamId/audio"
    }
    return when (kind) {
        AssetKind.INIT -> {
            require(partSequence == null) { "init has no part sequence" }
            "$directory/init.mp4"
        }
        AssetKind.PART -> {
            require(partSequence != null && partSequence >= 1) {
                "part sequences are 1-based: $partSequence"
            }
            "$directory/parts/$partSequence.m4s"
        }
    }
}
