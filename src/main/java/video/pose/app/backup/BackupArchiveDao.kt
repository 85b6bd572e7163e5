package video.pose.app.backup

/** Room DAO of backup_archives_v1 and backup_entries_v1; BackupArchiveDao_Impl runs the SQL. */
abstract class BackupArchiveDao {
    abstract suspend fun insertArchive(row: BackupArchiveRow)

    abstract suspend fun insertEntries(rows: List<BackupEntryRow>)

    abstract suspend fun updateEntries(rows: List<BackupEntryRow>)

    /** Writes the archives, the new entries and the filled entries; the Impl runs it in one transaction. */
    open suspend fun commitContainer(
        archives: List<BackupArchiveRow>,
        inserts: List<BackupEntryRow>,
        fills: List<BackupEntryRow>,
    ) {
        archives.forEach { insertArchive(it) }
        insertEntries(inserts)
        updateEntries(fills)
    }

    abstract suspend fun archive(archiveId: String): BackupArchiveRow?

    abstract suspend fun archives(): List<BackupArchiveRow>

    abstract suspend fun entries(archiveId: String): List<BackupEntryRow>
}
