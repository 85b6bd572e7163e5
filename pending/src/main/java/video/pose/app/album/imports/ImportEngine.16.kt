package video.pose.app.album.imports

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.album.ClipKey
import video.pose.app.album.CopyKey
import video.pose.app.media.RoomMediaIndex
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t

class ImportEngine(
    internal val owner: String,
    private val index: RoomMediaIndex,
    private val remote: ImportsRemote,
    private val copyRemover: suspend (CopyKey) -> Unit,
    private val mediaRoot: File,
    private val requestDrainWork: suspend () -> Unit,
    private val changed: () -> Unit,
    private val lanes: ConcurrentHashMap<String, Mutex>,
    private val stopRequested: MutableSet<String>,
) : ImportPipeline, ImportServiceHost {

    @Volatile private var loop: Job? = null

    companion object {
        val RESTART_WORDS: String
            get() = t("Restart the app to continue importing", "需要重启应用以继续导入")

        // Doubles from 5 s per retry, capped at 5 minutes.
        internal fun backoffMs(tried: Int): Long =
            (5000L shl (tried - 1).coerceAtLeast(0).coerceAtMost(10)).coerceAtMost(300_000L)
    }

    // --- Deletion ------------------------------------------------------------------

    // Reconciles every tombstone under its job's lane. Returns false if any deletion
    // is still unfinished.
    private suspend fun reconcileDeletions(): Boolean {
        var allGone = true
        // Each tombstone is handled under its own lane lock, and a failed one does not stop the
        // loop, so the remaining tombstones are still tried.
        for (tombstone in dao.tombstones(owner)) lane(tombstone.id).withLock {
            if (!reconcileDeletion(tombstone)) allGone = false
        }
        return allGone
    }

    private suspend fun reconcileDeletion(job: ImportJobRow): Boolean {
        // An unrecognised stage key falls back to PREPARING.
        val stage = ImportStage.ofKey(job.stage) ?: ImportStage.PREPARING
        // Jobs short of REGISTERING skip the remote delete.
        if (stage >= ImportStage.REGISTERING) {
            when (val answer = remote.delete(job.id)) {
                is ImportAnswer.Ok -> Unit
                // A 404 or an archived channel counts as already deleted; any other
                // refusal leaves the deletion unfinished.
                is ImportAnswer.Refused -> if (answer.status != 404 && answer.code != "channel_archived") return false
                // Returning false keeps the tombstone row, so a later pass retries the deletion.
                ImportAnswer.Unavailable -> return false
            }
        }
        // A job already in the media index keeps its local files and row.
        if (index.indexed(job.id)) return true
        copyRemover(CopyKey(owner, job.sessionId, job.runId, owner))
        // Only assets whose inventory names this job are removed: each track's init plus its
        // parts.
        inventoryOf(job)?.takeIf { it.streamId == job.id }?.tracks
            ?.flatMap { listOf(it.init) + it.parts }
            ?.forEach { asset -> File(mediaRoot, asset.relativePath).delete() }
        scratch(job.id).deleteRecursively()
        // The row goes last, so an exception in the file cleanup above leaves the tombstone for a
        // later pass.
        dao.delete(owner, job.id)
        // With the row gone, the per-job entries in both maps are dropped too.
        stopRequested.remove(job.id)
        lanes.remove(job.id)
        changed()
        return true
    }

    // --- What ClipWorker asks ----------------------------------------------------------

    // True while this clip's run has an import job that is not done yet.
    suspend fun holdsBack(key: ClipKey): Boolean {
        val row = dao.jobOfRun(owner, key.sessionId, key.runId) ?: return false
        // A stored stage other than DONE's key, including an unknown one, still holds the clip
        // back.
        return row.stage != ImportStage.DONE.key
    }

    // True if an unfinished job short of REGISTERING is neither pending deletion nor
    // deferred, and is not an active job while the loop is running.
    suspend fun owesConversion(): Boolean = dao.unfinished(owner).any { row ->
        val stage = ImportStage.ofKey(row.stage) ?: return@any false
        // A null loop also counts as not running here.
        stage < ImportStage.REGISTERING
            && row.status != ImportJobStatus.DELETE_PENDING.key
            && !deferred(row)
            && (row.status != ImportJobStatus.ACTIVE.key || loop?.isActive != true)
    }

    // True while an active job is still short of REGISTERING and not deferred.
    override suspend fun serviceWorkRemaining(): Boolean =
        dao.unfinished(owner).any { row ->
            row.status == ImportJobStatus.ACTIVE.key
                && ImportStage.ofKey(row.stage)?.let { it < ImportStage.REGISTERING } == true
                && !deferred(row)
        }

    override suspend fun handOffToWorker() {
        requestDrainWork()
    }

}
