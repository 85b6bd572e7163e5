/*
 * Sends one peer a start-run for the run's id and startAt over its control session.
 */
package video.pose.core.rider

import video.pose.core.control.ControlSession
import video.pose.core.model.Run
import video.pose.core.model.SnowSession

internal suspend fun startRunOnPeer(
    core: RiderCore,
    cs: ControlSession,
    p: RiderCore.Peer,
    s: SnowSession,
    run: Run,
    startAt: Long,
) {
    core.sendStartRun(cs, p, s, run.runId, startAt)
}
