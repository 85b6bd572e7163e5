/*
 * Turns the extras of a clock lab broadcast into at most one background run, or into a one-line
 * refusal. A request is parsed, treated as a cancel or checked against API level and app
 * visibility, then given an output file, a runner and two watchdog timers. It claims the shared
 * run slot before starting a thread of its own. On that thread the plan is resolved and a list of
 * legs is chosen for the command. The runner receives those legs and runs them in order. The run
 * slot and the watchdog thread are process-wide state shared by every request.
 */
package video.pose.app.lab.clock

import android.app.ActivityManager
import android.content.Context
import android.hardware.camera2.params.OutputConfiguration
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.os.SystemClock
import android.util.Log

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import video.pose.app.PoseApp
import video.pose.app.ProductionEntryConfig
import video.pose.app.media.CapturePlans
import video.pose.core.interval.CameraSettings
import video.pose.core.media.EncoderCandidate
import video.pose.core.media.VideoCodecFamily

/**
 * The wiring object behind the clock lab broadcast: parses a request, gates it, and runs it
 * on its own thread.
 */
object SensorClockLab {

    /** At most one run in flight. */
    private val runs = AtomicReference<ClockLabRunner?>(null)

    /** Watchdog timers run on their own single daemon thread. */
    private val watchdogs: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
        ThreadFactory { r -> Thread(r, "pose-clock-lab-watchdog").apply { isDaemon = true } })

    /**
     * The product's current camera use, or null when the product is absent from the process.
     */
    fun productBusy(context: Context): String? {
        @Suppress("DEPRECATION")
        val graph = try {
            (context.applicationContext as? PoseApp)?.graph
        } catch (_: Throwable) {
            // Any throwable while reading the graph counts as no product, so a failure here never
            // blocks a run.
            null
        }
        graph ?: return null // no product in this process: nothing to contend with

        // The controller may be null; every flag then falls back to not-busy, except
        // sensorStopped, which becomes true.
        val controller = graph.existingCaptureController()
        val plans = controller?.plans
        // The flags are folded by busy() into the returned value, which is null when nothing is in
        // use.
        return ProductUse(
            measuring = plans?.status?.value?.stage == CapturePlans.Stage.WARMING,
            recording = controller?.platform?.run { !isIdle() } ?: false,
            startPending = controller?.promotionPending ?: false,
            servicePromoted = controller?.registry?.current() != null,
            armed = controller?.eligibility?.armedGeneration() != null,
            fencePending = controller?.eligibility?.fencePending ?: false,
            attemptActive = controller?.attempt?.value?.run { !stopped } ?: false,
            // No handle at all is "not alive": a product that was never started holds nothing.
            sensorStopped = controller == null || controller.sensorStopped(),
        ).busy()
    }

    /**
     * Parse, gate, and start. Returns a one-line status.
     * Refusals are returned, never thrown.
     */
    fun request(context: Context, extras: Map<String, Any?>): String {
        // Cancel also goes through parsing, so invalid extras refuse even a cancel.
        val params = when (val parsed = ClockLabParams.parse(extras)) {
            is ClockLabParams.Parsed.Invalid -> return "refused: ${parsed.reason}"
            is ClockLabParams.Parsed.Ok -> parsed.params
        }

        @Suppress("UNCHECKED_CAST")
        if (params.command == ClockLabCommand.CANCEL) {
            // Cancel only signals the runner; the slot is cleared by the lab thread's finally
            // block. A finished runner still in the slot gets "nothing to cancel".
            val current = runs.get()
            if (current != null && !current.finished) {
                current.cancel()
                return "cancelling"
            }
            return "nothing to cancel"
        }

        // CameraX is the only command allowed below API 33. For example, on API 31 a sensorbase
        // request is refused with a message naming 31.
        if (params.command != ClockLabCommand.CAMERAX && Build.VERSION.SDK_INT < 33) {
            return "refused: ${params.command.wire} needs API 33 for " +
                "OutputConfiguration.setTimestampBase; this is ${Build.VERSION.SDK_INT}"
        }

        // Runs are only started while the app is visible.
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        // A larger importance value means less visible. Foreground and visible processes pass,
        // while service or cached importance is refused.
        if (info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            return "refused: the app is not on screen (importance ${info.importance}); " +
                "open Pose Video and send the broadcast again"
        }

        val app = context.applicationContext
        // The wall-clock stamp serves as the run id in the file name, in the output and in the
        // accepted status.
        val stamp = System.currentTimeMillis()
        // Null when there is no external files directory, so the run carries no sink and no file.
        val sink = app.getExternalFilesDir(null)?.let { root ->
            ClockLabOutput.fileFor(root, stamp, params.command)
        }
        val output = ClockLabOutput(
            run = stamp,
            // A sink that cannot be opened does not refuse the run; it runs without a file.
            file = runCatching {
                // Failures from mkdirs or from opening the writer are swallowed and leave file
                // null.
                sink?.also { it.parentFile?.mkdirs() }?.bufferedWriter()
            }.getOrNull(),
        )

        // The same ledger goes to the runner and to execute, where the CameraX bench uses it
        // directly.
        val ledger = ResourceLedger()
        // The watchdog schedules two tasks, limit at limitMs and grace at limitMs + graceMs. For
        // example, a limitMs of 30000 and a graceMs of 5000 fire onLimit at 30 s and onGrace at 35
        // s.
        val runner = ClockLabRunner(
            guard = { productBusy(app) },
            sink = output,
            watchdog = { limitMs, graceMs, onLimit, onGrace ->
                val limit = watchdogs.schedule({ onLimit() }, limitMs, TimeUnit.MILLISECONDS)
                val grace = watchdogs.schedule(
                    { onGrace() }, limitMs + graceMs, TimeUnit.MILLISECONDS)
                // Disarming only cancels the scheduled tasks; a task already running is not interrupted.
                val disarm = { limit.cancel(false); grace.cancel(false); Unit }
                disarm
            },
            elapsedMs = SystemClock::elapsedRealtime,
            ledger = ledger,
        )
        // Compare-and-set loop: if another request changes the slot between get and set, the check
        // repeats. A finished runner still in the slot may be replaced.
        while (true) {
            val before = runs.get()
            if (before != null && !before.finished) {
                // The writer is closed before the file is deleted, so no open handle points at the
                // removed path.
                output.close()
                sink?.delete() // never strand an empty file for a run that did not start
                return "refused: a run is in progress (--es cmd cancel ends it)"
            }
            if (runs.compareAndSet(before, runner)) break
        }

        // A fresh thread is created for each run, so the caller's thread returns the status at
        // once.
        Thread({
            try {
                execute(app, params, runner, output, ledger, sink)
            } catch (t: Throwable) {
                Log.e("PoseClockLab", "run_crashed run=$stamp", t)
            } finally {
                // Always close the file and release the slot so later requests are not refused.
                output.close()
                // The slot is cleared only if it still holds this runner, so a newer run that
                // replaced this finished one is not evicted.
                runs.compareAndSet(runner, null)
            }
        }, "pose-clock-lab").start()

        return "accepted run=$stamp cmd=${params.command.wire} " +
            "limitMs=${params.limitMs} file=${sink?.path ?: "none (no external files dir)"}"
    }

    /** Plan, then hand each leg to the harness in order. Runs on the lab thread. */
    private fun execute(
        app: Context,
        params: ClockLabParams,
        runner: ClockLabRunner,
        output: ClockLabOutput,
        ledger: ResourceLedger,
        sink: File?,
    ) {
        // The graph is read again on this thread; a failure yields a null product plan.
        val graph = runCatching {
            (app as? PoseApp)?.graph
        }.getOrNull()
        // A plan that throws becomes a refusal recorded through the runner, using the message or
        // else the class name. The finally block in request still releases the slot.
        val chosen = try {
            ClockLabPlan.resolve(
                params = params,
                productPlan = graph?.existingCaptureController()?.plans?.planFor(CameraSettings.NONE),
                profile = ProductionEntryConfig().floorProfile(),
                encoders = ::encoders,
            )
        } catch (e: Exception) {
            runner.refuse(params, "plan: ${e.message ?: e.javaClass.simpleName}")
            return
        }

        // The scratch directory lives under the cache dir and is purged before any leg runs.
        val scratch = ClockLabScratch(File(app.cacheDir, "sensor-clock-lab"))
        scratch.purge()

        // A single results holder is shared by every leg of this run.
        val results = LegResults()
        // A LinkedHashMap keeps the device fields first. Keys from describe(chosen) with the same
        // name overwrite them.
        @Suppress("UNCHECKED_CAST")
        val header = linkedMapOf<String, Any?>(
            "file" to sink?.path,
            "api" to Build.VERSION.SDK_INT,
            "device" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "build" to Build.FINGERPRINT,
        ).apply { putAll(ClockLabPlan.describe(chosen)) }

        when (params.command) {
            ClockLabCommand.CAMERAX -> {
                // One bench serves all three legs in the order cold, warm_held, rebind, so later
                // legs see the binding state earlier ones left.
                val bench = CameraXBench(app, chosen.plan, ledger, output, scratch, results)
                runner.run(
                    params = params,
                    legs = listOf(
                        ClockLabLeg("cold") { bench.leg("cold", CameraXBench.Bind.FRESH) },
                        ClockLabLeg("warm_held") { bench.leg("warm_held", CameraXBench.Bind.HELD) },
                        ClockLabLeg("rebind") { bench.leg("rebind", CameraXBench.Bind.PAUSED_THEN_FRESH) },
                    ),
                    describe = header,
                    // Unbind once the legs are done.
                    cleanup = bench::release,
                )
            }
            ClockLabCommand.SENSORBASE, ClockLabCommand.PROBE -> {
                // This repeats the API check from request; below 33 the runner is never invoked.
                if (Build.VERSION.SDK_INT < 33) return
                // Both legs share one generations instance.
                val generations = SpikeGenerations()
                // Sensorbase compares the sensor and default timestamp bases without a probe.
                // Probe runs a leg using params.probeMs, then a steady sensor-base leg.
                val legs = if (params.command == ClockLabCommand.SENSORBASE) {
                    listOf(
                        spikeLeg(app, chosen, params, output, scratch, generations, results,
                            "sensor", OutputConfiguration.TIMESTAMP_BASE_SENSOR, probeMs = null),
                        spikeLeg(app, chosen, params, output, scratch, generations, results,
                            "default", OutputConfiguration.TIMESTAMP_BASE_DEFAULT, probeMs = null),
                    )
                } else {
                    listOf(
                        spikeLeg(app, chosen, params, output, scratch, generations, results,
                            "replaced", OutputConfiguration.TIMESTAMP_BASE_SENSOR, probeMs = params.probeMs),
                        spikeLeg(app, chosen, params, output, scratch, generations, results,
                            "steady", OutputConfiguration.TIMESTAMP_BASE_SENSOR, probeMs = null),
                    )
                }
                // No cleanup is passed here; each rig gets its resources through the ledger its
                // leg receives.
                runner.run(params, legs, header)
            }
            // Cancel returns early in request, so this branch only keeps the when exhaustive.
            ClockLabCommand.CANCEL -> return
        }
    }

    /**
     * Builds a leg whose body creates the rig from the ledger handed in by the runner, not from
     * the one made in request.
     */
    private fun spikeLeg(
        app: Context,
        chosen: ClockLabPlan.Chosen,
        params: ClockLabParams,
        output: ClockLabOutput,
        scratch: ClockLabScratch,
        generations: SpikeGenerations,
        results: LegResults,
        name: String,
        base: Int,
        probeMs: Int?,
    ) = ClockLabLeg(name) { ledger ->
        Camera2SpikeRig(
            context = app,
            leg = name,
            plan = chosen.plan,
            timestampBase = base,
            preview = params.preview,
            probeMs = probeMs,
            ledger = ledger,
            sink = output,
            scratch = scratch,
            generations = generations,
            results = results,
        )
    }

    /**
     * Every encoder for [codec], read fresh from [MediaCodecList], hardware AND software.
     */
    @Suppress("DEPRECATION")
    private fun encoders(codec: VideoCodecFamily): List<EncoderCandidate> =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.mapNotNull { info ->
            if (!info.isEncoder) return@mapNotNull null
            // The first supported type matching the family's mime, ignoring case, is used;
            // encoders with no match are skipped.
            val mime = info.supportedTypes.firstOrNull { it.equals(codec.mime, ignoreCase = true) }
                ?: return@mapNotNull null
            // Any capability query that throws drops that encoder instead of failing the whole
            // list.
            runCatching {
                val caps = info.getCapabilitiesForType(mime)
                // runCatching is inline, so this return skips the element in mapNotNull.
                if (caps.videoCapabilities == null) return@mapNotNull null // audio, not video
                // Below API 29 hardwareAccelerated is reported as true and softwareOnly as false.
                EncoderCandidate(
                    name = info.name,
                    codec = codec,
                    hardwareAccelerated = if (Build.VERSION.SDK_INT >= 29) info.isHardwareAccelerated
                    else true,
                    softwareOnly = Build.VERSION.SDK_INT >= 29 && info.isSoftwareOnly,
                    surfaceInput = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface in caps.colorFormats,
                    profiles = caps.profileLevels.map { it.profile }.distinct(),
                )
            }.getOrNull()
        }
}
