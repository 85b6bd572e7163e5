/*
 * Filters a Boolean flow to its true values. Each `collect` call collects the source again through
 * a new `TrueFilterCollector`.
 */
package video.pose.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 只放行 true 值的流。
 */
internal class TrueFilterFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) = source.collect(TrueFilterCollector(collector))
}
