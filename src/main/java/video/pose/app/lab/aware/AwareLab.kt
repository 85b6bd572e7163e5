/*
 * Routes lab commands parsed from extras: status is answered at once, inventory and teardown are
 * launched on one handler-thread scope, and every other command starts a single engine run held in
 * a lock-guarded running slot. Each event is built by line as an ordered map and handed to a sink
 * that logs it and appends it as JSON to a file resolved once and then cached. A run's keys come
 * either from an explicit lab key or from the single paired Android peer in the app database. The
 * ledger and attach gate are shared by all runs, and status and teardown report on them.
 */
package video.pose.app.lab.aware

import android.content.Context
import android.net.wifi.aware.WifiAwareManager
import android.os.Debug
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.asCoroutineDispatcher
import video.pose.app.getAppGraph
import video.pose.app.v2link.RoomV2PeerKeys
import video.pose.core.util.hexToBytes

/**
 * Entry point of the Wi-Fi Aware lab: dispatches lab commands, runs one at a time, and writes every event
 * to logcat and to a JSON-lines file.
 *
 * A second command while one is running is refused rather than queued; `teardown` cancels the running one.
 */
object AwareLab {
    const val TAG = "PoseAwareLab"

    // Reply codes.
    const val ACCEPTED = 1

    /**
     * Returned for parse failures and for refused starts; ACCEPTED means only that the work was
     * answered or launched, not that it succeeded.
     */
    const val REFUSED = 2

    class Reply(val code: Int, val text: String)

    /**
     * Fills the single run slot; runId and command are kept for busy messages and status output.
     */
    private class Running(val runId: String, val command: LabCommand, val job: Job)

    // Created on first use and never torn down.
    private val thread by lazy { HandlerThread(TAG).apply { start() } }
    private val handler by lazy { Handler(thread.looper) }
    /**
     * All launched coroutines are dispatched onto the one lab thread, and SupervisorJob keeps a
     * failed child from cancelling the scope for later launches.
     */
    private val scope by lazy { CoroutineScope(SupervisorJob() + handler.asCoroutineDispatcher(TAG)) }

    // Daemon threads handed to the radio as its executor.
    private val io by lazy { Executors.newCachedThreadPool { r -> Thread(r, "$TAG-io").apply { isDaemon = true } } }

    /**
     * Shared by every run; teardown releases whatever is still recorded here.
     */
    private val ledger = LabLedger()
    /**
     * Timed on the monotonic clock; while it reports pending, start refuses new runs.
     */
    private val gate = AttachGate({ SystemClock.elapsedRealtime() })
    /**
     * The counter suffix keeps runIds distinct when two runs start in the same second.
     */
    private val runSeq = AtomicInteger()
    private val lock = Any()

    private var file: File? = null
    /**
     * Read and written under lock; cleared by the job's completion handler.
     */
    private var running: Running? = null

    fun handle(context: Context, extras: Map<String, Any?>): Reply {
        val sink = sink(context)
        val params =
            try {
                LabParams.parse(extras)
            } catch (e: IllegalArgumentException) {
                // A parse failure with no message is reported as "invalid".
                val reason = e.message ?: "invalid"
                sink.emit(line("rejected", null, null, "reason" to reason))
                return Reply(REFUSED, "rejected: $reason")
            }

        return when (params.command) {
            LabCommand.STATUS -> {
                val e = line("status", null, params, *status(context))
                sink.emit(e)
                // The reply text is the same key=value rendering that goes to logcat.
                Reply(ACCEPTED, LabFormat.keyValue(e))
            }
            LabCommand.INVENTORY -> {
                val s = scope
                s.launch {
                    sink.emit(line("inventory", null, params, *AwareLabInventory.collect(context).toList().toTypedArray()))
                }
                // The reply is sent before collection finishes, so the inventory itself appears
                // only in logcat and the event file.
                Reply(ACCEPTED, "inventory: see logcat -s $TAG")
            }
            LabCommand.TEARDOWN -> {
                // Cancels the running job first, then releases whatever the ledger still holds.
                val current = synchronized(lock) { running }
                val s = scope
                s.launch {
                    // With nothing running this is skipped; otherwise the ledger is released only
                    // after the job has fully finished.
                    current?.job?.cancelAndJoin()
                    val leaked = ledger.releaseAll()
                    sink.emit(
                        line(
                            "teardown",
                            current?.runId,
                            params,
                            "cancelled_run" to current?.runId,
                            "leaked" to leaked.size,
                            "leaked_kinds" to leaked.ifEmpty { null }?.map { it.wire },
                            *status(context),
                        ),
                    )
                }
                Reply(ACCEPTED, "teardown: ${current?.let { "cancelling ${it.runId}" } ?: "nothing running"}")
            }
            else -> start(context, params, sink)
        }
    }

    private fun start(
        context: Context,
        params: LabParams,
        sink: LabSink,
    ): Reply {
        // The busy check, gate check and slot assignment share one lock hold, so two concurrent
        // starts cannot both pass.
        synchronized(lock) {
            val current = running
            if (current != null) {
                return refuse(sink, params, "busy with ${current.command.wire} ${current.runId}; send teardown first")
            }
            if (gate.isPending) return refuse(sink, params, "attach-pending")

            val runId = SimpleDateFormat("MMdd-HHmmss", Locale.US).format(Date()) + "-" + runSeq.incrementAndGet()
            // Radio errors are emitted tagged with this run's id and parameters.
            val radio = AndroidLabRadio(context, handler, io) { name, detail -> sink.emit(line("radio_error", runId, params, "what" to name, "detail" to detail)) }

            // LAZY so that [running] is set before the job can complete.
            val job =
                scope.launch(start = CoroutineStart.LAZY) {
                    try {
                        val k = resolveKeys(context, params)
                        AwareLabEngine(radio, radio, ledger, gate, sink, { SystemClock.elapsedRealtime() }).run(params, k, runId)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so a teardown completes the job as cancelled
                        // instead of logging a failure.
                        throw e
                    } catch (e: LabFailure) {
                        sink.emit(line("command_failed", runId, params, "reason" to e.reason, "detail" to e.detail))
                    } catch (e: Exception) {
                        // Any other exception ends the run as command_failed with reason "error",
                        // and the job still completes normally.
                        sink.emit(line("command_failed", runId, params, "reason" to "error", "detail" to "${e::class.simpleName}: ${e.message}"))
                    }
                }
            job.invokeOnCompletion {
                synchronized(lock) {
                    // Comparing jobs keeps a finished run from clearing a slot that a later run
                    // has already taken.
                    if (running?.job == job) running = null
                }
            }
            running = Running(runId, params.command, job)
            job.start()
            return Reply(ACCEPTED, "accepted: run=$runId log=${file?.path}")
        }
    }

    private fun refuse(
        sink: LabSink,
        params: LabParams,
        reason: String,
    ): Reply {
        // Called from start while it holds lock, so the runId logged here belongs to the current
        // occupant.
        sink.emit(line("refused", running?.runId, params, "reason" to reason, "role" to params.role?.wire))
        return Reply(REFUSED, "refused: $reason")
    }

    /**
     * `--es lab_key` wins and needs no pairing; otherwise the key of the paired Android peer.
     */
    private suspend fun resolveKeys(
        context: Context,
        params: LabParams,
    ): LabKeys {
        val key = params.labKeyHex
        if (key != null) {
            // The first element is this side's id and the second the peer's, the same order the
            // pairing branch uses (own deviceId, then peer id).
            val (pub, sub) = if (params.role == LabRole.SUBSCRIBE) LAB_RIDER to LAB_CAMERA else LAB_CAMERA to LAB_RIDER
            return LabKeys(pub, sub, key.hexToBytes(), "lab-key")
        }
        val mount = getAppGraph(context).existingMount()
            ?: throw LabFailure("no-mount", "open Pose Video on this phone first, or pass --es lab_key <64 hex> on both phones")
        val dao = mount.db.trustedPeerDao()
        val peers = RoomV2PeerKeys(dao)
        // An explicit peer skips the lookup; otherwise exactly one paired Android peer must exist,
        // and zero or two or more fail with the candidate ids listed.
        val id = params.peer ?: dao.transportPeers().filter { it.peerPlatform == "android" }
            .let { androids -> androids.singleOrNull()?.peerDeviceId ?: throw LabFailure("peer-not-unique", "${androids.size} paired Android peers; pass --es peer <deviceId> from: ${androids.joinToString(",") { it.peerDeviceId }}") }
        // This check also applies to a peer passed explicitly.
        if (!peers.allowsAware(id)) throw LabFailure("peer-not-paired-android")
        return LabKeys(mount.deviceId, id, peers.ltk(id) ?: throw LabFailure("ltk-unavailable"), "pairing")
    }

    internal fun status(context: Context): Array<Pair<String, Any?>> {
        // Only the running slot is read under lock; ledger and gate provide their own snapshots.
        val r = synchronized(lock) { running }
        return buildMap {
            put("busy", r != null)
            put("running", r?.let { "${it.command.wire}:${it.runId}" })
            putAll(ledger.snapshot())
            putAll(gate.snapshot())
            // Null when the service is absent or the call throws.
            put("aware_available", runCatching { context.getSystemService(WifiAwareManager::class.java)?.isAvailable }.getOrNull())
            put("binder_proxies", Debug.getBinderProxyObjectCount())
            put("binder_locals", Debug.getBinderLocalObjectCount())
            put("threads", Thread.activeCount())
            put("log", file?.path)
        }.toList().toTypedArray()
    }

    /**
     * Fixed keys come first in insertion order; a field named like a fixed key replaces its value
     * but keeps that key's position.
     */
    internal fun line(
        event: String,
        runId: String?,
        params: LabParams?,
        vararg fields: Pair<String, Any?>,
    ): MutableMap<String, Any?> =
        linkedMapOf<String, Any?>(
            "event" to event,
            "wall_ms" to System.currentTimeMillis(),
            // Monotonic clock, the same one the gate uses.
            "up_ms" to SystemClock.elapsedRealtime(),
            "run" to runId,
            "cmd" to params?.command?.wire,
            "label" to params?.label,
        ).apply { putAll(fields) }

    /** One event = one logcat line + one JSON line appended to `aware-lab/events.jsonl`. */
    private fun sink(context: Context): LabSink {
        val logFile =
            synchronized(lock) {
                // Falls back to internal storage when external files are unavailable; the chosen
                // file is cached for the rest of the process, whatever context later calls pass.
                AwareLab.file ?: File(context.getExternalFilesDir(null) ?: context.filesDir, "aware-lab").let { dir ->
                    dir.mkdirs()
                    File(dir, "events.jsonl")
                }.also { AwareLab.file = it }
            }
        return LabSink { e ->
            Log.i(TAG, LabFormat.keyValue(e))
            // Locking on the file serializes appends coming from different threads; a failed write
            // is logged, and the event still reaches logcat.
            synchronized(logFile) {
                runCatching {
                    FileWriter(logFile, true).use { w -> w.append(LabFormat.json(e)).append('\n') }
                }.onFailure { Log.w(TAG, "event=log_write_failed detail=${it::class.simpleName}") }
            }
        }
    }

    /**
     * Used only as ids for runs keyed by an explicit lab key.
     */
    private const val LAB_CAMERA = "lab-camera"
    private const val LAB_RIDER = "lab-rider"
}
