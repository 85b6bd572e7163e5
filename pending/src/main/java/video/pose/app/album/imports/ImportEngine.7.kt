package video.pose.app.album.imports

import kotlinx.coroutines.sync.withLock
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t

// This file is an excerpt: it shows part of the class ImportEngine, the part that holds
// the companion object, the status, cancel and resume operations, and the fields they use.
// Members used here that are declared elsewhere in the class:
//   val dao: ImportDao
//   private fun lane(id: String): Mutex
//   fun kick()
//   private suspend fun withdrawStop(id: String)
//   fun log(message: String)
//   suspend fun receiptCount(streamId: String): Int
//   fun statusOf(row: ImportJobRow, receipts: Int): ImportStatus
class ImportEngine(
    private val owner: String,
    private val wallMs: () -> Long,
    private val requestService: suspend () -> Unit,
    private val changed: () -> Unit,
) : ImportPipeline, ImportServiceHost {

    private val stopRequested = mutableSetOf<String>()

    override suspend fun status(importId: String): ImportStatus? {
        val row = dao.job(owner, importId) ?: return null
        return statusOf(row, receiptCount(row.id))
    }

    override suspend fun cancel(importId: String): Boolean {
        log("$importId cancel requested")
        // Marked before waiting on the lane lock, so work already running can see the stop. It is
        // withdrawn below if the pause does not happen.
        stopRequested += importId
        val label = lane(importId).withLock {
            val row = dao.job(owner, importId) ?: return@withLock false
            val stage = ImportStage.ofKey(row.stage) ?: return@withLock false
            // Once enrolling has started, or a delete is pending, the job can no longer be paused.
            if (stage >= ImportStage.ENROLLING || row.status == ImportJobStatus.DELETE_PENDING.key) {
                return@withLock false
            }
            (dao.advance(owner, importId, row.attempt, row.stage, row.stage, ImportJobStatus.PAUSED.key, row.percent, wallMs()) == 1)
                .also { moved -> if (moved) changed() }
        }
        // A failed cancel must not leave a stale stop mark behind.
        if (!label) withdrawStop(importId)
        return label
    }

    override suspend fun resume(importId: String) {
        log("$importId resume")
        lane(importId).withLock {
            val row = dao.job(owner, importId) ?: return@withLock
            if (row.status != ImportJobStatus.PAUSED.key) return@withLock
            // The stop mark is cleared only when the row really was paused.
            stopRequested -= importId
            dao.put(row.copy(status = ImportJobStatus.ACTIVE.key, attempt = row.attempt + 1, error = null, updatedMs = wallMs()))
            changed()
        }
        // This runs even when no row was resumed.
        requestService()
        kick()
    }

    companion object {
        /**
         * Starts at 5 s and doubles per try, capped at 5 min. Tries 0 and 1 give 5 s, try 3 gives
         * 20 s, and try 7 gives 300 s instead of 320 s.
         */
        internal fun backoffMs(tried: Int): Long =
            (5_000L shl (tried - 1).coerceAtLeast(0).coerceAtMost(10)).coerceAtMost(5 * 60_000L)

        val RESTART_WORDS: String
            get() = t("Restart the app to continue importing", "\u9700\u8981\u91cd\u542f\u5e94\u7528\u4ee5\u7ee7\u7eed\u5bfc\u5165")
    }
}
