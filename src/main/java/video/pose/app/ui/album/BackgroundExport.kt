/*
 * Runs one export job from preparation to a final state, publishing progress and the outcome, and
 * cleans up after an abandoned export. runExport points ExportProgress.sink at the published state
 * for the whole run, then accepts the prepared result only when it is a Ready offer with items
 * that passes current() and handoff(). Each outcome is published and also returned, except
 * cancellation, which publishes null and rethrows. The finally block always detaches the sink and
 * closes any accepted offer.
 */
package video.pose.app.ui.album

import android.app.NotificationManager
import android.content.Context
import java.util.concurrent.CancellationException
import video.pose.app.album.AlbumShareOffer
import video.pose.app.album.AlbumShareResult
import video.pose.app.album.ExportProgress
import video.pose.app.album.OwnLocalShareFiles
import video.pose.app.ui.t

internal suspend fun runExport(
    job: ExportJob,
    publish: (ExportState?) -> Unit = BackgroundExports::update,
): ExportState {
    var last = ExportState(job.title, ExportPhase.RUNNING)
    // Percent is clamped before publishing, so a report of 130 shows as 100 and -5 as 0.
    ExportProgress.sink = { percent ->
        last = last.copy(percent = percent.coerceIn(0, 100))
        publish(last)
    }
    // Declared outside the try so the finally block can close it; it stays null when prepare
    // fails, so nothing is closed then.
    var offer: AlbumShareOffer? = null
    return try {
        val prepared = try {
            job.prepare()
        } catch (e: CancellationException) {
            publish(null); throw e
        } catch (e: Exception) {
            // This early return still runs the outer finally, which detaches the progress sink.
            return ExportState(
                job.title,
                ExportPhase.FAILED,
                failure = exportFailure(
                    e,
                    t("Could not export.", "无法导出。"),
                ),
            )
                .also(publish)
        }
        try {
            val accepted = (prepared as? AlbumShareResult.Ready)?.offer
            offer = accepted
            val readable = accepted?.takeIf { it.items.isNotEmpty() }
            // Any of a non-Ready result, an empty item list, or current() or handoff() returning
            // false falls through to FAILED.
            val finished = if (readable != null && readable.current() && readable.handoff()) {
                ExportState(
                    job.title,
                    ExportPhase.DONE,
                    percent = 100,
                    files = readable.items.toList(),
                )
            } else {
                ExportState(
                    job.title,
                    ExportPhase.FAILED,
                    failure = albumReadNotice(
                        prepared,
                        t("Could not export.", "无法导出。"),
                    ),
                )
            }
            publish(finished)
            finished
        } catch (e: CancellationException) {
            // A canceled job is not evidence of a completed publication; it
            // clears the published state instead of reporting a failure.
            publish(null); throw e
        } catch (e: Exception) {
            ExportState(
                job.title,
                ExportPhase.FAILED,
                failure = exportFailure(
                    e,
                    t("Could not export.", "无法导出。"),
                ),
            ).also(publish)
        }
    } finally {
        // The sink is detached first so late progress reports cannot overwrite the final published
        // state.
        ExportProgress.sink = null; offer?.close()
    }
}

/**
 * Sweeps leftover temporary share files, clears the published export state
 * and cancels the notification.
 */
internal suspend fun abandonedExportCleanup(
    context: Context,
    notifications: NotificationManager? =
        context.getSystemService(NotificationManager::class.java),
) {
    OwnLocalShareFiles.sweepTemporaries(context)
    BackgroundExports.update(null)
    notifications?.cancel(7422)
}
