/*
 * Launches one coroutine per excluded peer, running the excluded job, and one per target peer,
 * running the target job, all for the same session, run and start time.
 */
package video.pose.core.rider

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import video.pose.core.control.ControlSession
import video.pose.core.model.Run
import video.pose.core.model.SnowSession
import video.pose.core.rider.RiderCore.Peer

// Excluded peers and arm targets are handled concurrently in one scope.
internal suspend fun armNextRunScope(
    excluded: List<Pair<Peer, ControlSession>>,
    targets: List<Pair<Peer, ControlSession>>,
    core: RiderCore,
    s: SnowSession,
    run: Run,
    startAt: Long,
) {
    // coroutineScope returns only after every launched job has finished; if one job throws, its
    // siblings are cancelled and the exception is rethrown to the caller.
    coroutineScope {
        excluded.forEach { (p, cs) -> launch { armNextRunExcludedJob(cs, core, s, p) } }
        targets.forEach { (p, cs) -> launch { armNextRunTargetJob(core, p, cs, s, run, startAt) } }
    }
}
