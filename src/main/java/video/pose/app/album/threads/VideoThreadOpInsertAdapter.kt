/*
 * Saves VideoThreadOpRow values into video_thread_ops_v1 with INSERT OR REPLACE. Writing a row
 * again with a conflicting key replaces every column of the stored one, including status, error,
 * retryAtMs and attempts. createQuery lists twenty columns, and bind fills them in that order from
 * one row.
 */
package video.pose.app.album.threads

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class VideoThreadOpInsertAdapter: EntityInsertAdapter<VideoThreadOpRow>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `video_thread_ops_v1` (`ns`,`operationId`,`type`,`riderId`," +
            "`sessionId`,`runId`,`refKind`,`refId`,`threadId`,`body`,`status`,`error`," +
            "`accountId`,`bindingVersion`,`scopeGroup`,`scopeGeneration`,`localOrder`," +
            "`createdAtMs`,`retryAtMs`,`attempts`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
            "?,?,?)"
    /**
     * Placeholder numbers follow the column list of createQuery one for one, so a new or moved
     * column requires renumbering every later bind call.
     */
    protected override fun bind(statement: SQLiteStatement, entity: VideoThreadOpRow) {
        statement.bindText(1, entity.ns)
        statement.bindText(2, entity.operationId)
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.riderId)
        statement.bindText(5, entity.sessionId)
        statement.bindText(6, entity.runId)
        // refKind, refId and threadId are nullable and each stores SQL NULL when absent, while
        // riderId, sessionId and runId above are always bound as text.
        val _tmpRefKind = entity.refKind
        if (_tmpRefKind == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, _tmpRefKind)
        }
        val _tmpRefId = entity.refId
        if (_tmpRefId == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _tmpRefId)
        }
        val _tmpThreadId = entity.threadId
        if (_tmpThreadId == null) {
            statement.bindNull(9)
        } else {
            statement.bindText(9, _tmpThreadId)
        }
        statement.bindText(10, entity.body)
        statement.bindText(11, entity.status)
        // error is bound as NULL when the row carries none.
        val _tmpError = entity.error
        if (_tmpError == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, _tmpError)
        }
        statement.bindText(13, entity.accountId)
        statement.bindLong(14, entity.bindingVersion)
        val _tmpScopeGroup = entity.scopeGroup
        if (_tmpScopeGroup == null) {
            statement.bindNull(15)
        } else {
            statement.bindText(15, _tmpScopeGroup)
        }
        val _tmpScopeGeneration = entity.scopeGeneration
        if (_tmpScopeGeneration == null) {
            statement.bindNull(16)
        } else {
            statement.bindLong(16, _tmpScopeGeneration)
        }
        statement.bindLong(17, entity.localOrder)
        statement.bindLong(18, entity.createdAtMs)
        statement.bindLong(19, entity.retryAtMs)
        // attempts is an Int widened to Long for bindLong; for example, 2 attempts is stored as 2.
        statement.bindLong(20, entity.attempts.toLong())
    }
}
