package video.pose.app.album.demos

import java.io.File
import video.pose.core.media.ReplayPart

/** A fetched demo's staged segments, in ordinal order, ready to be published as its clips. */
internal class ReplayDirectory(val segments: List<ReplayDirectorySegment>)

/**
 * One segment's staged files: each track's init and its parts by seq, with the segment's window
 * on the stream's timeline.
 */
internal class ReplayDirectorySegment(
    val video: List<Pair<ReplayPart, File>>,
    val audio: List<Pair<ReplayPart, File>>?,
    val streamId: String,
    val videoInit: File,
    val audioInit: File?,
    val fromUs: Long,
    val toUs: Long,
)
