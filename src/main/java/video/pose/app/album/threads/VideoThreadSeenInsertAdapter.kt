/*
 * Saves VideoThreadSeenRow values into video_thread_seen_v1 with INSERT OR IGNORE. If a row that
 * conflicts on its key already exists, the new row is skipped, and the stored one, including its
 * synced flag and seenAtMs, stays unchanged.
 */
package video.pose.app.album.threads

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class VideoThreadSeenInsertAdapter: EntityInsertAdapter<VideoThreadSeenRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `video_thread_seen_v1` (`ns`,`threadId`,`kind`,`sourceId`," +
            "`channelId`,`generation`,`synced`,`seenAtMs`) VALUES (?,?,?,?,?,?,?,?)"
    protected override fun bind(statement: SQLiteStatement, entity: VideoThreadSeenRow) {
        statement.bindText(1, entity.ns)
        statement.bindText(2, entity.threadId)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.sourceId)
        statement.bindText(5, entity.channelId)
        statement.bindLong(6, entity.generation)
        // synced is stored as 1 or 0, since SQLite has no boolean type.
        val _tmp = if (entity.synced) 1L else 0L
        statement.bindLong(7, _tmp)
        statement.bindLong(8, entity.seenAtMs)
    }
}
