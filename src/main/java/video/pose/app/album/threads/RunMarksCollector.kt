/*
 * Adapts untyped upstream values to one run's marks for a downstream collector.
 */
package video.pose.app.album.threads

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.RunKey
import video.pose.app.album.RunMark

class RunMarksCollector<T>(
    private val collector: FlowCollector<List<RunMark>>,
    private val run: RunKey,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a Map throws ClassCastException.
        val map = value as Map<RunKey, List<RunMark>>
        // A run missing from the map yields an empty list.
        collector.emit(map[run] ?: emptyList())
    }
}
