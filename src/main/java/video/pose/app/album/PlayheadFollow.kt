package video.pose.app.album

import kotlin.math.abs

/**
 * The playhead-follow policy: given the controlling device's [Anchor] and this device's [Local]
 * identity and clock, decide whether to do nothing, wait, seek, or take over the whole anchor.
 *
 * Threshold values are not part of the core; callers pass [Tolerances] ([VOICEOVER] and [WATCH]
 * are the provided presets).
 */
object PlayheadFollow {

    /**
     * Ignore and seek bands are equal here, so while playing any drift of 150 ms or more seeks at
     * once (spacing permitting) and never waits.
     */
    val VOICEOVER = Tolerances(150L, 150L, 1000L)

    /**
     * Playing drift from 180 up to 400 ms waits; only 400 ms or more seeks, at most once per 3 s.
     */
    val WATCH = Tolerances(180L, 400L, 3000L)

    /**
     * The controlling device's position anchor: media [sourcePtsUs] of [streamId] at wall clock
     * [atMs]; when [playing], position = source + (now − atMs) × [speed].
     */
    data class Anchor(
        val cameraId: String,
        val streamId: String,
        val sourcePtsUs: Long,
        val playing: Boolean,
        val speed: Float,
        val atMs: Long
    ) {
        /** Anchor-extrapolated position at local wall clock [nowMs]; frozen when paused, never
         *  negative, and capped at [endUs] when that is a positive value. */
        fun positionUsAt(nowMs: Long, endUs: Long? = null): Long {
            // A local clock behind atMs counts as no elapsed time, not negative movement.
            val elapsedMs = if (playing) (nowMs - atMs).coerceAtLeast(0L) else 0L
            // Milliseconds become microseconds, scaled by speed in floating point: 200 ms at speed
            // 1.5 adds 300000 µs.
            val moved = (sourcePtsUs + ((1000 * elapsedMs).toDouble() * speed).toLong()).coerceAtLeast(0L)
            // A null, zero or negative endUs leaves the position uncapped.
            return if (endUs != null && endUs > 0L) moved.coerceAtMost(endUs) else moved
        }
    }

    /** This device's own identity + media clock. */
    data class Local(
        val cameraId: String,
        val streamId: String?,
        val sourcePtsUs: Long?,
        val playing: Boolean,
        val speed: Float
    )

    /**
     * Deadband thresholds, milliseconds.
     *
     * @property ignoreMs drift below which nothing is done.
     * @property seekMs while playing, drift below this waits instead of seeking.
     * @property spacingMs minimum gap between successive play-time seeks.
     */
    data class Tolerances(val ignoreMs: Long, val seekMs: Long, val spacingMs: Long)

    sealed interface Action {
        /** Drift is inside the ignore deadband: do nothing. */
        data object None : Action

        /** Seek the local player to [ptsUs]. */
        data class Seek(val ptsUs: Long) : Action

        /** No local position yet, drift still in the seek band, or a seek happened too recently. */
        data object Wait : Action

        /** Local identity, play state or speed doesn't match: take the whole [anchor] at [ptsUs]. */
        data class Whole(val anchor: Anchor, val ptsUs: Long) : Action
    }

    /**
     * Decide this frame's action for [anchor] at [nowMs] given the [local] identity/clock, with the
     * target position extrapolated from the anchor (capped at [endUs]).
     */
    fun decide(
        anchor: Anchor,
        local: Local?,
        nowMs: Long,
        lastCorrectionAtMs: Long?,
        tolerances: Tolerances,
        endUs: Long? = null
    ): Action = decideAt(anchor.positionUsAt(nowMs, endUs), anchor, local, nowMs, lastCorrectionAtMs, tolerances)

    /**
     * [decide] against an already-extrapolated [targetUs].
     */
    fun decideAt(
        targetUs: Long,
        anchor: Anchor,
        local: Local?,
        nowMs: Long,
        lastCorrectionAtMs: Long?,
        tolerances: Tolerances
    ): Action {
        // Only a matching camera, stream, play state and speed earns a convergence decision.
        if (local == null ||
            local.cameraId != anchor.cameraId ||
            local.streamId != anchor.streamId ||
            local.playing != anchor.playing ||
            local.speed != anchor.speed
        ) {
            // Mismatch: forward the whole anchor instead of steering toward it.
            return Action.Whole(anchor, targetUs)
        }

        // Identity matches but no position is known yet, so there is nothing to measure drift
        // against.
        val localPtsUs = local.sourcePtsUs ?: return Action.Wait
        // Integer division truncates: 150999 µs of drift counts as 150 ms.
        val driftMs = abs(targetUs - localPtsUs) / 1000
        if (driftMs < tolerances.ignoreMs) return Action.None

        // Paused seeks skip both the seek band and the spacing check.
        if (!anchor.playing) return Action.Seek(targetUs) // paused: land on the target

        if (driftMs < tolerances.seekMs) return Action.Wait
        // Spacing limits how often successive play-time seeks may fire.
        if (lastCorrectionAtMs != null && nowMs - lastCorrectionAtMs < tolerances.spacingMs) {
            return Action.Wait
        }
        return Action.Seek(targetUs)
    }
}
