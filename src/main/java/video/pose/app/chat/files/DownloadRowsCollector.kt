/*
 * Turns each emitted list of transfer rows into one row per file id and emits that map downstream.
 */
package video.pose.app.chat.files

import kotlinx.coroutines.flow.FlowCollector

internal class DownloadRowsCollector(
    private val downstream: FlowCollector<Map<String, ChatFileTransferRow>>,
) : FlowCollector<List<ChatFileTransferRow>> {
    override suspend fun emit(value: List<ChatFileTransferRow>) {
        val grouped = value.groupBy { it.fileId }
        // groupBy never yields an empty group, so first() always finds a row when no down row
        // exists.
        downstream.emit(grouped.mapValues { (_, rows) ->
            rows.firstOrNull { it.direction == "down" } ?: rows.first()
        })
    }
}
