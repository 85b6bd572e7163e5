package video.pose.app.album

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import video.pose.core.util.toHex

class RunVoiceoversSync(
    private val owner: String,
    private val files: VoiceoverFiles,
) {
    private class ScopeChanged : RuntimeException()

    // Moves fetched, unreferenced voiceover files aside until `bytes` more fit within 1 GiB.
    // The staged moves are discarded once everything is done and the fence is still current;
    // otherwise they are restored in reverse order.
    private suspend fun evictFor(bytes: Long, keep: VoiceoverKey, fence: Fence): Boolean {
        val moves = mutableListOf<FileMove>()
        var committed = false
        val result: Boolean
        try {
            committed =
                guarded(fence) {
                    val rows = getDao().scopeRows(owner)
                    // A stem is pinned if any of its rows is pending or not fetched, so files
                    // shared with such a row are never moved.
                    val pinned = rows.filter { it.pending() || it.state != "FETCHED" }.map { it.audioStem }.toSet()
                    val unpinned =
                        rows.filter { it.state == "FETCHED" && !it.pending() && it.audioStem !in pinned }
                            .distinctBy { it.audioStem }.sortedBy { it.audioStem }
                    var total = unpinned.sumOf { files.audio(it.audioStem).length() + files.face(it.audioStem).length() }
                    for (row in unpinned) {
                        // The limit is 1 GiB (1073741824 bytes); with bytes at 100 MiB and total
                        // at 1 GiB, about 100 MiB of files must move before this returns.
                        if (bytes + total <= 1073741824L) return@guarded true
                        if (keyOf(row) == keep) continue
                        for (file in listOf(files.audio(row.audioStem), files.face(row.audioStem))) {
                            if (!file.isFile) continue
                            // The fence is rechecked before every move; throwing lets the catch
                            // block restore the moves already staged.
                            if (!valid(fence)) throw ScopeChanged()
                            val size = file.length()
                            val move =
                                moveFile(file, File("${file.path}.evict.${UUID.randomUUID()}"), fence)
                                    ?: return@guarded false
                            moves += move
                            total -= size
                        }
                    }
                    true
                } == true
            // Staged moves are discarded only while the fence stays current; otherwise they are
            // restored in reverse order.
            if (committed && !valid(fence)) committed = false
            if (committed) {
                for (move in moves) {
                    if (!current(fence)) {
                        committed = false
                        break
                    }
                    move.discard()
                }
            }
            result = committed && current(fence)
        } catch (error: Throwable) {
            if (!committed || !current(fence)) {
                for (move in moves.asReversed()) move.restore()
            }
            throw error
        }
        if (!committed || !current(fence)) {
            for (move in moves.asReversed()) move.restore()
        }
        return result
    }

    private fun sha(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Reading in 64 KiB chunks hashes large files without loading them whole.
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex()
    }
}
