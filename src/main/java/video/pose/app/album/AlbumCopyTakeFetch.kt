package video.pose.app.album

import video.pose.app.media.playback.VerifiedOriginalByteReader
import video.pose.app.media.playback.VerifiedOriginalByteReader.ReadMode
import video.pose.core.media.ReplayPart

/** Reads one piece of a take over the network (nearby first where the reader has a source) and writes it. */
internal suspend fun AlbumCopyTakeFetch(
    write: AlbumCopyTakeWrite,
    engine: AlbumCopyEngine,
    reader: VerifiedOriginalByteReader,
    part: ReplayPart,
    allocated: (Long) -> Unit,
): ByteArray = write(engine.fetch(reader, part.asset, ReadMode.PREFER_NEARBY, allocated))

/** [CopySegment.with] in call form, for a segment a walk holds in a reference. */
internal fun with(segment: CopySegment, part: ReplayPart, sha: (ByteArray) -> ByteArray): CopySegment =
    segment.with(part, sha)
