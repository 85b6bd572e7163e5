package video.pose.app.chat.files

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The per-file row projection: a file's first "down" row if it has one,
 * else its first row.
 */
internal fun Flow<List<ChatFileTransferRow>>.aggregateDownloadsByFile(): Flow<Map<String, ChatFileTransferRow>> {
    return object : Flow<Map<String, ChatFileTransferRow>> {
        override suspend fun collect(collector: FlowCollector<Map<String, ChatFileTransferRow>>) {
            // Each collect subscribes upstream anew, wrapping that collector in its own
            // DownloadRowsCollector.
            this@aggregateDownloadsByFile.collect(DownloadRowsCollector(collector))
        }
    }
}
