/*
 * Turns an ImportJobRow into an INSERT OR IGNORE on album_imports_v1, the same conflict rule
 * ImportDao.insertIfAbsent declares. Room's EntityInsertAdapter prepares the SQL from createQuery
 * and then calls bind with each entity. The column list and the bind indices therefore form one
 * contract: thirty columns, thirty placeholders, and index n fills the nth listed column.
 */
package video.pose.app.album.imports

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/** Writes a whole [ImportJobRow] unless a row with the same key already exists. */
class ImportJobIgnoreAdapter internal constructor() : EntityInsertAdapter<ImportJobRow>() {

    /**
     * When the new row clashes with an existing key, SQLite skips the insert and leaves the stored
     * row untouched, so none of the fields bound below overwrite it. Adding or moving a column
     * means editing both this list and the indices in bind.
     */
    override fun createQuery(): String =
        "INSERT OR IGNORE INTO `album_imports_v1` (`owner`,`id`,`requestId`,`sessionId`,`runId`,`stage`,`status`,`attempt`,`quality`,`origin`,`sourceUri`,`sourceName`,`sourceSizeBytes`,`sourceSha256`,`takenAtMs`,`dateSource`,`defaultTitle`,`probeJson`,`planJson`,`durationUs`,`inventoryJson`,`outputBytes`,`totalAssets`,`percent`,`failure`,`createdAtMs`,`changedAtMs`,`doneAtMs`,`channelId`,`folderId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Indices are 1-based and follow the column list above. Int fields are widened with toLong
     * because the statement only binds Long, so attempt 2 is written as 2L at index 8.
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
        // Each nullable field is read once into a local so the smart cast holds, then bound either
        // as NULL or as its value. A missing sourceName is stored as NULL in column 12.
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
        val doneAtMs = entity.doneAtMs
        if (doneAtMs == null) statement.bindNull(28) else statement.bindLong(28, doneAtMs)
        val channelId = entity.channelId
        if (channelId == null) statement.bindNull(29) else statement.bindText(29, channelId)
        val folderId = entity.folderId
        if (folderId == null) statement.bindNull(30) else statement.bindText(30, folderId)
    }
}
