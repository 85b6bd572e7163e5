/*
 * Builds a trim-and-encode album export and several capture-state predicates. The export checks
 * each input's timing and derives trim cuts. It then hands the cuts to the injected encoder and
 * measures the written file. The predicates combine flags into preempt and idle decisions, and
 * loginCaptureQuiet builds on cameraIdle. captureLiveTriggers merges three flows into one re-check
 * signal that also fires once on start.
 */
package video.pose.app

import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipTrimExport
import video.pose.app.album.ExportPlan
import video.pose.app.album.OwnLocalAlbumExport
import video.pose.app.album.OwnLocalAlbumInput
import video.pose.app.album.RunTrim
import video.pose.app.album.ScanSegment
import video.pose.app.album.TrimCut
import video.pose.app.media.CapturePlans

fun ownLocalAlbumTrimExport(
    export: suspend (List<TrimCut>, File, ClipFrame?, () -> Boolean) -> Unit,
    validate: (File, Long) -> Long,
    allowed: () -> Boolean,
): OwnLocalAlbumExport {
    // Only one export runs at a time.
    val single = Mutex()
    return object : OwnLocalAlbumExport {
        override suspend fun write(
            inputs: List<OwnLocalAlbumInput>,
            target: File,
            trim: RunTrim?,
            plan: ExportPlan.Encode,
            current: () -> Boolean,
        ): Long {
            val requested = plan.frame
            return single.withLock {
                val context = coroutineContext
                // This is re-evaluated at every check and is also passed to export as its stop
                // callback. It throws CancellationException once the caller's coroutine is
                // cancelled; otherwise it needs both the caller's current() and the factory's
                // allowed().
                val active: () -> Boolean = {
                    context.ensureActive()
                    current() && allowed()
                }
                fun requireActive() = check(active()) { "capture_busy" }
                requireActive()
                val frame = requested?.canonical()
                // A trim alone or a requested frame alone is enough; with neither there is nothing
                // to encode.
                check(trim != null || frame != null) { "nothing_to_export" }
                check(inputs.isNotEmpty()) { "copy_not_offline" }
                var copyUs = 0L
                val segments = ArrayList<ScanSegment>(inputs.size)
                inputs.forEach { input ->
                    val source = input.source ?: error("copy_timing_unknown")
                    check(source.durationUs > 0L) { "copy_timing_unknown" }
                    // addExact throws on overflow instead of wrapping, so copyUs is the exact sum
                    // of input durations, e.g. 2_000_000 + 3_000_000 gives 5_000_000.
                    copyUs = Math.addExact(copyUs, source.durationUs)
                    segments += ScanSegment(File(input.readPath), source)
                }
                trim?.let {
                    // The results are discarded; these calls only throw ArithmeticException when a
                    // millisecond bound would overflow once converted to microseconds.
                    Math.multiplyExact(it.fromMs, 1_000L)
                    Math.multiplyExact(it.toMs, 1_000L)
                }
                val cuts = ClipTrimExport.cuts(segments, trim)
                check(cuts.isNotEmpty()) { "trim_not_in_copy" }
                val outputUs = cuts.fold(0L) { total, cut ->
                    Math.addExact(total, cut.inputToUs - cut.inputFromUs)
                }
                // The output must be non-empty and no longer than all inputs combined.
                check(outputUs in 1L..copyUs) { "trim_not_in_copy" }
                requireActive()
                export(cuts, target, frame, active)
                // This is checked again after encoding, so a cancel or lost permission during
                // export stops before validation.
                requireActive()
                // validate runs on the IO dispatcher with the expected length, and its microsecond
                // result is truncated to milliseconds, e.g. 2_500_900 becomes 2_500.
                val durationUs = withContext(Dispatchers.IO) {
                    requireActive()
                    validate(target, outputUs)
                }
                check(durationUs > 0L) { "output_duration" }
                durationUs / 1_000L
            }
        }
    }
}

/**
 * A null platformIdle means unknown and does not preempt; only an explicit false does, as does any
 * true flag.
 */
internal fun importPreempting(
    ingressPending: Boolean,
    platformIdle: Boolean?,
    fencePending: Boolean,
    promotionPending: Boolean,
    recordingIntent: Boolean,
    startPending: Boolean,
    measuring: Boolean,
): Boolean = ingressPending || platformIdle == false || fencePending || promotionPending ||
    recordingIntent || startPending || measuring

/**
 * Quiet requires the camera to be idle and measurement to have ended, whether it succeeded or
 * failed.
 */
internal fun loginCaptureQuiet(
    mayBeActive: Boolean,
    cameraInUse: Boolean,
    stopUnconfirmed: Boolean,
    fencePending: Boolean,
    promotionPending: Boolean,
    accepted: Int,
    pendingTime: Int,
    measured: CapturePlans.Stage,
): Boolean = cameraIdle(
    mayBeActive = mayBeActive,
    cameraInUse = cameraInUse,
    stopUnconfirmed = stopUnconfirmed,
    fencePending = fencePending,
    promotionPending = promotionPending,
    accepted = accepted,
    pendingTime = pendingTime,
) && (measured == CapturePlans.Stage.READY || measured == CapturePlans.Stage.FAILED)

/**
 * Owner errors reach the collector, while journal or promotion failures only end that source; the
 * start emission lets collectors check state once before any change.
 */
fun captureLiveTriggers(
    owner: Flow<*>,
    journal: Flow<*>,
    promotions: Flow<*>,
): Flow<Unit> = merge(
    owner.map { },
    journal.map { }.catch { },
    promotions.map { }.catch { },
).onStart { emit(Unit) }

/**
 * Idle holds only when every flag is false and both counts are exactly zero, so a negative count
 * also means not idle.
 */
internal fun cameraIdle(
    mayBeActive: Boolean,
    cameraInUse: Boolean,
    stopUnconfirmed: Boolean,
    fencePending: Boolean,
    promotionPending: Boolean,
    accepted: Int,
    pendingTime: Int,
): Boolean = !mayBeActive && !cameraInUse && !stopUnconfirmed && !fencePending &&
    !promotionPending && accepted == 0 && pendingTime == 0
