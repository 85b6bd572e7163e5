package video.pose.app.control

import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Launches one runner loop for every entry in [ControlSync.lanes] under a supervisor scope.
 */
suspend fun ControlSync.startLanes(conditions: () -> ControlSync.Conditions): Unit = supervisorScope {
    for (runner in lanes.values) {
        // Under supervisorScope, one failing loop leaves the others running; start returns once
        // all end.
        launch {
            runner.loop(conditions)
        }
    }
}
