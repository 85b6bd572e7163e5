package video.pose.core.rider

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import video.pose.core.control.ControlSession

internal suspend fun RiderCore.replayTargets(targets: List<Pair<RiderCore.Peer, ControlSession>>) {
        coroutineScope {
            targets.forEach { (peer, _) ->
                launch {
                    // Push the pending marker assignments to each peer.
                    // Independent per peer, so run them in parallel.
                    runCatching {
                        // Each failure is swallowed, so one peer's error cannot cancel its
                        // siblings in the scope; the call returns only after every launch
                        // finishes.
                        deliverMarks(peer.cameraId)
                    }
                }
            }
        }
    }
