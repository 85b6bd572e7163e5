/*
 * Saves VideoThreadItemRow values into video_thread_items_v1 through Room's EntityInsertAdapter.
 * createQuery supplies a thirty-column INSERT OR REPLACE statement, and bind copies one row's
 * fields into its placeholders before each execution. With OR REPLACE, writing an item that
 * conflicts with a stored row on its key replaces the whole stored row, so every column takes the
 * new value rather than being merged with the old one.
 */
package video.pose.app.album.threads

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class VideoThreadItemInsertAdapter: EntityInsertAdapter<VideoThreadItemRow>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `video_thread_items_v1` (`ns`,`threadId`,`kind`,`sourceId`," +
            "`riderId`,`sessionId`,`runId`,`ordinal`,`publicationSeq`,`origin`,`deleted`," +
            "`revision`,`sourceSeq`,`section`,`authorAccount`,`replyKind`,`replyId`," +
            "`mentionsJson`,`recordingType`,`anchorScope`,`cameraId`,`streamId`,`sourcePtsUs`," +
            "`endCameraId`,`endStreamId`,`endPtsUs`,`authorDevice`,`authorName`,`createdAtMs`," +
            "`durationMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
            "?,?)"
    /**
     * Each placeholder number is the 1-based position of its column in createQuery. Inserting or
     * moving a column shifts every index after it, and a mismatch would store values under the
     * wrong columns.
     */
    protected override fun bind(statement: SQLiteStatement, entity: VideoThreadItemRow) {
        statement.bindText(1, entity.ns)
        statement.bindText(2, entity.threadId)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.sourceId)
        statement.bindText(5, entity.riderId)
        statement.bindText(6, entity.sessionId)
        statement.bindText(7, entity.runId)
        statement.bindLong(8, entity.ordinal)
        // publicationSeq may be absent, in which case the column stores SQL NULL rather than a
        // number.
        val _tmpPublicationSeq = entity.publicationSeq
        if (_tmpPublicationSeq == null) {
            statement.bindNull(9)
        } else {
            statement.bindLong(9, _tmpPublicationSeq)
        }
        statement.bindText(10, entity.origin)
        // deleted is stored as 1 when true and 0 when false, since SQLite has no boolean type.
        val _tmp = if (entity.deleted) 1L else 0L
        statement.bindLong(11, _tmp)
        statement.bindLong(12, entity.revision)
        statement.bindLong(13, entity.sourceSeq)
        statement.bindText(14, entity.section)
        val _tmpAuthorAccount = entity.authorAccount
        if (_tmpAuthorAccount == null) {
            statement.bindNull(15)
        } else {
            statement.bindText(15, _tmpAuthorAccount)
        }
        val _tmpReplyKind = entity.replyKind
        if (_tmpReplyKind == null) {
            statement.bindNull(16)
        } else {
            statement.bindText(16, _tmpReplyKind)
        }
        val _tmpReplyId = entity.replyId
        if (_tmpReplyId == null) {
            statement.bindNull(17)
        } else {
            statement.bindText(17, _tmpReplyId)
        }
        // mentionsJson is bound as text with no null check, so the row must always carry a string
        // for it.
        statement.bindText(18, entity.mentionsJson)
        val _tmpRecordingType = entity.recordingType
        if (_tmpRecordingType == null) {
            statement.bindNull(19)
        } else {
            statement.bindText(19, _tmpRecordingType)
        }
        statement.bindText(20, entity.anchorScope)
        statement.bindText(21, entity.cameraId)
        statement.bindText(22, entity.streamId)
        statement.bindLong(23, entity.sourcePtsUs)
        // endCameraId, endStreamId and endPtsUs are each nullable and bound separately, so one of
        // them can be NULL while the others hold values.
        val _tmpEndCameraId = entity.endCameraId
        if (_tmpEndCameraId == null) {
            statement.bindNull(24)
        } else {
            statement.bindText(24, _tmpEndCameraId)
        }
        val _tmpEndStreamId = entity.endStreamId
        if (_tmpEndStreamId == null) {
            statement.bindNull(25)
        } else {
            statement.bindText(25, _tmpEndStreamId)
        }
        val _tmpEndPtsUs = entity.endPtsUs
        if (_tmpEndPtsUs == null) {
            statement.bindNull(26)
        } else {
            statement.bindLong(26, _tmpEndPtsUs)
        }
        val _tmpAuthorDevice = entity.authorDevice
        if (_tmpAuthorDevice == null) {
            statement.bindNull(27)
        } else {
            statement.bindText(27, _tmpAuthorDevice)
        }
        val _tmpAuthorName = entity.authorName
        if (_tmpAuthorName == null) {
            statement.bindNull(28)
        } else {
            statement.bindText(28, _tmpAuthorName)
        }
        // createdAtMs and durationMs are Long? and go through bindNull when missing, so a stored
        // NULL means the value was not set, which is distinct from zero.
        val _tmpCreatedAtMs = entity.createdAtMs
        if (_tmpCreatedAtMs == null) {
            statement.bindNull(29)
        } else {
            statement.bindLong(29, _tmpCreatedAtMs)
        }
        val _tmpDurationMs = entity.durationMs
        if (_tmpDurationMs == null) {
            statement.bindNull(30)
        } else {
            statement.bindLong(30, _tmpDurationMs)
        }
    }
}
