/*
 * Passes every read and write straight to the dao: lookups by archive id, the full archive list,
 * and one commit carrying archive rows, new entries and filled entries.
 */
package video.pose.app.backup

class BackupArchiveStore(private val dao: BackupArchiveDao) {
    suspend fun archive(archiveId: String): BackupArchiveRow? = dao.archive(archiveId)

    suspend fun archives(): List<BackupArchiveRow> = dao.archives()

    suspend fun entries(archiveId: String): List<BackupEntryRow> = dao.entries(archiveId)

    suspend fun commitContainer(
        archives: List<BackupArchiveRow>,
        inserts: List<BackupEntryRow>,
        fills: List<BackupEntryRow>,
    ) {
        dao.commitContainer(archives, inserts, fills)
    }
}
