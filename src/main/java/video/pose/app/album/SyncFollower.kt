package video.pose.app.album

import kotlin.math.abs

/**
 * Per-endpoint follower: holds the stateful machinery ([EndpointSync]'s pure
 * `plan` has no memory; drift needs two samples in time) and turns one
 * endpoint's facts into the command its player needs. One instance per player.
 *
 * A presenter never corrects drift; it only asks to resume when not playing.
 */
class SyncFollower(private val presenter: Boolean) {

    private var epoch: Long? = null
    private var phaseWas: SyncPhase? = null
    /** Last rate pushed to the player, so a command only carries a changed rate. */
    private var lastRate: Float? = null
    private val drift = DriftController()

    /**
     * Clearing epoch makes the next step count as a fresh epoch, and clearing lastRate makes it
     * re-send the rate.
     */
    fun reset() {
        epoch = null
        phaseWas = null
        lastRate = null
        drift.reset()
    }

    /**
     * Decide this tick's correction.
     *  - [sync]   the session slice (must not be null).
     *  - [mapUs]  offset added to a server position to get the local one.
     *  - [nowServerMs] the session's clock.
     *  - [nowLocalMs]  the local clock used by the drift window.
     *  - [endUs]  the watched episode's end; null = unknown yet.
     *  - [baseSpeed] the watched rate; defaults to sync.speed.
     */
    fun step(
        sync: WatchSync,
        mapUs: Long,
        nowServerMs: Long,
        nowLocalMs: Long,
        f: FollowFacts,
        endUs: Long? = null,
        baseSpeed: Float = sync.speed
    ): SyncCommand {
        // Seeks in the hold and arm states are only issued on the first tick of a new epoch.
        val freshEpoch = epoch == null || sync.epoch != epoch
        // Stored only after freshEpoch is computed; doing it first would make every tick look like
        // the same epoch.
        epoch = sync.epoch
        phaseWas = sync.phase

        val plan = EndpointSync.plan(sync, nowServerMs, f.ready, endUs)
        val command = when (plan) {
            is EndpointPlan.Hold -> {
                // Bias the HELD target ahead when SCHEDULED has already passed
                // (joining late), else every endpoint parks at the same
                // possibly-stale anchor.
                val startAt = sync.startAtMs
                val early = sync.phase == SyncPhase.SCHEDULED &&
                        startAt != null && nowServerMs >= startAt
                // Joining late: park LATE_JOIN_AHEAD_MS past now, so playback starting from there
                // can catch the anchor.
                val anchorServer = if (early) {
                    sync.positionAt(nowServerMs + LATE_JOIN_AHEAD_MS, endUs)
                } else {
                    plan.positionUs
                }
                // Server position to local. For example, 10_000_000 server plus mapUs 250_000
                // gives 10_250_000 local.
                val targetUs = anchorServer + mapUs
                // A paused session uses a tighter, frame-exact epsilon.
                val eps = if (sync.desiredPlaying) SEEK_EPSILON_US else PAUSED_SEEK_EPSILON_US
                // Off by 0.3 s: a playing session (0.5 s epsilon) skips the seek, a paused one (40
                // ms) seeks.
                val seek = if (freshEpoch && abs(f.localUs - targetUs) > eps) targetUs else null
                // Sends the rate only when it differs from the last one pushed, and records it.
                val rate = if (lastRate != baseSpeed) baseSpeed.also { lastRate = it } else null
                SyncCommand(pause = f.playing, seekToUs = seek, rate = rate)
            }
            is EndpointPlan.Arm -> {
                val targetUs = plan.positionUs + mapUs
                SyncCommand(
                    pause = f.playing,
                    seekToUs = if (freshEpoch && abs(f.localUs - targetUs) > SEEK_EPSILON_US) targetUs else null,
                    armAtServerMs = plan.startAtMs,
                    rate = if (lastRate != baseSpeed) baseSpeed.also { lastRate = it } else null
                )
            }
            is EndpointPlan.Play -> {
                val targetUs = plan.targetUs + mapUs
                if (presenter) {
                    // Presenters never correct drift; they only resume when not playing.
                    SyncCommand(play = !f.playing)
                } else {
                    // Drift is in ms and positive when the player is behind. For example, target
                    // 2_000_000 minus local 1_700_000 gives 300.
                    when (val d = drift.decide((targetUs - f.localUs) / 1000, baseSpeed, nowLocalMs, f.buffering, f.targetBuffered, targetUs)) {
                        is DriftAction.Seek -> {
                            // A seek always re-sends the base rate.
                            val speed = baseSpeed.also { lastRate = it }
                            SyncCommand(seekToUs = d.ptsUs, play = !f.playing, rate = speed)
                        }
                        is DriftAction.Rate -> {
                            val r = if (d.rate != lastRate) d.rate.also { lastRate = it } else null
                            SyncCommand(play = !f.playing, rate = r)
                        }
                        DriftAction.None -> SyncCommand(play = !f.playing)
                    }
                }
            }
        }
        return command
    }

    companion object {
        /** Seek only when the local position is off by more than this. */
        const val SEEK_EPSILON_US = 500_000L

        /** The paused case, frame-exact. */
        const val PAUSED_SEEK_EPSILON_US = 40_000L
        /**
         * In ms on the session's clock, not µs like the epsilons.
         */
        const val LATE_JOIN_AHEAD_MS = 5_000L
    }
}
