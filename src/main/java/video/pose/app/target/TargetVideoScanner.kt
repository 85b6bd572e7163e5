/*
 * Scans a video for saved targets in two stages: the injected sampler decodes frames, then
 * SlopeTargetFinder matches them against appearances built from the targets. Decoding time comes
 * from the sampler, analysis time is measured here, and both are returned with the matches in
 * Result.
 */
package video.pose.app.target

import android.os.SystemClock
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import video.pose.core.target.SlopeTargetFinder
import video.pose.core.target.TargetObservation

/** Samples frames from a video file and looks for the saved targets in them. */
class TargetVideoScanner(
    private val sampler: TargetFrameSampler = TargetFrameSampler(),
    private val tuning: SlopeTargetFinder.Tuning = SlopeTargetFinder.Tuning(),
) {
    /**
     * The yieldToCapture callback goes only to the sampler; the matching stage never calls it.
     */
    suspend fun scan(
        file: File,
        targets: Map<String, TargetSettings.SavedTarget>,
        yieldToCapture: suspend () -> Unit,
    ): Result {
        // An empty map throws IllegalArgumentException before any decoding starts.
        require(targets.isNotEmpty())
        val appearances = TargetReferences.appearances(targets)
        val sampled = sampler.sample(file, yieldToCapture)
        // The context is captured here so the finder's plain callback can check for cancellation;
        // ensureActive throws CancellationException once the job is cancelled.
        val coroutineContext = currentCoroutineContext()
        // The clock starts after sampling, so analysisMs covers only matching.
        val started = SystemClock.elapsedRealtime()
        val found = SlopeTargetFinder.find(sampled.frames, appearances, tuning) {
            coroutineContext.ensureActive()
        }
        return Result(
            observations = found.observations,
            frames = sampled.frames.size,
            decodeMs = sampled.decodeMs,
            analysisMs = SystemClock.elapsedRealtime() - started,
            lastPtsUs = sampled.lastPtsUs,
            durationUs = sampled.durationUs,
            diagnostics = found.diagnostics,
        )
    }

    class Result(
        val observations: Map<String, List<TargetObservation>>,
        val frames: Int,
        val decodeMs: Long,
        val analysisMs: Long,
        val lastPtsUs: Long,
        val durationUs: Long,
        val diagnostics: SlopeTargetFinder.Diagnostics,
    )
}
