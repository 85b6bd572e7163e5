/*
 * Writes VideoThreadCardRow values into video_thread_cards_v1 through Room's EntityInsertAdapter.
 * createQuery supplies one INSERT OR REPLACE statement with eighteen placeholders, and bind fills
 * them from a single row before each execution. Because of OR REPLACE, inserting a card that
 * conflicts with a stored row on its primary key or a unique constraint replaces that row instead
 * of failing.
 */
package video.pose.app.album.threads

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class VideoThreadCardInsertAdapter: EntityInsertAdapter<VideoThreadCardRow>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `video_thread_cards_v1` (`ns`,`threadId`,`riderId`,`sessionId`," +
            "`runId`,`channelId`,`generation`,`firstPublicationSeq`,`activitySeq`,`liveCount`," +
            "`recordingCount`,`unreadCount`,`openKind`,`openId`,`latestKind`,`latestId`," +
            "`hidden`,`title`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    /**
     * Placeholder numbers are 1-based and follow the column list in createQuery, so adding or
     * reordering a column means renumbering every later bind call. Nullable fields go through
     * bindNull, so the column stores SQL NULL rather than a sentinel value.
     */
    protected override fun bind(statement: SQLiteStatement, entity: VideoThreadCardRow) {
        statement.bindText(1, entity.ns)
        statement.bindText(2, entity.threadId)
        statement.bindText(3, entity.riderId)
        statement.bindText(4, entity.sessionId)
        statement.bindText(5, entity.runId)
        val _tmpChannelId = entity.channelId
        if (_tmpChannelId == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmpChannelId)
        }
        val _tmpGeneration = entity.generation
        if (_tmpGeneration == null) {
            statement.bindNull(7)
        } else {
            statement.bindLong(7, _tmpGeneration)
        }
        val _tmpFirstPublicationSeq = entity.firstPublicationSeq
        if (_tmpFirstPublicationSeq == null) {
            statement.bindNull(8)
        } else {
            statement.bindLong(8, _tmpFirstPublicationSeq)
        }
        statement.bindLong(9, entity.activitySeq)
        // The Int counts are widened with toLong because SQLiteStatement binds integers only as
        // Long; for example, liveCount 3 is stored as 3.
        statement.bindLong(10, entity.liveCount.toLong())
        statement.bindLong(11, entity.recordingCount.toLong())
        val _tmpUnreadCount = entity.unreadCount
        if (_tmpUnreadCount == null) {
            statement.bindNull(12)
        } else {
            statement.bindLong(12, _tmpUnreadCount.toLong())
        }
        val _tmpOpenKind = entity.openKind
        if (_tmpOpenKind == null) {
            statement.bindNull(13)
        } else {
            statement.bindText(13, _tmpOpenKind)
        }
        val _tmpOpenId = entity.openId
        if (_tmpOpenId == null) {
            statement.bindNull(14)
        } else {
            statement.bindText(14, _tmpOpenId)
        }
        val _tmpLatestKind = entity.latestKind
        if (_tmpLatestKind == null) {
            statement.bindNull(15)
        } else {
            statement.bindText(15, _tmpLatestKind)
        }
        val _tmpLatestId = entity.latestId
        if (_tmpLatestId == null) {
            statement.bindNull(16)
        } else {
            statement.bindText(16, _tmpLatestId)
        }
        // SQLite has no boolean type, so hidden is stored as 1 when true and 0 when false.
        val _tmp = if (entity.hidden) 1L else 0L
        statement.bindLong(17, _tmp)
        statement.bindText(18, entity.title)
    }
}
