package video.pose.app.chat

import android.content.Context
import android.util.Log
import androidx.concurrent.futures.await
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import video.pose.app.media.originals.OriginalsMount

/**
 * The background pull: each run reconciles through the [reconciler] the running
 * app assigned, under a connected network with battery not low.
 */
class ChatPullWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    /**
     * The field is read when the run starts, so a run in a process where nothing has been assigned
     * yet takes the null path.
     */
    override suspend fun doWork(): Result = runOnce(reconciler)

    companion object {
        const val WORK_NAME = "pose-chat-pull"

        /** The unique name of the one-off pull; [enqueuePull] uses KEEP, so only
         * one such pull is queued at a time. */
        internal const val PULL_WORK_NAME = "$WORK_NAME.shared-tick"

        /** The period of the periodic work, in minutes. */
        const val PERIOD_MINUTES = 15L

        const val LOG_TAG = "pose-chat"

        /**
         * The reconciliation each run performs; null until the app assigns one.
         */
        @Volatile
        var reconciler: (suspend () -> Boolean)? = null

        /**
         * The one pass. With no reconciler there is nothing to reconcile and the
         * pass succeeds; a false result or a failure is a retry.
         */
        internal suspend fun runOnce(reconcile: (suspend () -> Boolean)?): ListenableWorker.Result {
            if (reconcile == null) {
                Log.w(LOG_TAG, "no reconciler assigned at process start; nothing to reconcile")
                // Success rather than retry, so this run is not repeated with backoff while no
                // reconciler exists.
                return ListenableWorker.Result.success()
            }
            return try {
                if (reconcile()) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
            } catch (cancelled: CancellationException) {
                // Must come before the generic catch, so a stopped run rethrows instead of being
                // turned into a retry.
                throw cancelled
            } catch (failure: Exception) {
                // Logged as the type name only, so no message content can leak.
                Log.w(LOG_TAG, "reconciliation failed: ${failure.javaClass.simpleName}")
                // This pass never reports failure; every error becomes a retry.
                ListenableWorker.Result.retry()
            }
        }

        /** Enqueue the shared periodic work through [OriginalsMount]. */
        suspend fun schedule(context: Context) {
            OriginalsMount.enqueuePeriodic(context, "pose.production.v3.originals")
        }

        /** Enqueue a one-off pull under [PULL_WORK_NAME] and wait for the enqueue. */
        internal suspend fun enqueuePull(context: Context) = (WorkManager.getInstance(context).enqueueUniqueWork(PULL_WORK_NAME, ExistingWorkPolicy.KEEP, request()).result.await()).let { }

        /** Cancel both the periodic work and the one-off pull. */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            // The two unique names are separate chains; cancelling one leaves work queued under
            // the other.
            WorkManager.getInstance(context).cancelUniqueWork(PULL_WORK_NAME)
        }

        // No backoff is set, so retries use WorkManager's default policy; a run waits until both
        // constraints hold.
        fun request(): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<ChatPullWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true)
                        .build(),
                ).build()
    }
}
