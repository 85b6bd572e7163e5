/*
 * Forwards the single row of each upstream list to the collector, or null otherwise.
 */
package video.pose.app.rider

import kotlinx.coroutines.flow.FlowCollector

class SingleRowMapCollector<T>(
    private val collector: FlowCollector<String?>
) : FlowCollector<T> {
    /**
     * ["a"] emits "a", while [] and ["a","b"] both emit null.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) = collector.emit((value as List<String>).singleOrNull())
}
