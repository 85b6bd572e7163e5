package video.pose.app.album.imports

import kotlin.ranges.coerceAtLeast
import video.pose.app.album.CopyKey
import video.pose.app.interval.PoseV2Database
import video.pose.app.media.RoomMediaIndex
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t

// The step handlers that enroll a job's assets, publish it, and check upload
// progress. They use these members, declared with the rest of the class:
//   val dao: ImportDao
//   private suspend fun advance(job: ImportJobRow, attempt: Int, stage: ImportStage): StepResult
//   private suspend fun fail(job: ImportJobRow, reason: String): StepResult
//   fun log(message: String)
//   private fun logWaiting(id: String, reason: String)
//   private fun clearWaiting(id: String)
//   private suspend fun fenced(job: ImportJobRow, attempt: Int, edit: (ImportJobRow) -> ImportJobRow): Boolean
//   suspend fun receiptCount(streamId: String): Int
//   private fun inventoryOf(job: ImportJobRow): ImportInventory?
//   private interface StepResult
class ImportEngine(
    internal val owner: String,
    private val db: PoseV2Database,
    private val index: RoomMediaIndex,
    private val remote: ImportsRemote,
    private val cameraBusy: () -> Boolean,
    internal val wallMs: () -> Long,
    private val onPublished: () -> Unit,
    private val published: (CopyKey) -> Unit,
) : ImportPipeline, ImportServiceHost {

    private suspend fun enrolling(job: ImportJobRow, attempt: Int): StepResult {
        val inventory = inventoryOf(job) ?: return fail(job, "output_invalid")
        val ok = index.enrollWhole(
            stream = inventory.streamDescriptor(), tracks = inventory.trackDescriptors(), assets = inventory.sealedAssets(),
            endUs = inventory.durationUs / 1_000, deferWhile = { cameraBusy() },
            // Enrollment goes on only while the row is still ACTIVE at this
            // attempt and the camera journal holds no active intervals.
            guard = {
                val still = dao.job(owner, job.id)
                still != null && still.status == ImportJobStatus.ACTIVE.key && still.attempt == attempt && !db.cameraJournalDao().hasActiveIntervals(owner)
            },
        )
        // A deferred enrollment is not a failure; the job stays at this stage and is tried again.
        if (!ok) {
            logWaiting(job.id, "enrollment-deferred")
            return StepResult.Waiting
        }
        log("${job.id} enrolled: ${inventory.sealedAssets().size} assets")
        return advance(job, attempt, ImportStage.UPLOADING)
    }

    @Throws(ImportStageLater::class)
    private suspend fun publishing(job: ImportJobRow, attempt: Int): StepResult = when (val answer = remote.publish(job.id, job.channelId, job.folderId)) {
        is ImportAnswer.Ok -> {
            // The row is written as DONE only if the fenced edit still matches this attempt, so
            // the listeners below fire only after that write landed.
            val done = fenced(job, attempt) {
                it.copy(
                    stage = ImportStage.DONE.key,
                    status = ImportJobStatus.ACTIVE.key,
                    percent = 100,
                    error = null,
                    updatedMs = wallMs(),
                )
            }
            if (done) {
                clearWaiting(job.id)
                log("${job.id} published")
                // Listener errors are swallowed so they cannot undo or fail a publish that is
                // already recorded.
                runCatching { onPublished() }
                runCatching { published(CopyKey(owner, job.sessionId, job.runId, owner)) }
            }
            // "Waiting" is also the answer when the row moved under us and the
            // fenced write did not land
            if (done) StepResult.Advanced else StepResult.Waiting
        }

        // Not found, not verified yet, or the run is taken: try again later
        // instead of failing the job.
        is ImportAnswer.Refused -> when {
            answer.status == 404 ||
                answer.code == "import_not_verified" ||
                answer.code == "import_run_taken" -> throw ImportStageLater("publish_wait")
            else -> fail(job, answer.code ?: "publish_refused")
        }
        // Network trouble is retried later rather than failing the job.
        ImportAnswer.Unavailable -> throw ImportStageLater("network")
    }

    /**
     * Moves the job on to publishing once every asset has a receipt; until then
     * records the receipt count as the job's progress when it changed.
     */
    private suspend fun checkUploads(job: ImportJobRow): StepResult {
        val total = job.totalAssets
        // A job with no assets never reaches publishing from here.
        if (total <= 0) return StepResult.NoWork
        val done = receiptCount(job.id)
        return when {
            done >= total -> advance(job, job.attempt, ImportStage.PUBLISHING)
            // Progress is written only when the count changed, and the write is keyed by the job's
            // attempt and stage.
            done != job.percent -> {
                dao.advanceProgress(owner, job.id, job.attempt, job.stage, done, wallMs())
                StepResult.NoWork
            }
            else -> StepResult.NoWork
        }
    }

    companion object {
        val RESTART_WORDS: String
            get() = t("Restart the app to continue importing", "需要重启应用以继续导入")

        /**
         * Delay doubles from 5 s per attempt, with the shift clamped to 0..10 and the result
         * capped at 5 minutes: tried 1 gives 5_000, tried 4 gives 40_000, tried 7 would be 320_000
         * and is capped to 300_000; tried 0 or below gives 5_000.
         */
        internal fun backoffMs(tried: Int): Long =
            (5_000L shl (tried - 1).coerceAtLeast(0).coerceAtMost(10)).coerceAtMost(300_000L)
    }
}
