package video.pose.app.album.imports

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t

class ImportEngine(
    private val context: Context,
    private val store: FileStore,
    private val db: LibraryDatabase,
    private val library: VideoLibrary,
    private val tagStore: TagStore,
    private val preferences: AppPreferences,
    private val scope: CoroutineScope,
    private val remoteSafProvider: () -> RemoteSafStore,
    private val remoteImportRecords: RemoteImportRecordStore = RemoteImportRecordStore(context),
    private val media: MediaSystem,
    internal val owner: String,
    private val importDao: ImportDao = db.importDao(),
) : ImportPipeline, ImportServiceHost {
    private val jobs: StateFlow<List<ImportStatus>> = importDao.observeAll()
    override val finished: SharedFlow<ImportFinish> = importDao.observeFinished()
    private var observerStarted = false

    companion object {
        val RESTART_WORDS: String
            get() = t("Restart the app to continue importing", "需要重启应用以继续导入")

        /**
         * Exponential backoff starting at 5 s and capped at 5 min, lengthening with [tried].
         * The shift amount is clamped so a large [tried] saturates at the cap instead of
         * overflowing the shift.
         */
        internal fun backoffMs(tried: Int): Long = minOf(5_000L shl minOf((tried - 1).coerceAtLeast(0), 10), 300_000L)

    }

    /**
     * No-UI import step: reconciles deletions, then runs every active job that has reached the
     * registering stage one stage at a time under its lane lock, repeating while a pass makes
     * progress. Returns the earliest wait in milliseconds that is still needed, or `null` when
     * nothing is waiting or backing off.
     */
    internal suspend fun headlessStep(): Long? {
        var soonest: Long? = null
        fun earliest(ms: Long) {
            soonest = minOf(soonest ?: Long.MAX_VALUE, ms)
        }
        // Deletions that could not be reconciled yet are retried after a second.
        if (!reconcileDeletions()) earliest(1_000L)
        repeat(64) { // safety bound against a pathological progress loop
            // Unfinished jobs are fetched again on every pass, so a stage advanced in one pass is
            // seen in the next.
            val hotPass = dao.unfinished(owner)
            val activeStages =
                hotPass
                    .filter { it.status == ImportJobStatus.ACTIVE.key }
                    .filter { ImportStage.ofKey(it.stage)?.let { stage -> stage >= ImportStage.REGISTERING } == true }
            var progressed = false
            for (job in activeStages) {
                // Each job's stage runs under its lane lock, and the unlock sits in finally so an
                // exception from runOneStage leaves the lane free; that exception still leaves
                // this method.
                val mutex = lane(job.id)
                mutex.lock()
                val result =
                    try {
                        runOneStage(job.id)
                    } finally {
                        mutex.unlock()
                    }
                when (result) {
                    // A failed stage also counts as progress, which triggers another pass.
                    StepResult.Advanced, StepResult.Failed -> progressed = true
                    StepResult.Waiting -> earliest(1_000L)
                    is StepResult.Later -> earliest(result.waitMs)
                    StepResult.NoWork -> {}
                }
            }
            if (!progressed) return soonest // nothing advanced in this pass
        }
        // Reached only when all 64 passes progressed; the result may still be null.
        return soonest
    }

}
