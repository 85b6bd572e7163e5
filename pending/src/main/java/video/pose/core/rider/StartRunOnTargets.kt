/*
 * Sends start-run to all target peers concurrently and returns only after every send finishes.
 */
package video.pose.core.rider

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import video.pose.core.control.ControlSession
import video.pose.core.model.Run
import video.pose.core.model.SnowSession

internal suspend fun startRunOnTargets(
    targets: List<Pair<RiderCore.Peer, ControlSession>>,
    core: RiderCore,
    s: SnowSession,
    run: Run,
    startAt: Long,
) {
    // One failing send cancels the others and is rethrown.
    coroutineScope {
        for ((p, cs) in targets) {
            launch { startRunOnPeer(core, cs, p, s, run, startAt) }
        }
    }
}
