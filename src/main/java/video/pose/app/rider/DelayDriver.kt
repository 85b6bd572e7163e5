/*
 * Keeps a player pane trailing the newest point of a growing recording by the scheduler's delay.
 * Pane events enter through changed(), which resets placement on a new segment, feeds the newest
 * end to the scheduler and runs step(). Step first seeks and polls until the playhead lands, then
 * turns new stalls into delay bumps and applies each plan's rate, rescheduling itself through
 * setTimer. At most one timer is pending, since step, pause and stop cancel the previous one
 * first. While paused or after stop(), changed() and step() return at once.
 */
package video.pose.app.rider

import kotlin.math.abs

class DelayDriver(
    private val pane: DelayPane,
    private val nowMs: () -> Long,
    private val setTimer: (delayMs: Long, fire: () -> Unit) -> (() -> Unit),
    private val scheduler: DelayScheduler = DelayScheduler(),
    private val onShown: (Shown) -> Unit = {},
    private val onEnded: () -> Unit = {},
) {
    data class Shown(val delay: Int, val buffering: Boolean)

    // Starts as buffering with the scheduler's delay rounded, so a 4.0 s delay shows 4.
    var shown: Shown = Shown(Math.round(scheduler.delay).toInt(), buffering = true)
        private set

    private var segment: Int? = null
    private var aiming = 0.0
    private var placedAtMs: Long? = null
    private var confirmed = false
    private var ended = false
    private var cancelTimer: (() -> Unit)? = null
    // Baseline stall count; only stalls counted beyond it reach the scheduler.
    private var stalls = pane.stalls()
    private var pausedAtMs: Long? = null
    private var stopped = false

    private fun publish(next: Shown) {
        if (next != shown) {
            shown = next
            onShown(next)
        }
    }

    fun pause() {
        if (stopped || pausedAtMs != null) return
        pausedAtMs = nowMs()
        cancelTimer?.invoke()
        cancelTimer = null
    }

    fun resume() {
        val since = pausedAtMs ?: return
        pausedAtMs = null
        if (stopped) return
        // After more than 30 s away, the old position and arrival samples are stale, so placement
        // starts over.
        if (nowMs() - since > AWAY_MS) {
            placedAtMs = null
            confirmed = false
            scheduler.newSegment()
        }
        changed()
    }

    fun changed() {
        if (stopped || pausedAtMs != null) return
        // A recording that grows again after ending is treated as a fresh start.
        if (ended && pane.growing()) {
            ended = false
            placedAtMs = null
            confirmed = false
            segment = null
            scheduler.newSegment()
        }
        val newest = pane.newestS()
        val current = pane.segment()
        if (current != null && (segment == null || current != segment)) {
            // The first segment seen keeps the samples; only a switch between segments clears
            // them.
            if (segment != null) scheduler.newSegment()
            segment = current
            placedAtMs = null
            confirmed = false
        }
        if (newest != null) scheduler.arrive(nowMs(), newest)
        step()
    }

    private fun step() {
        cancelTimer?.invoke()
        cancelTimer = null
        if (stopped || pausedAtMs != null) return
        val newest = pane.newestS() ?: return
        val start = pane.startS() ?: return
        val playhead = pane.playheadS() ?: return
        val now = nowMs()

        if (placedAtMs == null) {
            // With delay 4.0, newest 100 and start 98, the aim is 98, never before the start.
            aiming = maxOf(start, newest - scheduler.delay)
            placedAtMs = now
            pane.seekTo(aiming)
            waitForSeek()
            return
        }
        if (!confirmed) {
            if (abs(playhead - aiming) <= PLACED_S) {
                confirmed = true
            } else {
                // Reseeks only after 1.5 s unconfirmed, so a slow seek is not restarted on every
                // 300 ms poll.
                if (now - placedAtMs!! >= RETRY_MS) {
                    aiming = maxOf(start, newest - scheduler.delay)
                    placedAtMs = now
                    pane.seekTo(aiming)
                }
                waitForSeek()
                return
            }
        }

        val stallsNow = pane.stalls()
        repeat(maxOf(0, stallsNow - stalls)) { scheduler.stalled() }
        stalls = stallsNow

        val growing = pane.growing()
        // The end is handled once per run: the rate goes back to 1 and onEnded fires only on the
        // first detection.
        if (!growing && (pane.atEnd() || playhead >= newest - END_S)) {
            if (!ended) {
                ended = true
                pane.setRate(1.0)
                onEnded()
            }
            return
        }

        val plan = scheduler.plan(now, playhead, newest, ended = !growing)
        publish(Shown(Math.round(plan.delay).toInt(), plan.buffering))
        pane.setRate(plan.rate)
        // A null nextMs leaves no timer, so the next changed() call drives the following step.
        plan.nextMs?.let { ms -> cancelTimer = setTimer(ms) { step() } }
    }

    private fun waitForSeek() {
        cancelTimer = setTimer(SEEK_LOOK_MS) { step() }
    }

    fun stop() {
        stopped = true
        cancelTimer?.invoke()
        cancelTimer = null
        pane.release()
    }

    private companion object {
        const val END_S = 0.15
        const val AWAY_MS = 30_000L
        const val SEEK_LOOK_MS = 300L
        const val PLACED_S = 1.5
        const val RETRY_MS = 1500L
    }
}
