package video.pose.app.control

import java.util.concurrent.CancellationException
import video.pose.core.interval.EndInterval
import video.pose.core.interval.StopCamera

private const val ASIDE_FLOOR_MS = 1_000L
private const val ASIDE_CEILING_MS = 30_000L
private const val REFUSED_FLOOR_MS = 30_000L
private const val REFUSED_CEILING_MS = 3_600_000L
private const val CAMERA_SAFETY_SCAN = 128
private const val LOCAL_QUANTUM_BUDGET_MS = 10_000L

class ControlSync(
    private val rows: Rows,
    private val foreground: () -> Foreground?,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
) {
    @Volatile private var backendSafetyPending = false

    /** True while another camera still owes a result for a stop or end row, or when the check fails. */
    private suspend fun stopAwaitingCamera(): Boolean {
        if (backendSafetyPending) return true
        return try {
            val self = foreground()?.deviceId
            // Only the newest 128 safety rows are scanned.
            rows.ledger.newestSafety(CAMERA_SAFETY_SCAN).any { row ->
                row.intent.targetCameraId != self && command(row.intent).let { it is EndInterval || it is StopCamera } && rows.cameraResult(row.intent) == null
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into a "still awaiting" result.
            throw e
        } catch (_: Exception) {
            // A failed check counts as still awaiting, so the answer errs toward waiting.
            true
        }
    }

    /** One local pass, bounded by a time budget measured from its start. */
    suspend fun localQuantum(): LaneOutcome {
        val startedAt = nowMs()
        val f = foreground() ?: return LaneOutcome.Idle
        val pass =
            f.local(
                { nowMs() - startedAt >= LOCAL_QUANTUM_BUDGET_MS },
            )
        if (pass.answered > 0) log("local answered=${pass.answered} unanswered=${pass.unanswered}")
        // The pass did not wrap, so another pass is due.
        if (!pass.wrapped) return LaneOutcome.Continue
        return if (pass.unanswered == 0) {
            LaneOutcome.Idle
        } else {
            LaneOutcome.Unanswered("${pass.unanswered} without a camera result")
        }
    }

    /** Doubles the wait of a repeated outcome up to its ceiling; the retry lands on a whole step at least one step ahead. */
    private fun setAside(earlier: Aside?, version: Long, refused: Boolean): Aside {
        val step =
            if (refused) {
                // Refusals start at 30 s and double up to one hour; switching between refused and
                // not refused restarts at that kind's floor.
                if (earlier != null && earlier.refused) minOf(earlier.backoffMs * 2, REFUSED_CEILING_MS) else REFUSED_FLOOR_MS
            } else if (earlier != null && !earlier.refused && earlier.backoffMs != 0L) {
                minOf(earlier.backoffMs * 2, ASIDE_CEILING_MS)
            } else {
                ASIDE_FLOOR_MS
            }
        // Rounds now plus one step up to a multiple of the step, e.g. now=12_300, step=1_000 gives
        // 14_000.
        return Aside(version, step, (nowMs() + step + step - 1L) / step * step, refused)
    }
}
