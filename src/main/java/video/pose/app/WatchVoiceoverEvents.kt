package video.pose.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.combine

// Signals a change whenever any of the watched sources emits.
private suspend fun CoroutineScope.watchVoiceoverEvents(
  graph: AppGraph,
  changes: Channel<Unit>,
) {
  // combine stays silent until every source has emitted once, then fires on each later change.
  combine(
    graph._view,
    graph.activityVisible,
    graph.voiceoverLifetime.state,
    graph.watchPresence.changes,
    { _, _, _, _ -> },
  ).collect(WatchVoiceoverEventsCollector(changes))
}
