/*
 * Maps each RunMarkRow onto one INSERT OR REPLACE statement for run_marks_v1, covering thirty-six
 * columns of position, text, edit, audio and account data. Room calls createQuery for the SQL and
 * bind to fill it from a row. The placeholder numbers in bind follow the column order in the query
 * string, so adding, removing or reordering a column means changing both together. A key collision
 * swaps the stored row for the new one instead of raising an error.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RunMarkInsertAdapter : EntityInsertAdapter<RunMarkRow>() {
    /**
     * Thirty-six columns and thirty-six placeholders; the counts must stay equal and in step, or
     * values land in the wrong columns.
     */
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `run_marks_v1` (`owner`,`riderId`,`sessionId`,`runId`,`id`,`cameraId`,`streamId`,`sourcePtsUs`,`text`,`drawing`,`creator`,`deleted`,`seq`,`dirty`,`sentAtMs`,`retryAtMs`,`createdAtMs`,`failed`,`textRevision`,`editText`,`editBaseRevision`,`editId`,`editError`,`audioBytes`,`audioSha256`,`audioParts`,`audioDurationMs`,`audioPreSkipSamples`,`audioStem`,`audioState`,`autoAppended`,`createText`,`principalAccount`,`creatorAccount`,`principalVersion`,`anchorScope`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: RunMarkRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.riderId)
        statement.bindText(3, entity.sessionId)
        statement.bindText(4, entity.runId)
        statement.bindText(5, entity.id)
        statement.bindText(6, entity.cameraId)
        statement.bindText(7, entity.streamId)
        statement.bindLong(8, entity.sourcePtsUs)
        statement.bindText(9, entity.text)
        val drawing = entity.drawing
        // Each nullable field uses this shape: null binds SQL NULL, otherwise the value, so a
        // missing drawing is stored as NULL rather than empty text.
        if (drawing == null) statement.bindNull(10) else statement.bindText(10, drawing)
        statement.bindText(11, entity.creator)
        // Booleans here and in dirty, failed and autoAppended are stored as 1 for true and 0 for
        // false.
        statement.bindLong(12, if (entity.deleted) 1L else 0L)
        statement.bindLong(13, entity.seq)
        statement.bindLong(14, if (entity.dirty) 1L else 0L)
        val sentAtMs = entity.sentAtMs
        // Only sentAtMs among the timestamps is nullable; retryAtMs and createdAtMs are always
        // bound as longs.
        if (sentAtMs == null) statement.bindNull(15) else statement.bindLong(15, sentAtMs)
        statement.bindLong(16, entity.retryAtMs)
        statement.bindLong(17, entity.createdAtMs)
        statement.bindLong(18, if (entity.failed) 1L else 0L)
        statement.bindLong(19, entity.textRevision)
        val editText = entity.editText
        if (editText == null) statement.bindNull(20) else statement.bindText(20, editText)
        statement.bindLong(21, entity.editBaseRevision)
        val editId = entity.editId
        if (editId == null) statement.bindNull(22) else statement.bindText(22, editId)
        val editError = entity.editError
        if (editError == null) statement.bindNull(23) else statement.bindText(23, editError)
        statement.bindLong(24, entity.audioBytes)
        statement.bindText(25, entity.audioSha256)
        // audioParts and audioPreSkipSamples are Int fields widened with toLong because bindLong
        // takes a Long; the value is unchanged, so 3 stays 3.
        statement.bindLong(26, entity.audioParts.toLong())
        statement.bindLong(27, entity.audioDurationMs)
        statement.bindLong(28, entity.audioPreSkipSamples.toLong())
        statement.bindText(29, entity.audioStem)
        statement.bindText(30, entity.audioState)
        statement.bindLong(31, if (entity.autoAppended) 1L else 0L)
        val createText = entity.createText
        if (createText == null) statement.bindNull(32) else statement.bindText(32, createText)
        val principalAccount = entity.principalAccount
        if (principalAccount == null) statement.bindNull(33) else statement.bindText(33, principalAccount)
        val creatorAccount = entity.creatorAccount
        if (creatorAccount == null) statement.bindNull(34) else statement.bindText(34, creatorAccount)
        // principalVersion is non-null and bound directly, unlike the two nullable account strings
        // before it.
        statement.bindLong(35, entity.principalVersion)
        statement.bindText(36, entity.anchorScope)
    }
}
