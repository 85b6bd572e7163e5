/*
 * Streams this device's active preview leases into produced Compose state.
 */
package video.pose.app.ui

import androidx.compose.runtime.ProduceStateScope
import video.pose.app.AppGraph
import video.pose.app.interval.PreviewLeaseRow

private suspend fun ProduceStateScope<List<PreviewLeaseRow>>.collectPreviewRows(graph: AppGraph) {
    // With no existing mount, nothing is observed and the state is left as it is.
    val mount = graph.existingMount() ?: return
    mount.db.previewLeaseDao().observeActive(mount.deviceId).collect(PreviewRowsCollector(this))
}
