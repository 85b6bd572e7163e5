package video.pose.app.lab

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.BuildConfig
import video.pose.app.PoseApp
import video.pose.app.camera.CaptureController
import video.pose.app.media.AndroidMediaStorageProbe
import video.pose.core.interval.CameraJournalScope
import video.pose.core.interval.CameraSettings
import video.pose.core.interval.CommandDisposition
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.OpenSession
import video.pose.core.interval.SensorProbe
import video.pose.core.media.StorageReserve
import video.pose.core.media.StorageReservePolicy

/**
 * Lab instrument: logs what a running app's capture gates report, read from the state that is
 * held right now.
 *
 * `cmd`:
 * - `status`: one pass over every group, then quiet.
 * - `watch`: repeat the pass for `seconds` (1..600, default 30) and print a group only when its
 *   line differs from the previous pass.
 *
 * Only existing state is read, with one exception: a fresh StorageReserve observation of the
 * app's own mounted folder.
 *
 * Every line logs under tag [TAG].
 */
class LabCaptureStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored silently.
        if (intent.action != ACTION) return
        val cmd = intent.getStringExtra("cmd").orEmpty()
        // A missing cmd extra reads as empty and is refused like any unknown command.
        if (cmd != "status" && cmd != "watch") {
            log("request refused reason=unknown_cmd cmd=$cmd")
            return
        }
        val applicationContext = context.applicationContext
        // A context that is not PoseApp, or a graph getter that throws, both end as null and are
        // refused.
        val graph = runCatching { (applicationContext as? PoseApp)?.graph }.getOrNull()
        if (graph == null) {
            log("request refused reason=no_app_graph cmd=$cmd")
            return
        }
        if (cmd == "status") {
            // Status is a single point-in-time answer, produced asynchronously on the app scope.
            graph.appScope.launch { guarded { look(applicationContext, graph).forEach { log("status $it") } } }
            return
        }
        // Only one watch runs at a time: a second watch while one runs is refused, while status
        // is always answered.
        //
        // The job is published BEFORE it starts, so a second watch cannot slip in between the
        // start and the publication.
        val seconds = intent.getIntExtra("seconds", 30).coerceIn(1, 600)
        // seconds was clamped above: 0 becomes 1, and 10000 becomes 600. LAZY keeps the body from
        // running until the slot is won.
        val next = graph.appScope.launch(start = CoroutineStart.LAZY) {
            guarded { watch(applicationContext, graph, seconds) }
        }
        val current = watching.get()
        // The snapshot in current is the compare value, so a finished watch left in the slot is
        // replaced, while two watches racing for an empty slot cannot both win. Only the winner's
        // lazy job is started.
        if ((current == null || !current.isActive) && watching.compareAndSet(current, next)) {
            next.start()
        } else {
            // A lazy job cancelled before start never runs its body, so a refused watch logs
            // nothing but this refusal.
            next.cancel()
            log("request refused reason=busy cmd=watch (an earlier watch is still running; status is always answered)")
        }
    }

    /**
     * Run one status pass every [WATCH_PASS_MS] for [seconds], printing a group's line only when
     * it DIFFERS from the previous pass, timestamped, and noting groups that disappeared.
     * Quiet periods print nothing: silence is the answer "nothing changed".
     */
    suspend fun watch(context: Context, graph: AppGraph, seconds: Int) {
        log("watch begin seconds=$seconds (a group is printed when it changes)")
        // Monotonic clock: the wall clock can step during the watch.
        val begin = SystemClock.elapsedRealtime()
        var previous = emptyMap<String, String>()
        while (true) {
            val elapsed = SystemClock.elapsedRealtime() - begin
            // With seconds=30 the loop stops at the first pass at or after 30000 ms, roughly 120
            // passes at 250 ms each. The break is checked before look, so no pass starts after the
            // deadline.
            if (elapsed >= seconds * 1_000L) break
            // Lines are keyed by a stable group identity so a pass can be diffed against the last.
            val now = look(context, graph)
                .withIndex()
                .associate { (i, line) -> key(i, line) to line }
            // On the first pass previous is empty, so every line prints once as a baseline.
            now.forEach { (k, v) -> if (previous[k] != v) log("watch +${elapsed}ms $v") }
            // Only the key is printed for a vanished group, since its old line is no longer
            // compared.
            previous.keys.minus(now.keys).forEach { log("watch +${elapsed}ms gone $it") }
            previous = now
            delay(WATCH_PASS_MS)
        }
        log("watch end seconds=$seconds")
    }

    /** Stable identity for a dashboard line across passes (the prefix names it well enough). */
    private fun key(i: Int, line: String): String {
        // The tag is the text before the first space. For example, "demand run=abc status=X" gives
        // "demand abc". "preview" and "verdict#audio" lines fall to the positional key, so an
        // earlier line appearing or vanishing shifts their index and reprints them. A "<label>
        // unreadable" line shares its group's key, so a group failing or recovering counts as a
        // change.
        val tag = line.substringBefore(' ')
        // Single-line groups are keyed by their prefix; "demand" lines additionally by run id and
        // "family" lines by mime, other lines by their position.
        return when (tag) {
            "plans", "gate", "needs", "journal", "view", "verdict" -> tag
            "demand" -> "demand ${line.substringAfter("run=").substringBefore(' ')}"
            "family" -> "family ${line.substringAfter("mime=").substringBefore(' ')}"
            else -> "$tag#$i"
        }
    }

    suspend fun look(context: Context, graph: AppGraph): List<String> {
        val out = mutableListOf<String>()
        val controller = graph.existingCaptureController()
        // The graph hands its plans to the controller and keeps none of its own.
        val plans = controller?.plans
        val composition = graph.existingComposition()
        val mount = graph.existingMount()
        val cameraGranted = granted(context, Manifest.permission.CAMERA)
        val audioGranted = granted(context, Manifest.permission.RECORD_AUDIO)
        // These are written by the needs group and read by the verdict below, so needs must run
        // first. If needs fails partway, the verdict sees "unknown".
        var storageVideo = "unknown"
        var storageAudio = "unknown"
        // This stays false unless the plans group gets as far as planFor. Null plans or a failing
        // plans group make the verdict see no self plan.
        var selfPlanMaterialized = false
        // Each group is guarded separately: a failing group reports itself as unreadable and the
        // other groups still answer.
        suspend fun group(label: String, block: suspend () -> Unit) {
            try {
                block()
            } catch (expected: CancellationException) {
                throw expected
            } catch (failure: Exception) {
                out += "$label unreadable error=${failure::class.java.simpleName}"
            }
        }

        group("gate") {
            if (controller == null) {
                out += "gate controller=NONE (no foreground entry created it in this process: open the app)"
            } else {
                // Every scalar the start gate and promotion read.
                val lifetime = controller.eligibility
                val rawPromoted = controller.registry.current()
                val rawAttempt = controller.attempt.value
                out +=
                    "gate attached=${controller.attached} authority=${controller.startAuthority()}" +
                        " visible=${lifetime.visible}" +
                        " armed=${lifetime.armedLifetime()?.let { "generation:${it.generation}" } ?: "no"}" +
                        " armedGeneration=${lifetime.armedGeneration() ?: "-"}" +
                    " fencePending=${lifetime.fencePending} recoveryOwed=${controller.recoveryOwed}" +
                    " ready=${controller.ready} storageCached=video:${controller.storageCached.first},audio:${controller.storageCached.second}" +
                    " failure=${controller.failure ?: "-"} lastInvalidation=${controller.lastInvalidation ?: "-"}" +
                    " lastStop=${controller.lastStopReason ?: "-"} stopUnconfirmed=${controller.stopUnconfirmed}" +
                    " stopUnsaved=${controller.stopUnsaved} epoch=${controller.admissionEpoch}" +
                    " promoted=${rawPromoted?.let { "generation:${it.generation},camera:${it.camera},microphone:${it.microphone}" } ?: "no"}" +
                    " promotionPending=${controller.promotionPending}" +
                    " idleReleased=${controller.idleReleased} platformIdle=${runCatching { controller.platform.isIdle() }.getOrNull() ?: "?"}" +
                    " attempt=${rawAttempt?.let { "serial:${it.serial},execution:${it.execution ?: "-"},stopped:${it.stopped}" } ?: "none"}" +
                    " mayReceiveCommands=${controller.mayReceiveCommands()}"
            }
        }

        group("needs") {
            // This receiver's own reserve observation of the mounted folder, independent of the
            // controller's cached storage verdict.
            val newestCandidates = composition?.recorder
            if (mount != null && newestCandidates != null) {
                // The metadata folder is the parent of the database file. A null path or parent
                // throws, which the group reports as "needs unreadable".
                val metadata = checkNotNull(File(checkNotNull(mount.db.openHelper.readableDatabase.path)).parentFile)
                // One observation feeds both reserve checks, so video and audio are judged against
                // the same free-space numbers.
                val storage = AndroidMediaStorageProbe.create(context, mount.mediaRoot, metadata).observe()
                storageVideo = StorageReserve.capture(
                    StorageReservePolicy(),
                    newestCandidates.storageDemand(false),
                    storage,
                ).detail
                storageAudio = StorageReserve.capture(
                    StorageReservePolicy(),
                    newestCandidates.storageDemand(true),
                    storage,
                ).detail
            } else {
                storageVideo = "no_composition"
                storageAudio = "no_composition"
            }
            out +=
                "needs cameraPermission=$cameraGranted microphonePermission=$audioGranted" +
                    " audioEligible=${controller?.eligibility?.audioEligible ?: "-"}" +
                    " storageVideo=$storageVideo storageAudio=$storageAudio" +
                    " (storage: this receiver's own observation now, not the controller's last)"
        }

        group("plans") {
            if (plans == null) {
                out += "plans object=NONE"
            } else {
                val stage = plans.status.value
                val selfPlan = plans.planFor(CameraSettings.NONE)
                // Set here for the verdict below.
                selfPlanMaterialized = selfPlan != null
                out += "plans stage=${stage.stage} reason=${stage.reason ?: "-"}" +
                    " selfPlan=${selfPlan?.let { "${it.codec.mime}:${it.encoderName}" } ?: "NONE"}" +
                    " entry=${selfPlan?.let(plans::entryOf)?.id ?: "NONE"}" +
                    " appVersionCode=${BuildConfig.VERSION_CODE}"
                // Family rows come from the mount's index, so without a mount no family lines
                // appear.
                if (mount != null) {
                    CaptureLab.families(
                        plans.profile,
                        mount.roomIndex,
                        Build.FINGERPRINT.ifBlank { "unknown-build" },
                        BuildConfig.VERSION_CODE.toLong(),
                    ).forEach { out += "${it.line()} (stored row, evaluated here)" }
                }
            }
        }

        group("journal") {
            // The camera journal as stored: the active state, its previews and the declared
            // demand of every interval.
            if (composition == null) {
                out += "journal composition=NONE (the Camera runtime was not attached in this process)"
            } else {
                val snapshot = composition.journal.read(CameraJournalScope.ACTIVE)
                val cameraState = snapshot.state
                // A failing sensor probe degrades to UNKNOWN so the journal line still prints.
                val probe = runCatching { composition.driver.probeSensor() }.getOrDefault(SensorProbe.UNKNOWN)
                out +=
                    "journal phase=${cameraState.phase} revision=${cameraState.revision} executionId=${cameraState.executionId}" +
                        " stopFence=${cameraState.stopFenceRevision} failure=${cameraState.failure ?: "-"}" +
                        " lastRecovery=${cameraState.lastRecoveryId?.take(19) ?: "-"}" +
                        " sensorProbe=$probe" +
                        " accepted=${snapshot.intervals.values.count { it.status == IntervalStatus.ACCEPTED }}" +
                        " pendingTime=${snapshot.intervals.values.count { it.status == IntervalStatus.PENDING_TIME }}" +
                        " previewDemand=${snapshot.previews.values.count { it.needsCapture }}"
                snapshot.previews.values.forEach { lease ->
                    out +=
                        "preview id=${lease.key.previewId.take(8)} state=${lease.state}" +
                            " executionId=${lease.executionId ?: "-"}" +
                            " stream=${lease.streamId?.take(8) ?: "-"} audio=${lease.audioEnabled ?: "-"}" +
                            " openedMs=${lease.openedElapsedMs} expiresMs=${lease.expiresElapsedMs}" +
                            " sequence=${lease.lastSequence} endedMs=${lease.endedElapsedMs ?: "-"}" +
                            " reason=${lease.reason ?: "-"}"
                }
                snapshot.intervals.values.forEach { interval ->
                    // The demand declared by the session's accepted OpenSession command, read from
                    // that session's journal, and the plan it has in common with this device.
                    val session = interval.key.sessionId
                    val sessionSnapshot = composition.journal.read(CameraJournalScope(sessionLifecycle = session))
                    // Only an accepted OpenSession for this same session counts. With none,
                    // receiver is null, the line shows declared=NOTHING, and planFor gets no
                    // receiver.
                    val open = sessionSnapshot.commands.values.firstOrNull {
                        val command = it.command
                        command is OpenSession &&
                            command.sessionId == session &&
                            it.result.disposition == CommandDisposition.ACCEPTED
                    }
                    val receiver = (open?.command as? OpenSession)?.receiver
                    val common = plans?.planFor(CameraSettings.NONE, listOfNotNull(receiver))
                    // The run id is cut to 12 characters, and key() uses the same cut, so two runs
                    // that share those 12 characters share one key.
                    out +=
                        "demand run=${interval.key.runId.take(12)} status=${interval.status}" +
                            " session=${session.take(12)}" +
                            " timeMappingPending=${interval.timeMappingPending}" +
                            " recoveryRestartPending=${interval.recoveryRestartPending}" +
                            " declared=${
                                receiver?.let { "catalog:${it.catalogVersion},aac:${it.aac},[${it.supported.joinToString(",")}]" } ?: "NOTHING"
                            }" +
                            " common=${common?.let { plans?.entryOf(it) }?.id ?: "NONE"}"
                }
            }
        }

        group("view") {
            val view = graph.view.value
            out +=
                "view captureAttached=${view.captureAttached} admissionReady=${view.recordingAvailable}" +
                    " cameraFailure=${view.camera?.failure?.replace(' ', '_') ?: "-"}" +
                    " failure=${view.failure?.replace(' ', '_') ?: "-"}"
        }

        // The admission verdict over the values read above: the gate can change between this
        // line and a tap.
        if (controller != null) {
            // Unlike the groups above, this block is not wrapped in group(). A failure here leaves
            // look, so guarded drops every line of the pass, and in a watch it ends the loop.
            val status = plans?.status?.value
            val (cachedVideo, cachedAudio) = controller.storageCached
            // The cached controller verdict is what gates; the fresh observation only appears
            // inside the text when the cache is not OK.
            val gate = CaptureLab.Gate(
                controller.startAuthority().name,
                cameraGranted,
                audioGranted,
                controller.eligibility.audioEligible,
                lookAdmits(cachedVideo, storageVideo),
                lookAdmits(cachedAudio, storageAudio),
                controller.eligibility.fencePending,
                controller.recoveryOwed,
                status?.stage?.name,
                status?.reason,
                selfPlanMaterialized,
            )
            out += "verdict start_video_only=${CaptureLab.wouldStart(gate, false)}"
            out += "verdict#audio start_with_audio=${CaptureLab.wouldStart(gate, true)}"
        }
        return out
    }

    /** The controller's cached storage verdict, with this receiver's fresh observation when not OK. */
    private fun lookAdmits(
        cached: CaptureController.StorageRoom?,
        fresh: String,
    ): String =
        if (cached == CaptureController.StorageRoom.OK) "ok"
        else "controller_${cached?.name?.lowercase()}(fresh:$fresh)"

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * A failure becomes one log line instead of escaping the launched coroutine. Look only reads,
     * so nothing was changed.
     */
    private suspend fun guarded(block: suspend () -> Unit) {
        try {
            block()
        } catch (expected: CancellationException) {
            throw expected
        } catch (failure: Exception) {
            log("look failed error=${failure::class.java.simpleName} (nothing was changed)")
        }
    }

    fun log(line: String) {
        Log.i(TAG, line)
    }

    /**
     * Each broadcast may reach a fresh receiver instance, so the watch slot lives here to be
     * shared across them.
     */
    companion object {
        const val ACTION = "video.pose.app.lab.CAPTURE"
        const val TAG = "PoseCaptureLab"
        /**
         * The delay follows the pass, so the real period is 250 ms plus the time look takes.
         */
        private const val WATCH_PASS_MS = 250L

        /** The one in-flight watch. */
        private val watching = AtomicReference<Job?>(null)
    }
}
