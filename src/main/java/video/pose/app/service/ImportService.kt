package video.pose.app.service

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import video.pose.app.PoseApp
import video.pose.app.album.imports.ImportStage
import video.pose.app.album.imports.ImportStatus

/**
 * Keeps imports progressing as a foreground service when the app is not in
 * the foreground.
 *
 * It runs only while a conversion is owed; once none is, remaining work is
 * handed to the worker and the service stops. Timeout is targeted: the
 * service checkpoints the current progress, posts tap-to-continue, and stops.
 */
open class ImportService : Service() {

    private val scope = CoroutineScope(Dispatchers.Main.immediate + Job())
    private var observing = false
    private var started = false
    private var lastStartId = 0

    /**
     * Platform foreground types actually granted for the current promotion:
     * the granted set, not the one first requested, since `mediaProcessing`
     * may be refused while `dataSync` is accepted.
     */
    @Volatile internal var promotedTypes: Int = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ImportNotifications.ensureChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        val host = host()
        // Promotion happens before anything else, even with no host, because a service started
        // through startForegroundService must call startForeground promptly or the platform faults
        // the app.
        val promoted = promoteWithFallback(
            ImportNotifications.ongoing(this, host?.jobs?.value?.firstOrNull())
        )
        if (host != null && promoted) {
            log("promoted: types=$promotedTypes loop=${if (started) "running" else "starting"}")
            // The import loop starts once per service instance; later start commands only refresh
            // the promotion.
            if (!started) {
                started = true
                host.start(scope, Dispatchers.IO)
            }
            if (!observing) {
                observing = true
                // One observer for the whole lifecycle, not one per command;
                // it refreshes the promotion while a conversion is owed and
                // stops the service once none is.
                scope.launch {
                    host.jobs.collect { jobs ->
                        if (needsService(jobs) || host.serviceWorkRemaining()) {
                            runCatching {
                                // The refresh reuses promotedTypes, the granted set, so a type
                                // refused at first promotion is not requested again.
                                promote(ImportNotifications.ongoing(this@ImportService, jobs.firstOrNull()), promotedTypes)
                            }
                        } else {
                            log("stop: no conversion owed, jobs=${jobs.size} workerWork=${workerWork(jobs)}")
                            // The handoff runs only when worker-stage work exists, and a failed
                            // handoff still ends in the stop below.
                            if (workerWork(jobs)) runCatching { host.handOffToWorker() }
                            ServiceCompat.stopForeground(this@ImportService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                            stopSelf(lastStartId)
                        }
                    }
                }
            }
            // Not sticky: after process death the service is not restarted, and any handed-off
            // work stays with the worker.
            return Service.START_NOT_STICKY
        }
        log("stop: host=${host != null} promoted=$promoted")
        // Without a promotion, hand the work to the worker before stopping.
        if (!promoted) scope.launch { runCatching { host?.handOffToWorker() } }
        stopSelf(startId)
        return Service.START_NOT_STICKY
    }

    /**
     * Attempt the foreground promotion the platform allows, not the one we
     * wish for. When `mediaProcessing` is refused (an
     * InvalidForegroundServiceTypeException or a SecurityException), retry
     * with `dataSync`.
     *
     * @return whether the process is promoted at all.
     */
    private fun promoteWithFallback(notification: Notification): Boolean {
        val preferred = typesFor(Build.VERSION.SDK_INT)
        val first = runCatching { promote(notification, preferred) }
            .onSuccess { promotedTypes = preferred; return true }
            .onFailure { log("promote refused: ${it.javaClass.simpleName}: ${it.message}") }
        // The refusal is matched by class name, so the exception class is never referenced on APIs
        // that lack it.
        val failure = first.exceptionOrNull()
        // Only a refused type is worth retrying with dataSync; any other
        // failure would repeat with the same arguments.
        val refused =
            failure?.javaClass?.name == "android.app.InvalidForegroundServiceTypeException" ||
                failure is SecurityException
        // When dataSync was already the first request, retrying it would repeat the same call.
        if (preferred == ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC || !refused)
            return false
        return runCatching { promote(notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) }
            .onFailure { f -> log("promote refused: ${f.javaClass.simpleName}: ${f.message}") }
            .onSuccess {
                promotedTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                log("promote fallback: dataSync")
            }.isSuccess
    }

    /** The host, through the application graph. */
    protected open fun host(): ImportServiceHost? = (application as? PoseApp)?.graph?.importServiceHost()

    /** Promote the process with the notification and foreground types chosen. */
    protected open fun promote(notification: Notification, types: Int) {
        promotePlatform(notification, types)
    }

    protected open fun promotePlatform(notification: Notification, types: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Both branches use notification id 1006, so each re-promotion updates the same row.
            startForeground(1006, notification, types)
        } else {
            ServiceCompat.startForeground(this, 1006, notification, types)
        }
    }

    /**
     * Both timeout overloads route to one handler, so the checkpoint runs whichever one the
     * platform calls.
     */
    override fun onTimeout(startId: Int) {
        timedOut(startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        timedOut(startId)
    }

    private fun timedOut(startId: Int) {
        log("timeout: checkpointing and posting the tap")
        // Checkpoint every import, post a tap-to-continue, then stop.
        scope.launch {
            try {
                host()?.pauseAll()
            } catch (e: Exception) {
                // A failed checkpoint still ends with the tap and the stop.
            }
            notifyTapToContinue()
            ServiceCompat.stopForeground(this@ImportService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
    }

    /** Post the single tap-to-continue row that names the one available action. */
    protected open fun notifyTapToContinue() {
        ImportNotifications.tapToContinue(this)
    }

    override fun onDestroy() {
        // Cancelling the scope also ends the observer and the loop started in it.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "video.pose.app.imports.START"
        /**
         * The foreground types a promotion may request: `mediaProcessing` on
         * API 35 and above, `dataSync` below.
         */
        fun typesFor(sdk: Int): Int =
            if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC

        /** Start (or keep) the conversion service for a user-owned session. */
        fun start(context: Context) {
            val intent = Intent(context, ImportService::class.java).setAction(ACTION_START)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * A conversion is owed while a live job has not reached REGISTERING; paused-for-power,
         * failed, cancelled, deleting and published jobs never hold the service.
         */
        fun needsService(jobs: List<ImportStatus>): Boolean = jobs.any {
            !it.published && !it.cancelled && !it.deleting && it.failure == null &&
                !it.waitingForPower && it.stage < ImportStage.REGISTERING
        }

        /**
         * From REGISTERING up to DONE a job belongs to the worker; deleting counts regardless of
         * stage or cancellation.
         */
        fun workerWork(jobs: List<ImportStatus>): Boolean = jobs.any {
            it.deleting || (it.stage >= ImportStage.REGISTERING &&
                it.stage < ImportStage.DONE && !it.cancelled && it.failure == null)
        }
    }

    internal fun log(message: String) {
        Log.i("PoseImport", message)
    }
}
