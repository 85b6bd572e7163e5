/*
 * Bridges media-index stream veto rows to the cloud veto store: it maps unacknowledged rows into
 * StreamTimingVeto values, passes acknowledgements back through the same veto store, and reads the
 * acknowledged count straight from the database.
 */
package video.pose.app.media.originals

import video.pose.app.interval.PoseV2Database
import video.pose.app.media.RoomMediaIndex
import video.pose.core.cloud.StreamTimingVeto
import video.pose.core.cloud.StreamTimingVetoStore
import video.pose.core.media.StreamVetoStore

/** Adapts the Room-backed stream veto rows to the cloud stream timing veto store. */
internal class RoomStreamTimingVetoStore(
    private val db: PoseV2Database,
    private val vetoes: StreamVetoStore = RoomMediaIndex(db)
) : StreamTimingVetoStore {
    /**
     * The cursor and limit pass through unchanged, and each row's invalid reason is sent in its
     * wire form.
     */
    override suspend fun unacknowledged(afterStreamId: String, limit: Int): List<StreamTimingVeto> =
        vetoes.unacknowledgedStreamVetoes(afterStreamId, limit).map { row ->
            StreamTimingVeto(
                streamId = row.streamId,
                cameraId = row.cameraId,
                reason = row.invalid.reason.wire
            )
        }

    override suspend fun markAcknowledged(streamId: String, atEpochMs: Long) {
        vetoes.acknowledgeStreamVeto(streamId, atEpochMs)
    }

    /**
     * This count queries the DAO directly, so a substituted vetoes store does not change it.
     */
    override suspend fun acknowledgedCount(): Long =
        db.mediaIndexDao().streamTimingInvalidAckCount()
}
