/*
 * Streams upload counts and fetches batches capped by limit: runnable entries as strings, and
 * attention rows after a given ordinal.
 */
package video.pose.app.media.originals

import kotlinx.coroutines.flow.Flow
import video.pose.app.media.AttentionOriginalRow
import video.pose.app.media.OriginalUploadCounts

interface UploadRows {
    val counts: Flow<OriginalUploadCounts>

    suspend fun nextRunnable(limit: Int): List<String>

    suspend fun attention(afterOrdinal: Long, limit: Int): List<AttentionOriginalRow>
}
