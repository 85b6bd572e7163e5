package video.pose.app.album

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.core.media.ReplayPart

/** Commits one piece of a take's segment [ordinal] to the copy directory and hands its bytes on. */
internal class AlbumCopyTakeWrite(
    private val engine: AlbumCopyEngine,
    private val key: CopyKey,
    private val exchange: String,
    private val ordinal: Int,
    private val part: ReplayPart,
) {
    suspend operator fun invoke(bytes: ByteArray): ByteArray {
        withContext(Dispatchers.IO) { engine.files.commit(engine.files.part(key, ordinal, part.trackId, part.seq), bytes) }
        return bytes
    }
}
