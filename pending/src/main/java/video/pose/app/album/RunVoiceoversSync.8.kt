package video.pose.app.album

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import video.pose.app.interval.PoseV2Database

class RunVoiceoversSync(
    private val db: PoseV2Database,
    private val owner: String,
) {
    /**
     * True only when the album lifecycle says the run was purged or expired
     * and the rider recorded there is the one named by [item].
     */
    private suspend fun finallyDeletedHere(item: VoiceoverWire): Boolean {
        val row = db.albumDao().lifecycle(owner, item.key.sessionId, item.key.runId) ?: return false
        return row.state in setOf("PURGED", "EXPIRED") && row.recordedRider(owner) == item.key.riderId
    }

    private suspend fun playbackRow(key: VoiceoverKey, fence: Fence): RunVoiceoverRow? {
        if (!valid(fence)) return null
        val rows = dao.scopeRows(owner).filter { keyOf(it) == key }
        // The fence is checked again after the read, so rows read across a scope change are never
        // returned.
        if (!valid(fence)) return null
        // A local deletion that has not been pushed yet hides the voiceover.
        if (rows.any { it.deleted && it.dirty && it.ownedBy(fence.principal) }) return null
        // A published row wins over the owner's own row; a pending own row is shown only to its
        // principal.
        val row = rows.firstOrNull { it.owner == voiceoverPublishedOwner(owner) }
            ?: rows.firstOrNull { it.owner == owner && (!it.pending() || it.ownedBy(fence.principal)) }
        return row?.takeUnless { it.deleted || it.state == "DRAFT" }
    }

    /**
     * The lock lives in the companion, so moves from every instance run one at a time.
     */
    private fun moveFile(from: File, to: File, fence: Fence): FileMove? = synchronized(fileMoves) {
        if (!current(fence)) throw ScopeChanged()
        // A symlink, non-regular or unreadable source is not moved.
        val identity = fileIdentity(from) ?: return@synchronized null
        val moved = runCatching { Files.move(from.toPath(), to.toPath()) }
        if (moved.isFailure) return@synchronized null
        FileMove(from, to, identity).also { move ->
            // The scope may have changed while the file was moving; undo it then.
            if (!current(fence)) {
                move.restore()
                throw ScopeChanged()
            }
        }
    }

    private class ScopeChanged : RuntimeException()

    companion object {
        private val fileMoves = Any()

        /** File key of a regular file, not following links, or null. */
        private fun fileIdentity(file: File): Any? = runCatching {
            Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
                .takeIf { it.isRegularFile }
                ?.fileKey()
        }.getOrNull()

        fun parts(bytes: Long): Int {
            val chunk = 262_144L
            // Rounds up to whole 262,144-byte parts: 262,144 bytes gives 1 part, 262,145 gives 2,
            // and 0 gives 0.
            return ((bytes + chunk - 1) / chunk).toInt()
        }
    }
}
