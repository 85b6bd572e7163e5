/*
 * Polls each target's battery sample about every 30 s until cancelled, reporting every sample with
 * positive validity to observed as a CameraActivitySample.
 */
package video.pose.app.rider

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import video.pose.app.control.ProductionControlBindings

suspend fun pollCameraActivity(
    targets: List<String>,
    nowMs: () -> Long,
    read: suspend (String) -> ProductionControlBindings.BatterySample?,
    observed: (String, CameraActivitySample) -> Unit
) {
    // With no targets the loop would only sleep forever.
    if (targets.isEmpty()) return
    while (true) {
        val started = nowMs()
        for (target in targets) {
            coroutineContext.ensureActive()
            // A failed read counts as no sample; cancellation still propagates.
            val sample = try {
                read(target)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Checked again after the read so a sample fetched while being cancelled is not
            // reported.
            coroutineContext.ensureActive()
            // Validity is capped at 360000 ms, so a sample valid for 10 minutes expires 6 minutes
            // from now.
            sample
                ?.takeIf { it.validForMs > 0L }
                ?.let { sample ->
                    observed(
                        target,
                        CameraActivitySample(
                            percent = sample.percent,
                            expiresAtMs = nowMs() + sample.validForMs.coerceAtMost(360_000L)
                        )
                    )
                }
        }
        // Wait out the rest of the 30 s cycle, at least 1 ms.
        val elapsed = (nowMs() - started).coerceAtLeast(0L)
        // A 4 s pass sleeps 26 s, a 31 s pass sleeps 1 ms; a backwards clock gives elapsed 0 and a
        // full 30 s sleep.
        delay((30_000L - elapsed).coerceAtLeast(1L))
    }
}
