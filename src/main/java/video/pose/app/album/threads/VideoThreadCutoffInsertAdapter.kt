/*
 * Saves VideoThreadCutoffRow values into video_thread_read_cutoffs_v1 with INSERT OR REPLACE, so a
 * row that conflicts on its key is overwritten. Every field is non-null, so bind never calls
 * bindNull, and placeholders 1 to 5 follow the column list of createQuery.
 */
package video.pose.app.album.threads

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class VideoThreadCutoffInsertAdapter: EntityInsertAdapter<VideoThreadCutoffRow>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `video_thread_read_cutoffs_v1` (`ns`,`channelId`,`generation`," +
            "`allReadSeq`,`admissionSeq`) VALUES (?,?,?,?,?)"
    protected override fun bind(statement: SQLiteStatement, entity: VideoThreadCutoffRow) {
        statement.bindText(1, entity.ns)
        statement.bindText(2, entity.channelId)
        statement.bindLong(3, entity.generation)
        statement.bindLong(4, entity.allReadSeq)
        statement.bindLong(5, entity.admissionSeq)
    }
}
