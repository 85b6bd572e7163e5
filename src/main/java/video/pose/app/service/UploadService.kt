/*
 * Keeps a data-sync foreground service alive only while the host's upload snapshot has runnable,
 * unpaused work. Each onStartCommand promotes the service first, then either stops or, once per
 * instance, starts collecting the host's StateFlow. Every later snapshot either refreshes the
 * notification or stops the service with the newest start id. Timeouts also stop it, and onDestroy
 * cancels the collector.
 */
package video.pose.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import video.pose.app.MainActivity
import video.pose.app.PoseApp
import video.pose.app.media.originals.UploadSnapshot
import video.pose.app.ui.t

/**
 * Foreground service that keeps uploads going while the host reports
 * runnable, unpaused work, and stops itself once there is none.
 */
open class UploadService : Service() {

    /**
     * Main-thread scope for the uploads collector; cancelling it in onDestroy ends the collection.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + Job())
    /** Set once the uploads flow is being observed by this instance. */
    private var observing = false
    /** Most recent start id handed to onStartCommand. */
    private var lastStartId = 0

    /**
     * Null when the application is not PoseApp or its graph is null; open so a subclass can supply
     * another host.
     */
    protected open fun host(): UploadServiceHost? =
        (application as? PoseApp)?.graph?.uploadServiceHost()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val host = host()
        // Promote right away; a refused promotion stops the service.
        val promoted = runCatching { promote(notification(this, host?.uploads?.value)) }
            .onFailure { log("promote refused: ${it.javaClass.simpleName}") }
            .isSuccess
        // Stops when there is no host, promotion failed, or the current snapshot lacks runnable
        // unpaused work; for example, 3 runnable but paused still stops.
        if (host == null || !promoted || !needs(host.uploads.value)) {
            log("stop: host=${host != null} promoted=$promoted")
            stop(startId)
            return START_NOT_STICKY
        }
        // The collector launches only once, so it reads this field to stop with the newest start
        // id; stopSelf with an older id does nothing once a later start has arrived.
        lastStartId = startId
        // Prevents a second collector when the service is started again while already running.
        if (!observing) {
            observing = true
            // Stop once nothing is runnable; otherwise refresh the notification.
            scope.launch {
                host.uploads.collect { snapshot ->
                    if (!needs(snapshot)) {
                        log("stop: nothing runnable")
                        // Returning only skips the refresh; collection continues until the scope
                        // is cancelled.
                        stop(lastStartId); return@collect
                    }
                    // Failed re-promotions are ignored here, unlike in onStartCommand, so the
                    // service keeps running.
                    runCatching { promote(notification(this@UploadService, snapshot)) }
                }
            }
        }
        return START_NOT_STICKY
    }

    /** The platform ended the foreground service's allowed time. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        log("timeout")
        stop(startId)
    }

    override fun onTimeout(startId: Int) {
        log("timeout")
        stop(startId)
    }

    @Suppress("DEPRECATION")
    private fun stop(startId: Int) {
        // Removes the notification before stopping so it does not linger.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun log(message: String) {
        // Wrapped so a failing log call cannot throw out of the service.
        runCatching { android.util.Log.i("PoseUpload", "uploadService $message") }
    }

    @Suppress("DEPRECATION")
    protected open fun promote(notification: Notification) =
        ServiceCompat.startForeground(
            this, ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )

    companion object {
        const val CHANNEL = "pose-upload"
        const val ID = 1008

        /** True while there are runnable uploads and they are not paused. */
        fun needs(snapshot: UploadSnapshot?): Boolean =
            snapshot != null && snapshot.runnable > 0 && !snapshot.paused

        fun start(context: Context) {
            // A refused start is only logged, so callers never see the exception.
            runCatching {
                ContextCompat.startForegroundService(context, Intent(context, UploadService::class.java))
            }.onFailure {
                runCatching { android.util.Log.i("PoseUpload", "uploadService start refused: ${it.javaClass.simpleName}") }
            }
        }

        fun notification(context: Context, snapshot: UploadSnapshot?): Notification {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Runs on every build so the channel exists before the notification refers to it.
            manager?.createNotificationChannel(
                NotificationChannel(
                    CHANNEL, t("Uploading videos", "上传视频"),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description =
                        t("Shown while videos upload after you leave the app", "离开应用后视频继续上传时显示")
                    setShowBadge(false)
                },
            )
            val intent = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            return NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(t("Uploading videos", "正在上传视频"))
                .setContentText(
                    snapshot?.let {
                        // With 2 runnable uploads the English text reads "2 left"; a null snapshot
                        // leaves the text unset.
                        t(
                            "{runnable} left", "剩余 {runnable}",
                            "runnable" to it.runnable,
                        )
                    },
                )
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(intent)
                .build()
        }
    }
}
