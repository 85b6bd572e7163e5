package video.pose.app.ui

import video.pose.app.rider.RiderControl
import video.pose.core.interval.IntervalEndReason
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.RunKey
import video.pose.core.projection.RiderTargetPhase
import video.pose.core.projection.RiderViewPhase

/**
 * Rider-local mapping from a reduced control view to one-shot spoken cues.
 */
internal class RecordingFeedback {
    private var previous: RiderControl.View? = null
    private var run: RunKey? = null
    private var lastSecond = Int.MAX_VALUE
    private var announcedRecording = 0
    private var announcedFailure = 0
    private var finished = false

    /**
     * Run and press count captured at the last baseline. Views of that run stay
     * silent until a newer press that requests an end arrives.
     */
    private var resumedRun: RunKey? = null
    private var resumedPresses = 0L
    private var waitingAnnounced = false

    private data class Fact(
        val phase: RiderTargetPhase?,
        val observed: Boolean,
        val terminal: IntervalStatus?,
        val refused: Boolean,
        val endReason: IntervalEndReason?,
    )

    private fun facts(v: RiderControl.View): List<Fact> =
        when {
            v.targets.isNotEmpty() ->
                v.targets.values.map {
                    Fact(it.phase, it.observedFrame, it.terminal, it.refusal != null, it.endReason)
                }
            v.run != null ->
                // Without per-target statuses the view itself describes a single target.
                listOf(Fact(v.targetPhase, v.observedFrame, v.terminal, v.cameraRefused != null, v.endReason))
            else -> emptyList()
        }

    companion object {
        private val confirmedTerminal = setOf(
            IntervalStatus.ENDED,
            IntervalStatus.CANCELLED,
            IntervalStatus.FAILED,
            IntervalStatus.INTERRUPTED,
        )
    }

    fun update(v: RiderControl.View): List<RecordingCue> {
        // Invalid views are dropped without touching any state.
        if (!v.valid) return emptyList()
        if (v.presses == 0L) {
            baseline(v)
            return emptyList()
        }
        if (v.run == null) {
            baseline(v)
            return emptyList()
        }

        // Views of the baselined run stay silent, but previous still tracks them so the
        // end-request check later compares against the latest view.
        if (v.run == resumedRun) {
            if (v.presses > resumedPresses && v.endRequested) {
                resumedRun = null
            } else {
                previous = v
                return emptyList()
            }
        }

        val old = previous
        previous = v
        // With no earlier view to compare, this view becomes the baseline and nothing is
        // announced.
        if (old == null) {
            baseline(v)
            return emptyList()
        }

        val cues = mutableListOf<RecordingCue>()
        // Per-run announcement state is reset once, on the first view of a different run.
        val newRun = v.run != run
        if (newRun) {
            run = v.run
            lastSecond = Int.MAX_VALUE
            announcedRecording = 0
            announcedFailure = 0
            finished = false
            waitingAnnounced = false
            unconfirmedAnnounced = false
        }
        if (newRun && v.phase == RiderViewPhase.COUNTDOWN && !v.endRequested) {
            cues += RecordingCue(s("Countdown started.", "倒计时。"), RecordingCue.Kind.COUNTDOWN)
        }
        // Announce the end request as soon as it appears, before any terminal is reported.
        if (v.endRequested && (newRun || !old.endRequested)) {
            // Within a run, uses the old phase because the view that first carries the end request
            // may already have left COUNTDOWN; a new run has no earlier view of its own.
            cues += if ((if (newRun) v.phase else old.phase) == RiderViewPhase.COUNTDOWN) {
                RecordingCue(s("Cancelling the countdown.", "正在取消。"), RecordingCue.Kind.WAITING)
            } else {
                RecordingCue(s("Stopping. Waiting for confirmation.", "正在停止。"), RecordingCue.Kind.WAITING)
            }
        }

        // Rounds up to whole seconds: 2001 ms gives 3, 2000 ms gives 2, 1 ms gives 1, and 0 gives
        // 0, which is never spoken.
        val remaining = v.countdownRemainingMs?.let { (999L + it) / 1000 }?.toInt()
        // A tick is spoken only when the second drops below the last one spoken, so each of 3, 2
        // and 1 is said at most once per run.
        if (!v.endRequested && v.phase == RiderViewPhase.COUNTDOWN && remaining != null &&
            remaining in 1..3 && remaining < lastSecond
        ) {
            cues += RecordingCue(s("{n}", "{n}", "n" to remaining.toString()), RecordingCue.Kind.TICK)
            lastSecond = remaining
        }

        val rows = facts(v)
        val total = rows.size
        val recording = rows.count { it.observed && it.phase == RiderTargetPhase.RECORDING_OBSERVED && it.terminal == null }
        val failures = rows.count { it.refused || it.terminal in setOf(IntervalStatus.FAILED, IntervalStatus.INTERRUPTED) }
        if (!v.endRequested && (recording > announcedRecording || failures > announcedFailure)) {
            cues += RecordingCue(
                when {
                    total == 1 && failures > 0 -> s("Recording failed.", "录制失败。")
                    total == 1 -> s("Recording started.", "开始录制。")
                    failures > 0 -> s(
                        "{recording} of {total} phones confirmed recording. {failed} failed.",
                        "{total}台手机，{recording}台开始录制。{failed}台失败。",
                        "recording" to recording, "total" to total, "failed" to failures,
                    )
                    else -> s(
                        "{recording} of {total} phones confirmed recording.",
                        "{total}台手机，{recording}台开始录制。",
                        "recording" to recording, "total" to total,
                    )
                },
                if (failures > announcedFailure) RecordingCue.Kind.WARNING else RecordingCue.Kind.START,
            )
        }
        // High-water marks: a count that drops and rises back to its earlier peak is not announced
        // again.
        announcedRecording = maxOf(announcedRecording, recording)
        announcedFailure = maxOf(announcedFailure, failures)

        if (!unconfirmedAnnounced && unconfirmed(v, rows)) {
            unconfirmedAnnounced = true
            cues += RecordingCue(s("Recording could not be confirmed on every phone.", "有手机没有确认，请检查。"), RecordingCue.Kind.WARNING)
        }

        // Announce only the first settlement of a run.
        val settled = total > 0 && rows.all { settled(it) }
        if (settled && !finished) {
            finished = true
            // Every target failed. Without an end request, this was already spoken as a failure
            // cue above, which only runs while no end is requested.
            if (failures >= total) {
                if (v.endRequested) {
                    cues += RecordingCue(s(
                        "Recording failed. No successful recording was confirmed.",
                        "录制失败，没有录到。",
                    ), RecordingCue.Kind.WARNING)
                }
            } else {
                cues += when {
                    rows.all { it.terminal == IntervalStatus.CANCELLED } -> RecordingCue(s("Recording cancelled.", "已取消。"), RecordingCue.Kind.STOP)
                    failures > 0 -> RecordingCue(s(
                        "Recording ended. {failed} of {total} phones failed.",
                        "录制结束，{total}台手机中有{failed}台失败。",
                        "failed" to failures, "total" to total,
                    ), RecordingCue.Kind.WARNING)
                    rows.all { it.endReason == IntervalEndReason.MAX_DURATION } -> RecordingCue(s("Recording stopped at the time limit.", "时间到，录制结束。"), RecordingCue.Kind.STOP)
                    else -> RecordingCue(s("Recording stopped.", "录制结束。"), RecordingCue.Kind.STOP)
                }
            }
        }

        return cues
    }

    /**
     * One-shot warning while an end request for the current run is not yet
     * settled and may still be retried.
     */
    fun stopWaiting(v: RiderControl.View): RecordingCue? {
        // Only for the run that update is tracking, never while that run is held back as resumed.
        if (!v.valid || v.run == resumedRun || v.run != run ||
            !v.endRequested || !v.canRetryEnd || finished || waitingAnnounced
        ) return null
        waitingAnnounced = true
        return RecordingCue(
            s(
                "Stop is not confirmed on every phone. Press again to retry.",
                "有手机还没停止，再按一次重试。",
            ),
            RecordingCue.Kind.WARNING,
        )
    }

    fun baseline(v: RiderControl.View) {
        if (!v.valid) {
            previous = null
            return
        }
        resumedRun = v.run
        resumedPresses = v.presses
        previous = v
        run = v.run
        // Starts from the current countdown second so a resumed countdown does not repeat ticks
        // already passed.
        lastSecond = v.countdownRemainingMs?.let { ((999L + it) / 1000).toInt() } ?: Int.MAX_VALUE
        val rows = facts(v)
        // Counts every observed target regardless of phase, so targets already observed at
        // baseline never produce a start cue.
        announcedRecording = rows.count { it.observed }
        announcedFailure = rows.count { it.refused || it.terminal in setOf(IntervalStatus.FAILED, IntervalStatus.INTERRUPTED) }
        // A ledger that is already settled must not be announced again.
        finished = rows.isNotEmpty() && rows.all { settled(it) }
        waitingAnnounced = false
        unconfirmedAnnounced = unconfirmed(v, rows)
    }

    /**
     * Re-baseline after a control handover without holding back later cues of
     * the current run.
     */
    fun handover(v: RiderControl.View) {
        // Clearing resumedRun lets update announce the current run's later changes at once.
        baseline(v)
        resumedRun = null
    }

    private var unconfirmedAnnounced = false

    /**
     * Recording could not be confirmed on some target: the view says so, or a
     * target expired without an observed frame.
     */
    private fun unconfirmed(v: RiderControl.View, rows: List<Fact>): Boolean =
        v.phase == RiderViewPhase.RECORDING_UNCONFIRMED ||
            rows.any { it.terminal == IntervalStatus.EXPIRED && !it.observed }

    private fun expiredRecorded(f: Fact) =
        f.terminal == IntervalStatus.EXPIRED && f.observed

    /**
     * An expiry counts as settled only after an observed frame; an expiry without one is reported
     * through unconfirmed instead.
     */
    private fun settled(f: Fact): Boolean =
        f.refused || f.terminal in confirmedTerminal || expiredRecorded(f)
}

/**
 * Speaks the count two with the preferred Chinese word; other values are
 * returned unchanged.
 */
internal fun spokenCount(value: Any?, lang: String): Any? =
    if (value == 2) {
        // Only an Int 2 matches; a Long or String "2" falls through unchanged.
        when (lang) {
            "zh-Hans" -> "两"
            "zh-Hant" -> "兩"
            else -> value
        }
    } else {
        value
    }

/**
 * Key action for a control view: END while an end is possible or retryable,
 * otherwise BEGIN when a run may begin.
 */
internal fun recordingKeyAction(v: RiderControl.View): RecordingKeyAction? =
    when {
        !v.valid || v.restartRequired -> null
        // END wins over BEGIN when both are allowed, and nothing is offered while a restart is
        // required.
        v.canRetryEnd || v.canEnd -> RecordingKeyAction.END
        v.canBegin -> RecordingKeyAction.BEGIN
        else -> null
    }
