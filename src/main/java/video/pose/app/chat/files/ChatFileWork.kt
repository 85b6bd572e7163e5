/*
 * Schedules chat file transfers as unique WorkManager jobs, one per direction and file, and gives
 * the worker its helpers. enqueue builds constraints and input data from the stored unmetered-only
 * preference and from whether the user started the transfer. cancel uses the same unique name, so
 * it reaches the job that enqueue created. The worker reads its inputs back with inputs and shows
 * progress through foreground.
 */
package video.pose.app.chat.files

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import video.pose.app.R
import video.pose.app.ui.t
import java.util.concurrent.TimeUnit

object ChatFileWork {
    const val MAX_STALLED_ATTEMPTS = 5
    private const val PREFS = "chat-files"
    private const val PREF_UNMETERED = "unmeteredOnly"
    private const val CHANNEL = "chat_files"
    private const val KEY_DIRECTION = "direction"
    private const val KEY_FILE = "file"
    private const val KEY_OWNER = "owner"
    private const val BIG_BYTES = 25L * 1024L * 1024L

    /**
     * Volatile, so a supplier set on one thread is seen by the others; it starts null.
     */
    @Volatile
    var env: (suspend () -> ChatFileEnv)? = null

    fun unmeteredOnly(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREF_UNMETERED, false)

    fun setUnmeteredOnly(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PREF_UNMETERED, value).apply()
    }

    /**
     * For direction down and file abc this gives pose-chat-file-down-abc, and enqueue and cancel
     * both depend on the two matching.
     */
    fun workName(direction: String, fileId: String): String = "pose-chat-file-$direction-$fileId"

    fun enqueue(context: Context, owner: String, direction: String, fileId: String, userStarted: Boolean) {
        // The network type follows the stored preference, only downloads need storage not low, and
        // only transfers the user did not start wait for battery not low.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (unmeteredOnly(context)) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresStorageNotLow(direction == "down")
            .apply { if (!userStarted) setRequiresBatteryNotLow(true) }
            .build()
        val request = OneTimeWorkRequest.Builder(ChatFileWorker::class.java)
            .setInputData(Data.Builder().putString(KEY_FILE, fileId).putString(KEY_DIRECTION, direction).putString(KEY_OWNER, owner).build())
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .apply {
                // The job is expedited only when the user started it and any network is allowed;
                // if the expedited quota is used up, it runs as ordinary work instead.
                if (userStarted && !unmeteredOnly(context)) {
                    setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }
            }
            .build()
        // REPLACE restarts a user-started transfer even if one is already queued or running, while
        // KEEP leaves any existing job of the same name alone.
        WorkManager.getInstance(context).enqueueUniqueWork(
            workName(direction, fileId),
            if (userStarted) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request,
        )
    }

    fun cancel(context: Context, direction: String, fileId: String) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(direction, fileId))
    }

    /**
     * The order is owner, file, direction, and any key the request lacks comes back null.
     */
    internal fun inputs(data: Data): Triple<String?, String?, String?> =
        Triple(data.getString(KEY_OWNER), data.getString(KEY_FILE), data.getString(KEY_DIRECTION))

    internal fun foreground(context: Context, id: Int, name: String, done: Int, total: Int): ForegroundInfo {
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel is created only when it is missing, and not at all if no manager is
        // available.
        if (manager?.getNotificationChannel(CHANNEL) == null) manager?.createNotificationChannel(
            NotificationChannel(CHANNEL, t("File transfers", "文件传输"), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(name)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(total.coerceAtLeast(1), done, false)
            .build()
        return if (Build.VERSION.SDK_INT >= 29) {
            ForegroundInfo(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else ForegroundInfo(id, notification)
    }

    /**
     * BIG_BYTES is 26,214,400, so a file of exactly that many bytes is not big.
     */
    internal fun isBig(bytes: Long): Boolean = bytes > BIG_BYTES
}
