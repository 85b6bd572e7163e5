package video.pose.app.album

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.concurrent.futures.await
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.PoseApp
import video.pose.app.ui.t

/**
 * Headless, resumable album copy drain. Each invocation resumes the
 * app graph, runs one bounded slice of [SLICE_MS] on the album engine
 * and turns the outcome into success or retry ([resultOf]).
 */
class AlbumCopyWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    /**
     * WorkManager asks for this when expedited work must run as a foreground service, as on older
     * API levels.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = foreground(applicationContext)

    override suspend fun doWork(): Result {
        // Without the app graph there is nothing to resume, so the run ends as failure rather than
        // retrying against the same state.
        val graph = (applicationContext as? PoseApp)?.graph ?: return Result.failure()
        val mount = try {
            graph.resumeHeadless()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return Result.failure()
        } ?: return Result.success()

        return resultOf(slice { graph.albumEngineHeadless() })
    }

    companion object {
        /** One invocation's work budget. */
        const val SLICE_MS: Long = 5 * 60_000L

        const val WORK_NAME = "pose.album.copies"

        /** Tag on every drain request. */
        const val DRAIN_TAG = "pose.album.drain"

        private const val CHANNEL = "album_copies"
        /**
         * A fixed ID makes every run update the same notification.
         */
        private const val NOTIFICATION_ID = 41408

        /** Time allowed for the enqueue after a live handoff ([backgroundHandoff]). */
        const val ENQUEUE_BUDGET_MS: Long = 10_000L

        /**
         * Linear backoff grows by 10 s per attempt: 10 s, 20 s, 30 s.
         */
        fun drainRequest(expedited: Boolean = false): OneTimeWorkRequest {
            val builder = OneTimeWorkRequestBuilder<AlbumCopyWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10_000L, TimeUnit.MILLISECONDS)
                .addTag(DRAIN_TAG)
            // Out of expedited quota, the request runs as a regular one
            // instead of being dropped.
            if (expedited) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            return builder.build()
        }

        internal fun foreground(context: Context): ForegroundInfo {
            val notifications = context.getSystemService(NotificationManager::class.java)
            // The channel is created only once; a missing NotificationManager skips creation.
            if (notifications?.getNotificationChannel(CHANNEL) == null) {
                notifications?.createNotificationChannel(
                    NotificationChannel(CHANNEL, t("Downloading", "下载中"), NotificationManager.IMPORTANCE_MIN),
                )
            }
            val text = t("Downloading", "下载中")
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(video.pose.app.R.drawable.ic_notification)
                .setContentTitle(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .build()
            // From Q on the foreground service type must be declared; data sync matches the copy.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundInfo(
                    NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                )
            } else {
                ForegroundInfo(NOTIFICATION_ID, notification)
            }
        }

        /**
         * Runs one drain slice of at most [maxMs] on the engine, if any.
         * No engine counts as drained; a thrown exception counts as not
         * drained.
         */
        suspend fun slice(
            maxMs: Long = SLICE_MS,
            engine: suspend () -> AlbumCopyEngine?,
        ): Boolean = try {
            // A null engine counts as drained, so no retry is scheduled for it.
            engine()?.drain(maxMs) ?: true
        } catch (cancelled: CancellationException) {
            // Cancellation propagates instead of becoming a verdict.
            throw cancelled
        } catch (_: Exception) {
            false
        }

        /** Drained means success; anything else is a retry so the next slice resumes. */
        fun resultOf(drained: Boolean): Result =
            if (drained) {
                Result.success()
            } else {
                Result.retry()
            }

        /**
         * Enqueues a drain as unique work. An expedited request replaces
         * the unique work unless a run of it is live ([replacesFor]);
         * a regular request appends or replaces.
         */
        suspend fun enqueueDrain(
            context: Context,
            name: String = WORK_NAME,
            expedite: Boolean = false,
        ) {
            val workManager = WorkManager.getInstance(context)
            if (expedite) {
                // The blocking read of the current states stays off the caller's thread.
                val states = withContext(Dispatchers.IO) {
                    // get() blocks until WorkManager answers, hence the IO dispatcher.
                    workManager.getWorkInfosForUniqueWork(name).get().map { it.state }
                }
                // A live run keeps going and will drain the queue itself, so the expedited request
                // is dropped without any enqueue.
                if (!replacesFor(states)) return
            }
            workManager
                .enqueueUniqueWork(
                    name,
                    if (expedite) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.APPEND_OR_REPLACE,
                    drainRequest(expedite),
                )
                .result.await()
        }

        /** Only a RUNNING state means a live drain that must not be replaced. */
        internal fun replacesFor(states: List<WorkInfo.State>): Boolean =
            states.isEmpty() || states.none { it == WorkInfo.State.RUNNING }

        /**
         * Returns false when [live] reports false; otherwise runs [enqueue]
         * within [ENQUEUE_BUDGET_MS] and returns true, also on timeout.
         */
        suspend fun backgroundHandoff(
            live: suspend () -> Boolean,
            enqueue: suspend () -> Unit,
        ): Boolean {
            if (!live()) return false
            // A timeout only abandons the wait; the result is ignored and the handoff still
            // reports true.
            withTimeoutOrNull(ENQUEUE_BUDGET_MS) { enqueue() }
            return true
        }
    }
}
