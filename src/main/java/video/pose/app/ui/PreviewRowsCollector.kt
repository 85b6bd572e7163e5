package video.pose.app.ui

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.interval.PreviewLeaseRow

// Publishes each emitted list of active preview leases as the produced state.
internal class PreviewRowsCollector(
    private val scope: ProduceStateScope<List<PreviewLeaseRow>>,
) : FlowCollector<List<PreviewLeaseRow>> {
    /**
     * Each emission replaces the whole list, so the state always shows the latest emitted list.
     */
    override suspend fun emit(value: List<PreviewLeaseRow>) {
        scope.value = value
    }
}
