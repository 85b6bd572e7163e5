/*
 * Answers upload-row queries from database DAOs; every member delegates to mediaIndexDao, and the
 * optional camera id only changes when counts re-emit.
 */
package video.pose.app.media.originals

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import video.pose.app.interval.PoseV2Database
import video.pose.app.media.AttentionOriginalRow
import video.pose.app.media.OriginalUploadCounts

class RoomUploadRows internal constructor(
    private val db: PoseV2Database,
    private val cameraId: String? = null,
) : UploadRows {
    /**
     * With a camera id, combine re-emits the latest counts whenever that camera's journal revision
     * changes, drops the revision value, and emits nothing until both flows have produced once.
     */
    override val counts: Flow<OriginalUploadCounts> get() = cameraId?.let {
        combine(db.mediaIndexDao().originalUploadCounts(), db.cameraJournalDao().observeRevision(it)) { c, _ -> c }
    } ?: db.mediaIndexDao().originalUploadCounts()

    override suspend fun nextRunnable(limit: Int): List<String> = db.mediaIndexDao().runnableOriginalIds(limit)

    override suspend fun attention(afterOrdinal: Long, limit: Int): List<AttentionOriginalRow> =
        db.mediaIndexDao().attentionOriginals(afterOrdinal, limit)
}
