/*
 * Maps each View from the source flow to its selected string, collecting the source separately for
 * every collector and keeping emission order, without dropping repeats.
 */
package video.pose.app.rider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SelectedViewFlow(private val source: Flow<RiderControl.View>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(object : FlowCollector<RiderControl.View> {
            override suspend fun emit(value: RiderControl.View) = collector.emit(value.selected)
        })
    }
}
