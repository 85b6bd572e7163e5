package video.pose.app.ui.album

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import video.pose.app.album.OwnLocalShareFiles
import video.pose.app.ui.t

/**
 * Runs a queued export as a foreground worker, mirroring its progress into a notification and
 * posting a done or failed notice when it ends.
 */
class ExportWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    /**
     * Starts at 0 percent under a generic title, since the job title is only known once doWork has
     * taken the job.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        ExportNotifications.progress(applicationContext, id, t("Exporting", "导出中"), 0)

    override suspend fun doWork(): Result {
        val job = BackgroundExports.take(inputData) ?: run {
            // No job payload for this request: clean up what an abandoned export left behind.
            abandonedExportCleanup(applicationContext)
            return Result.failure()
        }
        // Clear leftover temporary share files before starting.
        OwnLocalShareFiles.sweepTemporaries(applicationContext)

        // While the export runs, each distinct percent from BackgroundExports.state updates the
        // foreground notification.
        val workId = id
        val appContext = applicationContext
        return coroutineScope {
            val reporter = launch {
                // A null state counts as 0 percent.
                BackgroundExports.state
                    .map { it?.percent ?: 0 }
                    .distinctUntilChanged()
                    .collect { percent ->
                        // A failure to update the notification must not stop the export.
                        runCatching {
                            setForeground(ExportNotifications.progress(appContext, workId, job.title, percent))
                        }
                    }
            }
            // The progress reporter is stopped once the export returns or throws.
            val finished = try {
                runExport(job)
            } finally {
                reporter.cancel()
            }
            // Any phase other than DONE, not just an explicit failure, gets the failed notice.
            if (finished.phase == ExportPhase.DONE) {
                ExportNotifications.done(appContext, finished)
            } else {
                ExportNotifications.failed(appContext, finished)
            }
            // Both outcomes return success: a failed export is reported only through the failed
            // notice, not through the work result.
            Result.success()
        }
    }
}
