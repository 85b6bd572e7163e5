/*
 * Builds the export worker's notifications on one low-importance channel, which is created on the
 * first build when it does not exist yet. progress returns a ForegroundInfo for WorkManager with
 * an id derived from the work's UUID. done and failed post a dismissable notice under the fixed
 * base id, so each new notice replaces the one before.
 */
package video.pose.app.ui.album

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import java.util.UUID
import video.pose.app.R
import video.pose.app.ui.t

/** The export worker's notifications: the ongoing progress, then a done or failed notice. */
internal object ExportNotifications {
    private const val CHANNEL = "exports"
    /**
     * This is the base id. Progress ids lie in ID..ID+255, and notices use ID exactly.
     */
    private const val ID = 0x45_58_50

    private fun builder(context: Context, title: String): NotificationCompat.Builder {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager?.getNotificationChannel(CHANNEL) == null) manager?.createNotificationChannel(
            NotificationChannel(CHANNEL, t("Exports", "导出"), NotificationManager.IMPORTANCE_LOW),
        )
        return NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
    }

    fun progress(context: Context, workId: UUID, title: String, percent: Int): ForegroundInfo {
        // The notification is ongoing and alerts only once, so repeated percent updates stay
        // silent. The percent is clamped, so 140 shows as 100 and -5 as 0.
        val notification = builder(context, title)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, percent.coerceIn(0, 100), false)
            .build()
        // Only the low 8 bits of the hash are added. A hash of 0x1234 gives ID+0x34, that is
        // ID+52, so two jobs can land on the same id.
        val id = ID + (workId.hashCode() and 0xff)
        // From API 29 the data-sync foreground service type is passed; older versions use the
        // constructor without a type.
        return if (Build.VERSION.SDK_INT >= 29) {
            ForegroundInfo(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else ForegroundInfo(id, notification)
    }

    fun done(context: Context, state: ExportState) =
        notice(context, state.title, t("Exported {n} files", "已导出 {n} 个文件", "n" to state.files.size))

    fun failed(context: Context, state: ExportState) =
        notice(context, state.title, state.failure ?: t("Could not export.", "无法导出。"))

    private fun notice(context: Context, title: String, text: String) {
        val notification = builder(context, title).setContentText(text).setAutoCancel(true).build()
        context.getSystemService(NotificationManager::class.java)?.notify(ID, notification)
    }
}
