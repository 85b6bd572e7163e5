package video.pose.app.album

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is one part of a larger class that keeps local run voiceover audio in step with the remote service.
// This part holds the fetch path, which claims a fence, checks or downloads the audio file, and updates the row.
// Members used here that are declared in other parts:
//   private fun getDao(): RunVoiceoverDao
//   private suspend fun reread(row: RunVoiceoverRow): RunVoiceoverRow?
//   private suspend fun capture(): Fence?
//   private suspend fun valid(fence: Fence): Boolean
//   private suspend fun <T> guarded(fence: Fence, block: suspend () -> T): T?
//   private suspend fun <T> request(fence: Fence, block: suspend () -> T): T
//   private fun matches(row: RunVoiceoverRow, wire: VoiceoverWire): Boolean
//   private suspend fun evictFor(bytes: Long, keep: VoiceoverKey, fence: Fence): Boolean
//   private fun sha(file: File): String
//   private suspend fun playbackRow(key: VoiceoverKey, fence: Fence): RunVoiceoverRow?
//   private fun moveFile(part: File, audio: File, fence: Fence): FileMove?
class RunVoiceoversSync(
    private val remote: RunVoiceoversRemote,
    private val files: VoiceoverFiles,
    private val wallMs: () -> Long,
    private val capacity: (Long) -> Boolean,
    private val ready: suspend () -> Unit,
    private val fetchGate: Mutex,
) {
    /**
     * Fetches are serialized by fetchGate. The result is true only when the audio file is in place
     * and the fence is still valid at the end.
     */
    suspend fun fetch(key: VoiceoverKey): Boolean = fetchGate.withLock {
        val fence = capture() ?: return false
        ready()
        var row = playbackRow(key, fence) ?: return false
        if (row.timeline == null) {
            if (!valid(fence)) return false
            val fetched = request(fence) { remote.one(key) } as? VoiceoverFetch.Found ?: return false
            if (fetched.wire.deleted || !matches(row, fetched.wire)) return false
            val timeline = fetched.wire.timeline ?: return false
            // A timeline that fails to decode is rejected before anything is stored.
            if (VoiceoverTimeline.decode(timeline) == null) return false
            row = guarded(fence) {
                // The row is re-read under the guard, so the timeline is written only if the row
                // is still live and still matches the fetched wire.
                val locked = reread(row) ?: return@guarded null
                if (locked.deleted || !matches(locked, fetched.wire)) return@guarded null
                locked.copy(timeline = timeline).also { getDao().put(it) }
            } ?: return false
        }

        val audio = files.audio(row.audioStem)
        if (audio.isFile) return valid(fence)
        if (!evictFor(row.audioBytes, key, fence)) return false
        // Space is checked with 16 KiB headroom, so 1,000,000 audio bytes need room for 1,016,384.
        if (!capacity(row.audioBytes + CACHE_HEADROOM_BYTES)) return false
        if (!valid(fence)) return false
        // The random suffix keeps concurrent or leftover partial files from sharing a path.
        val part = File("${files.part(row.audioStem).path}.${UUID.randomUUID()}").apply {
            parentFile?.mkdirs()
        }
        var move: FileMove? = null
        var completed = false
        try {
            // A download counts only when both its length and its SHA-256 equal the row's values.
            val downloaded = request(fence) { remote.audio(key, part, row.audioBytes) } == true &&
                part.length() == row.audioBytes &&
                sha(part) == row.audioSha256
            if (!downloaded) return false
            completed = guarded(fence) {
                val now = reread(row) ?: return@guarded false
                // A changed stem, size or hash means the downloaded file no longer belongs to this
                // row.
                if (now.deleted || now.audioStem != row.audioStem || now.audioBytes != row.audioBytes ||
                    now.audioSha256 != row.audioSha256
                ) {
                    return@guarded false
                }
                if (!valid(fence)) throw ScopeChanged()
                move = moveFile(part, audio, fence) ?: return@guarded false
                getDao().put(now.copy(updatedAt = wallMs()))
                true
            } == true
        } finally {
            // The partial file is deleted on every exit, and the move is rolled back unless the
            // row update completed.
            if (!completed) move?.restore()
            part.delete()
        }
        // Undo the promotion when the fence was lost in the meantime.
        if (!valid(fence)) {
            move?.restore()
            part.delete()
            return false
        }
        completed
    }

    private class ScopeChanged : RuntimeException()

    companion object {
        private const val PART_BYTES = 256 * 1024L
        private const val CACHE_HEADROOM_BYTES = 16 * 1024L

        /**
         * Symlinks are not followed. Any failure or non-regular file gives null.
         */
        private fun fileIdentity(file: File): Any? = try {
            Files.readAttributes(
                file.toPath(),
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            ).takeIf { it.isRegularFile }?.fileKey()
        } catch (_: Throwable) {
            null
        }

        /**
         * Ceiling division, so 600,000 bytes gives 3 parts of up to 262,144 bytes, and 0 bytes
         * gives 0.
         */
        fun parts(bytes: Long): Int =
            ((bytes + PART_BYTES - 1) / PART_BYTES).toInt()
    }
}
