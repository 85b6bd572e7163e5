package video.pose.app.album

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import video.pose.app.interval.PoseV2Database

/**
 * The phone's album copies: admits the import copies this phone writes of its own runs, keeping
 * room on the disk the copies share, and removes copies.
 */
class AlbumCopyEngine internal constructor(
    private val db: PoseV2Database,
    private val authority: AlbumAuthority,
    private val files: AlbumCopyFiles,
    /** Bytes the disk must keep free beside the copies. */
    private val floorBytes: () -> Long,
) {
    /** Copies being written now, with the bytes each still expects. */
    private val live = ConcurrentHashMap<CopyKey, Long>()
    private val reserved = AtomicLong()

    suspend fun hasLiveCopies(): Boolean = live.isNotEmpty()

    /**
     * Runs [write] for an import copy of [total] bytes under [key]. The slot it gets throws
     * [ImportCopyNoRoom] once the free space, less what other live copies still expect, falls under
     * the floor; a copy that fails leaves no directory behind.
     */
    suspend fun importCopy(key: CopyKey, total: Long, write: suspend (ImportCopySlot) -> CopyKey): CopyKey {
        live[key] = total
        reserved.addAndGet(total)
        val slot = object : ImportCopySlot {
            override fun check() {
                if (files.usableBytes() - (reserved.get() - total) < floorBytes()) throw ImportCopyNoRoom()
            }
        }
        return try {
            slot.check()
            write(slot)
        } catch (failure: Throwable) {
            files.remove(key)
            throw failure
        } finally {
            live.remove(key)
            reserved.addAndGet(-total)
        }
    }

    /** Deletes the copy's files and resets its row, as an eviction does. */
    suspend fun remove(key: CopyKey) {
        check(files.remove(key)) { "copy_remove" }
        val dao = db.albumDao()
        val row = dao.copy(key.owner, key.sessionId, key.runId, key.cameraId) ?: return
        authority.clear(
            row.copy(
                state = "NONE", reason = null, wanted = false, grantJson = null, failures = 0, exchangeId = null,
                bytes = 0L, filesJson = null, doneParts = 0, totalParts = null, partial = false,
                thumbnail = false, progressJson = null, retryAtElapsedMs = 0L,
            ),
        )
        dao.deleteCopyStreams(key.owner, key.cameraId, key.sessionId, key.runId)
    }
}
