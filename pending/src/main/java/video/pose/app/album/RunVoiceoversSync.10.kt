package video.pose.app.album

import java.io.File
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RunVoiceoversSync internal constructor(
    private val remote: RunVoiceoversRemote,
    private val files: VoiceoverFiles,
    private val wallMs: () -> Long,
    private val capacity: (Long) -> Boolean,
    private val ready: suspend () -> Unit = {},
    private val foreground: () -> Boolean = { true },
) {
    private val fetchGate = Mutex()

    /**
     * Downloads the face of [key] into a part file under the fetch gate, verifies its size and
     * hash, and promotes it into place; returns whether the face is present for the current fence.
     */
    suspend fun fetchFace(key: VoiceoverKey): Boolean = fetchGate.withLock {
        val fence = capture() ?: return@withLock false
        ready()
        val row = playbackRow(key, fence) ?: return@withLock false
        val face = face(row) ?: return@withLock false
        if (row.faceOmitted || !foreground()) return@withLock false
        val target = files.face(row.audioStem)
        if (target.isFile) return@withLock valid(fence)
        if (!evictFor(face.bytes, key, fence)) return@withLock false
        // Room for the face plus a small reserve.
        if (!capacity(face.bytes + 16384L)) return@withLock false
        if (!valid(fence)) return@withLock false
        // A random suffix keeps each attempt's part file distinct, and the finally block deletes
        // it whatever the outcome.
        val temporary = File("${files.facePart(row.audioStem).path}.${UUID.randomUUID()}")
        temporary.parentFile?.mkdirs()
        var promoted: FileMove? = null
        var saved = false
        try {
            // A short, wrong-hash or background download is rejected, and its part file is dropped
            // below.
            val fetched = request(fence) { remote.face(key, temporary, face) } == true &&
                foreground() &&
                temporary.length() == face.bytes &&
                sha(temporary) == face.sha256
            if (!fetched) return@withLock false
            saved = guarded(fence) {
                // The row is re-read because it may have changed or been deleted during the
                // download. The file is promoted only if the stem and face still match.
                val current = reread(row) ?: return@guarded false
                if (!current.deleted && !current.faceOmitted &&
                    current.audioStem == row.audioStem && face(current) == face
                ) {
                    if (!valid(fence)) throw ScopeChanged()
                    val move = moveFile(temporary, target, fence) ?: return@guarded false
                    promoted = move
                    // Stamp the row with the current wall time.
                    dao.put(current.copy(lastUsedMs = wallMs(), updatedMs = wallMs()))
                    true
                } else {
                    false
                }
            } == true
        } finally {
            // If the file was moved but the row was not saved, the move is undone.
            if (!saved) promoted?.restore()
            temporary.delete()
        }
        // If the fence became invalid after saving, the promotion is undone and the call reports
        // false.
        if (!valid(fence)) {
            promoted?.restore()
            temporary.delete()
            return@withLock false
        }
        saved
    }

    private class ScopeChanged : RuntimeException()
}
