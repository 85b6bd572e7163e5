/*
 * Saves VideoThreadDirtyRow values into video_thread_dirty_v1 with INSERT OR REPLACE, so writing a
 * row that conflicts on its key replaces the earlier one. createQuery gives the nine-column
 * statement, and bind fills it from one row per execution.
 */
package video.pose.app.album.threads

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class VideoThreadDirtyInsertAdapter: EntityInsertAdapter<VideoThreadDirtyRow>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `video_thread_dirty_v1` (`ns`,`threadId`,`riderId`,`sessionId`," +
            "`runId`,`scopeGroup`,`scopeGeneration`,`markedAtMs`,`refsJson`) VALUES (?,?,?,?,?," +
            "?,?,?,?)"
    /**
     * Only ns, threadId, markedAtMs and refsJson are bound without a null check. The five nullable
     * fields, riderId through scopeGeneration, each store SQL NULL when absent, and each
     * placeholder number must match that column's position in createQuery.
     */
    protected override fun bind(statement: SQLiteStatement, entity: VideoThreadDirtyRow) {
        statement.bindText(1, entity.ns)
        statement.bindText(2, entity.threadId)
        val _tmpRiderId = entity.riderId
        if (_tmpRiderId == null) {
            statement.bindNull(3)
        } else {
            statement.bindText(3, _tmpRiderId)
        }
        val _tmpSessionId = entity.sessionId
        if (_tmpSessionId == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpSessionId)
        }
        val _tmpRunId = entity.runId
        if (_tmpRunId == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _tmpRunId)
        }
        val _tmpScopeGroup = entity.scopeGroup
        if (_tmpScopeGroup == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmpScopeGroup)
        }
        val _tmpScopeGeneration = entity.scopeGeneration
        if (_tmpScopeGeneration == null) {
            statement.bindNull(7)
        } else {
            statement.bindLong(7, _tmpScopeGeneration)
        }
        statement.bindLong(8, entity.markedAtMs)
        statement.bindText(9, entity.refsJson)
    }
}
