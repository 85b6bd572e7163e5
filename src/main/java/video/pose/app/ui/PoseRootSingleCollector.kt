/*
 * Passes each list downstream as its single element, or as null when the list is empty or has more
 * than one entry.
 */
package video.pose.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class PoseRootSingleCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        collector.emit(value.singleOrNull())
    }
}
