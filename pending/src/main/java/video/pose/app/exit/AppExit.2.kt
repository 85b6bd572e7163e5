package video.pose.app.exit

import video.pose.core.interval.BeginInterval
import video.pose.core.interval.CameraSnapshot
import video.pose.core.interval.CommandDisposition
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.SensorPhase

/** Recording while stopping is still on or while a begin command is still pending time. */
fun recordingOn(snapshot: CameraSnapshot): Boolean =
    stoppingOn(snapshot) || snapshot.commands.values.any {
        // A begin command still waiting for time keeps this true even when no phase or interval is
        // live.
        it.command is BeginInterval &&
            it.result.disposition ==
            CommandDisposition.PENDING_TIME
    }

/** The sensor is in a live phase or an interval is still pending time or accepted. */
fun stoppingOn(snapshot: CameraSnapshot): Boolean =
    snapshot.state.phase in LIVE_PHASES ||
        snapshot.intervals.values.any {
            it.status == IntervalStatus.PENDING_TIME ||
                it.status == IntervalStatus.ACCEPTED
        }

/**
 * Any phase outside this set counts as stopped unless an interval is pending time or accepted.
 */
private val LIVE_PHASES = setOf(
    SensorPhase.START_REQUESTED,
    SensorPhase.RECORDING,
    SensorPhase.STOP_REQUESTED,
)
