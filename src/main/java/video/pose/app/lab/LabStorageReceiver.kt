/*
 * Logs a one-off snapshot of the app's storage state when a broadcast with the storage lab action
 * arrives. The receiver finds the app graph, then runs the snapshot on the app scope's IO
 * dispatcher. The snapshot logs the media and metadata volume readings, the video and audio
 * reserve decisions under a default policy, the capture controller's cached storage state and a
 * per-kind scan of app storage use. Each section is logged on its own, so a failure in the volume
 * part does not stop the controller and usage lines.
 */
package video.pose.app.lab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.PoseApp
import video.pose.app.media.AndroidMediaStorageProbe
import video.pose.app.media.AppStorageUse
import video.pose.core.media.StorageReserve
import video.pose.core.media.StorageReservePolicy

/**
 * Lab receiver that logs the storage picture: the media and metadata volumes, the recorder's storage
 * reserve decisions for video and audio, the capture controller's cached storage state, and the app's
 * storage use by kind, split into cache and not-cache totals.
 */
class LabStorageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are dropped without a log line.
        if (intent.action != ACTION) return
        val app = context.applicationContext
        // Any Throwable thrown while reaching the graph counts as having no graph, and the request
        // is refused.
        val graph: AppGraph? = try {
            (app as? PoseApp)?.graph
        } catch (_: Throwable) {
            null
        }
        if (graph == null) {
            log("request refused reason=no_app_graph")
            return
        }
        // onReceive returns at once, and the snapshot runs later on the app scope.
        graph.appScope.launch(Dispatchers.IO) {
            try {
                look(app, graph)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                log("failed error=${error.javaClass.simpleName}")
            }
        }
    }

    /** Logs one snapshot of the storage state; opening the database here is the only side effect. */
    private fun look(app: Context, graph: AppGraph) {
        val mount = graph.existingMount()
        // Without an existing mount there are no media root or database to inspect, so nothing
        // else is logged.
        if (mount == null) {
            log("mount=NONE (open the app once)")
            return
        }
        // The database directory is taken from the opened database's file path.
        val metadataDir = runCatching {
            val readable = mount.db.openHelper.readableDatabase
            File(checkNotNull(readable.path)).parentFile
        }.getOrNull()
        if (metadataDir != null) {
            runCatching {
                val volume = AndroidMediaStorageProbe.create(app, mount.mediaRoot, metadataDir).observe()
                listOf("media" to volume.media, "metadata" to volume.metadata).forEach { (name, snapshot) ->
                    log(
                        "volume $name available=${snapshot.availableBytes} free=${snapshot.freeBytes} total=${snapshot.totalBytes} block=${snapshot.allocationBlockBytes} id=${snapshot.volumeId ?: "-"} systemLow=${snapshot.systemLow}",
                    )
                }
                val recorder = graph.existingComposition()?.recorder
                if (recorder != null) {
                    // The flag is the audio-only argument to storageDemand, so "video" asks with
                    // false and "audio" with true, both against the same volume reading.
                    listOf("video" to false, "audio" to true).forEach { (kind, audioOnly) ->
                        val decision = StorageReserve.capture(
                            StorageReservePolicy(),
                            recorder.storageDemand(audioOnly),
                            volume,
                        )
                        log(
                            "reserve $kind verdict=${decision.verdict} detail=${decision.detail} requiredMedia=${decision.requiredMediaBytes ?: "-"} shared=${decision.sharedVolume ?: "-"}",
                        )
                    }
                } else {
                    log("reserve recorder=NONE")
                }
            }.onFailure { log("volume unreadable error=${it.javaClass.simpleName}") }
        }
        val controller = graph.existingCaptureController()
        val cached = controller?.storageCached
        if (cached != null) {
            // The cached pair holds the video state first and the audio state second.
            log("controller storageVideo=${cached.first} storageAudio=${cached.second}")
        } else {
            log("controller=NONE")
        }
        val usage = AppStorageUse.scan(app, mount.mediaRoot, metadataDir)
        usage.forEach { entry ->
            log(
                "use kind=${entry.kind} cache=${entry.kind.cache} bytes=${entry.bytes} files=${entry.files} path=${entry.label}",
            )
        }
        usage.groupBy { it.kind }.forEach { (kind, entries) ->
            log("total kind=$kind cache=${kind.cache} bytes=${entries.sumOf { it.bytes }}")
        }
        // Cache entries of 10 and 20 bytes plus one non-cache entry of 5 bytes log cache=30
        // notCache=5.
        log("total cache=${usage.filter { it.kind.cache }.sumOf { it.bytes }} notCache=${usage.filterNot { it.kind.cache }.sumOf { it.bytes }}")
    }

    private fun log(line: String) {
        Log.i(TAG, line)
    }

    companion object {
        const val ACTION: String = "video.pose.app.lab.STORAGE"
        const val TAG: String = "PoseStorageLab"
    }
}
