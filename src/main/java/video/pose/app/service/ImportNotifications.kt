/*
 * Builds the notifications for a video import: one low-importance channel, a status line derived
 * from an ImportStatus, an ongoing progress notification and a one-shot prompt to resume. Both
 * builders call ensureChannel first, so the channel exists before NotificationCompat targets it.
 * Both open MainActivity through the same intent with request code 0. The ongoing notification is
 * only returned to the caller, while tapToContinue posts its own under TAP_ID.
 */
package video.pose.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import video.pose.app.MainActivity
import video.pose.app.album.imports.ImportStage
import video.pose.app.album.imports.ImportStatus
import video.pose.app.ui.album.importFailureWords
import video.pose.app.ui.t

/** Builds the ongoing import notification and the one-shot tap-to-continue notification. */
object ImportNotifications {
    const val CHANNEL = "pose-import"
    /**
     * ID and TAP_ID differ, so the tap prompt is posted alongside a notification under ID rather
     * than replacing it.
     */
    const val ID = 1006
    const val TAP_ID = 1007

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists is allowed, so every builder can call this before
        // building.
        val channel = NotificationChannel(
            CHANNEL,
            t("Video import", "导入视频"),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = t(
                "Shown while chosen videos convert and upload",
                "选择的视频在转码和上传期间显示",
            )
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    fun text(status: ImportStatus): String {
        val phase = when (status.stage) {
            ImportStage.PREPARING -> t("Preparing", "准备中")
            // A missing percent shows as 0%.
            ImportStage.TRANSCODING -> t(
                "Converting {a}%",
                "转码中 {a}%",
                "a" to (status.percent ?: 0),
            )
            ImportStage.PACKAGING -> t("Packaging", "打包中")
            // COPYING uses the same words as PACKAGING.
            ImportStage.COPYING -> t("Packaging", "打包中")
            ImportStage.REGISTERING ->
                t("Ready \u00B7 waiting for network", "已就绪 \u00B7 等待联网")
            // While enrolling, nothing has been uploaded yet, so the done count is fixed at 0.
            ImportStage.ENROLLING -> t(
                "Uploading 0/{totalAssets}",
                "上传中 0/{totalAssets}",
                "totalAssets" to status.totalAssets,
            )
            ImportStage.UPLOADING -> t(
                "Uploading {doneAssets}/{totalAssets}",
                "上传中 {doneAssets}/{totalAssets}",
                "doneAssets" to status.doneAssets,
                "totalAssets" to status.totalAssets,
            )
            ImportStage.PUBLISHING -> t("Publishing", "发布中")
            ImportStage.DONE -> t("Done", "已完成")
        }
        // When importFailureWords gives words for the failure, they replace the phase. For
        // example, title "Trip" at UPLOADING with 2 of 5 assets done and no failure words gives
        // "Trip · Uploading 2/5".
        return status.title + " \u00B7 " + (importFailureWords(status.failure) ?: phase)
    }

    /** The ongoing notification shown while an import runs. */
    fun ongoing(context: Context, status: ImportStatus?): Notification {
        ensureChannel(context)
        // Request code 0 with FLAG_UPDATE_CURRENT makes this and the tap prompt resolve to one
        // PendingIntent. FLAG_IMMUTABLE is required on Android 12 and later.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // setOnlyAlertOnce lets repeated status updates change the text without alerting again. A
        // null status reads as Preparing.
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(t("Importing videos", "正在导入视频"))
            .setContentText(status?.let(::text) ?: t("Preparing", "准备中"))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
    }

    /** Posts a one-shot notification asking the user to tap to continue a paused import. */
    fun tapToContinue(context: Context) {
        ensureChannel(context)
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Auto-cancel removes the prompt once it is tapped.
        manager.notify(
            TAP_ID,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(
                    t(
                        "Import paused \u00B7 Tap to continue",
                        "导入已暂停 \u00B7 点按继续",
                    ),
                )
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
    }
}
