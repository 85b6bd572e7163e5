package video.pose.app.media.originals

import android.content.Context
import androidx.concurrent.futures.await
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import video.pose.app.PoseApp
import video.pose.app.chat.ChatPullWorker

/**
 * Periodic backstop for originals work. It enqueues the originals recovery pass,
 * resumes the app graph headlessly and, when a mount is available, re-arms the
 * chat pull. Missing graph fails the run; any other error asks for a retry.
 */
class PeriodicRecoveryWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        return try {
            // Queued before the graph check, so the recovery pass is still enqueued on a run that
            // then fails for a missing graph.
            enqueueOriginals(applicationContext)
            // A missing graph returns failure rather than retry, so WorkManager does not back off
            // and rerun this attempt.
            val graph = (applicationContext as? PoseApp)?.graph ?: return Result.failure()
            val mount = graph.resumeHeadless()
            if (mount != null) {
                enqueueChatPull(mount) {
                    ChatPullWorker.enqueuePull(applicationContext)
                }
            }
            Result.success()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            Result.retry()
        }
    }

    companion object {
        /** Unique work name for the periodic originals pass. */
        const val ORIGINALS_PASS_WORK: String = "pose.production.v3.originals.pass"

        /** Enqueues the originals recovery pass, keeping a pending one, and awaits the operation. */
        internal suspend fun enqueueOriginals(context: Context) {
            // KEEP leaves an existing unfinished pass in place. Awaiting the result means an
            // enqueue error throws into doWork and becomes a retry.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    ORIGINALS_PASS_WORK,
                    ExistingWorkPolicy.KEEP,
                    OriginalsMount.recoveryRequest()
                )
                .result
                .await()
        }

        /** Runs [enqueue] only when the mount holds a credential and its chat sync row has a group. */
        internal suspend fun enqueueChatPull(mount: OriginalsMount, enqueue: suspend () -> Unit) {
            // No records value or no credential returns without calling enqueue.
            mount.namespace.records.value?.credential ?: return
            // A missing sync row or null groupId also skips enqueue.
            mount.db.chatDao().sync(mount.deviceId)?.groupId?.let { enqueue() }
        }
    }
}
