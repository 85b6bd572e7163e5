package video.pose.app.control

import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import video.pose.core.interval.BeginInterval
import video.pose.core.interval.EndInterval
import video.pose.core.interval.IntervalCommandDelivery
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.RiderDeliveryRow
import video.pose.core.interval.RunKey

private const val BASE_BACKOFF_MS = 1_000L
private const val MAX_BACKOFF_MS = 30_000L
// How long after its first offer a row still counts as unanswered.
private const val DELIVERY_EVIDENCE_HORIZON_MS = 120_000L
// Rows fetched per ledger page.
private const val PAGE_ROWS = 128
// Time a single quantum may spend offering rows.
private const val LANE_QUANTUM_BUDGET_MS = 10_000L

class ControlSync(
    private val rows: Rows,
    private val foreground: () -> Foreground?,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit,
    private val lanes: Map<Lane, Runner>,
) {

    // Ledger cursor: the next page holds rows older than this. Long.MAX_VALUE starts a
    // new pass from the newest row.
    private var rtmBefore = 0L
    // Per-camera pacing for offers.
    private class Gate(
        var backoffMs: Long = 0L,
        // Nothing is offered to this camera before this time, unless it is a safety row.
        var notBefore: Long = Long.MIN_VALUE,
    )
    private val rtmGates = HashMap<String, Gate>()
    // Cameras that got a non-safety offer during the current pass.
    private val rtmOpen = HashSet<String>()
    // Cameras with at least one unanswered row during the current pass.
    private val rtmOwed = HashSet<String>()
    // Rows already offered, keyed by command and camera.
    private val rtmPublished = HashSet<Pair<IntervalCommandKey, String>>()

    // When each row was first seen as unanswered.
    private val rtmFirstOffered = HashMap<Pair<IntervalCommandKey, String>, Long>()
    private var rtmUnanswered = 0
    // Rows handled during the current pass.
    private val rtmSeen = HashSet<Pair<IntervalCommandKey, String>>()
    // Camera and run pairs with a pending END; BEGINs for them are not offered.
    private val rtmEnding = HashSet<Pair<String, RunKey>>()

    /**
     * Offers rows that no camera has answered over RTM, page by page from the newest,
     * bounded by a per-quantum time budget and per-camera backoff.
     */
    private suspend fun rtmQuantum(): LaneOutcome {
        val runtime = foreground() ?: return LaneOutcome.Idle
        val sender = runtime.rtm ?: return LaneOutcome.Idle
        if (!runtime.rtmConnected()) {
            // Start a fresh pass once the connection is back.
            rtmBefore = Long.MAX_VALUE
            // Unanswered rows get a full horizon again after reconnecting.
            rtmFirstOffered.clear()
            return LaneOutcome.Idle
        }
        // A new pass starts with clean per-pass state.
        if (rtmBefore == Long.MAX_VALUE) {
            rtmOpen.clear()
            rtmOwed.clear()
            rtmUnanswered = 0
            rtmSeen.clear()
            rtmEnding.clear()
            // Gates, and so backoff, reset only when the lane is urgent.
            if (lanes.getValue(Lane.RTM).urgent) rtmGates.clear()
        }
        val now = nowMs()
        val page = rows.ledger.newest(rtmBefore, PAGE_ROWS)
        // Safety rows are checked on every page, ahead of the page itself.
        val safety = rows.ledger.newestSafety(PAGE_ROWS)
        val unanswered = ArrayList<RiderDeliveryRow>()
        // One row per command and target camera.
        val seenRows = HashSet<Pair<IntervalCommandKey, String>>()
        // Safety rows come first, so a duplicate on the page is dropped in their favour.
        for (row in (safety + page).filter { seenRows.add(it.intent.commandKey to it.intent.targetCameraId) }) {
            if (row.intent.targetCameraId == runtime.deviceId) continue
            if (rows.cameraResult(row.intent) == null) unanswered.add(row)
        }
        // Ends are collected over all unanswered rows first, so a BEGIN is held even when its END
        // sorts after it.
        for (row in unanswered) {
            val command = command(row.intent)
            if (command is EndInterval) {
                rtmEnding.add(row.intent.targetCameraId to command.plan.key)
            }
        }
        val candidates = unanswered.filter { row ->
            val intent = row.intent
            val interval = command(intent) as? BeginInterval
            val backendAccepted = rows.ledger.backendAccepted(
                intent.commandKey,
                intent.targetCameraId,
            )
            // A BEGIN is held back when it is not offerable or its run has a pending END.
            backendAccepted && (interval == null || (
                runtime.offerable(interval) &&
                    (intent.targetCameraId to interval.plan.key) !in rtmEnding
                )
            )
        }
        val failed = HashSet<String>()
        var spared = false
        for (row in candidates.sortedBy { it.ordinal }) {
            val camera = row.intent.targetCameraId
            val key = row.intent.commandKey to camera
            // Safety rows come back on every page and must be handled once per pass.
            if (key in rtmSeen) continue
            // Leave the rest for the next quantum once the budget is spent.
            if (nowMs() - now >= LANE_QUANTUM_BUDGET_MS) {
                spared = true
                break
            }
            rtmSeen.add(key)
            val publishedAt = rtmFirstOffered.getOrPut(key) { now }
            // The first sighting stamps now; from 120000 ms later (e.g. first at 5000, now 125000)
            // the row is neither offered nor counted as unanswered.
            if (now - publishedAt >= DELIVERY_EVIDENCE_HORIZON_MS) continue
            rtmUnanswered++
            rtmOwed.add(camera)
            val gate = rtmGates.getOrPut(camera) { Gate() }
            // Safety rows not yet published pass the camera's gate.
            val lateActive = command(row.intent).safety() && key !in rtmPublished
            // A camera opened earlier in this pass keeps taking rows even though its notBefore was
            // just pushed forward.
            val owed = camera !in failed && (
                lateActive || camera in rtmOpen || now >= gate.notBefore
            )
            if (!owed) continue
            // The first non-safety offer to a camera in this pass widens its backoff.
            if (!lateActive && rtmOpen.add(camera)) {
                // Backoff runs 1000, 2000, 4000, 8000, 16000 ms, then is capped at 30000.
                val grown = if (gate.backoffMs == 0L) {
                    BASE_BACKOFF_MS
                } else {
                    min(gate.backoffMs * 2, MAX_BACKOFF_MS)
                }
                gate.backoffMs = grown
                gate.notBefore = now + grown
            }
            // A camera first reached by a safety row gets the base backoff, so its non-safety rows
            // are gated.
            if (lateActive && gate.notBefore == Long.MIN_VALUE) {
                gate.backoffMs = BASE_BACKOFF_MS
                gate.notBefore = now + BASE_BACKOFF_MS
            }
            try {
                val delivery = IntervalCommandDelivery(row.intent.proof)
                sender.send(camera, delivery)
                rtmPublished.add(key)
                log("rtm offered ${describe(row.intent)}")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // This camera is not tried again this quantum.
                failed.add(camera)
                // A failed safety row is marked published so it cannot bypass the gate again; its
                // camera then waits at least one backoff.
                if (lateActive) {
                    rtmPublished.add(key)
                    if (gate.backoffMs == 0L) {
                        gate.backoffMs = BASE_BACKOFF_MS
                    }
                    gate.notBefore = max(gate.notBefore, now + gate.backoffMs)
                }
            }
        }
        // The cursor is left in place, so the same page is fetched again next quantum; rtmSeen
        // skips the rows already handled.
        if (spared) return LaneOutcome.Continue
        // A short page is the oldest one; a full page may have older rows behind it.
        if (page.size == PAGE_ROWS) {
            // Continue with the next older page.
            rtmBefore = page.last().ordinal
            return LaneOutcome.Continue
        }
        // The pass is over; the next one starts from the newest row.
        rtmBefore = Long.MAX_VALUE
        // Keep only the state the rows of this pass still need.
        rtmPublished.retainAll(rtmSeen)
        rtmFirstOffered.keys.retainAll(rtmSeen)
        rtmGates.keys.retainAll(rtmOwed)
        if (rtmUnanswered == 0) return LaneOutcome.Idle
        // Retry when the earliest gate opens, but not sooner than a second from now.
        val waitUntil = rtmGates.values.minOf { it.notBefore }
        return LaneOutcome.Unanswered(
            "$rtmUnanswered accepted without a camera result",
            max(waitUntil - nowMs(), 1_000L),
        )
    }
}
