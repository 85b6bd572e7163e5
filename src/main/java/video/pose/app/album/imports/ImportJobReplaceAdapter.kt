/*
 * Turns an ImportJobRow into an INSERT OR REPLACE on album_imports_v1, the conflict rule
 * ImportDao.put declares. Room prepares the SQL from createQuery and calls bind for each entity,
 * so the thirty listed columns and the indices in bind must stay in the same order. The binding
 * mirrors ImportJobIgnoreAdapter column for column.
 */
package video.pose.app.album.imports

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/** Writes a whole [ImportJobRow], replacing any row with the same key. */
class ImportJobReplaceAdapter internal constructor() : EntityInsertAdapter<ImportJobRow>() {

    /**
     * On a key clash, SQLite deletes the stored row and inserts this one, so no column is merged.
     * createdAtMs, attempt, stage and every other field take the entity's values, and a caller
     * that wants to keep a stored value must copy it into the entity first.
     */
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `album_imports_v1` (`owner`,`id`,`requestId`,`sessionId`,`runId`,`stage`,`status`,`attempt`,`quality`,`origin`,`sourceUri`,`sourceName`,`sourceSizeBytes`,`sourceSha256`,`takenAtMs`,`dateSource`,`defaultTitle`,`probeJson`,`planJson`,`durationUs`,`inventoryJson`,`outputBytes`,`totalAssets`,`percent`,`failure`,`createdAtMs`,`changedAtMs`,`doneAtMs`,`channelId`,`folderId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Each field lands at its 1-based position in the column list above. A shift of one index
     * would put, for example, the stage in the status column without any error, since both are
     * bound as text.
     */
    override fun bind(statement: SQLiteStatement, entity: ImportJobRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.requestId)
        statement.bindText(4, entity.sessionId)
        statement.bindText(5, entity.runId)
        statement.bindText(6, entity.stage)
        statement.bindText(7, entity.status)
        statement.bindLong(8, entity.attempt.toLong())
        statement.bindText(9, entity.quality)
        statement.bindText(10, entity.origin)
        statement.bindText(11, entity.sourceUri)
        val sourceName = entity.sourceName
        if (sourceName == null) statement.bindNull(12) else statement.bindText(12, sourceName)
        statement.bindLong(13, entity.sourceSizeBytes)
        val sourceSha256 = entity.sourceSha256
        if (sourceSha256 == null) statement.bindNull(14) else statement.bindText(14, sourceSha256)
        statement.bindLong(15, entity.takenAtMs)
        statement.bindText(16, entity.dateSource)
        statement.bindText(17, entity.defaultTitle)
        val probeJson = entity.probeJson
        if (probeJson == null) statement.bindNull(18) else statement.bindText(18, probeJson)
        val planJson = entity.planJson
        if (planJson == null) statement.bindNull(19) else statement.bindText(19, planJson)
        val durationUs = entity.durationUs
        if (durationUs == null) statement.bindNull(20) else statement.bindLong(20, durationUs)
        val inventoryJson = entity.inventoryJson
        if (inventoryJson == null) statement.bindNull(21) else statement.bindText(21, inventoryJson)
        val outputBytes = entity.outputBytes
        if (outputBytes == null) statement.bindNull(22) else statement.bindLong(22, outputBytes)
        statement.bindLong(23, entity.totalAssets.toLong())
        statement.bindLong(24, entity.percent.toLong())
        val failure = entity.failure
        if (failure == null) statement.bindNull(25) else statement.bindText(25, failure)
        statement.bindLong(26, entity.createdAtMs)
        statement.bindLong(27, entity.changedAtMs)
        // A null doneAtMs binds NULL in column 28. Replacing a finished row with an entity whose
        // doneAtMs is null therefore clears the stored completion time.
        val doneAtMs = entity.doneAtMs
        if (doneAtMs == null) statement.bindNull(28) else statement.bindLong(28, doneAtMs)
        val channelId = entity.channelId
        if (channelId == null) statement.bindNull(29) else statement.bindText(29, channelId)
        val folderId = entity.folderId
        if (folderId == null) statement.bindNull(30) else statement.bindText(30, folderId)
    }
}
