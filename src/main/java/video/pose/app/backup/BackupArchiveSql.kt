/*
 * Builds the schema for archives and their entries; ALL lists the statements in an order where
 * each table exists before anything that names it.
 */
package video.pose.app.backup

/** Table and index statements for backup archives and their entries. */
object BackupArchiveSql {
    /**
     * archiveId alone is the key, so there is one row per archive; originArchiveId is the only
     * nullable column.
     */
    const val CREATE_ARCHIVES = "CREATE TABLE IF NOT EXISTS `backup_archives_v1` (`archiveId` TEXT NOT NULL, `format` TEXT NOT NULL, `formatVersion` INTEGER NOT NULL, `capturedAtMs` INTEGER NOT NULL, `importedAtMs` INTEGER NOT NULL, `mediaIncluded` INTEGER NOT NULL, `entries` INTEGER NOT NULL, `files` INTEGER NOT NULL, `totalBytes` INTEGER NOT NULL, `remoteOnly` INTEGER NOT NULL, `pendingBytes` INTEGER NOT NULL, `manifestSha256` TEXT NOT NULL, `contentSha256` TEXT NOT NULL, `originArchiveId` TEXT, PRIMARY KEY(`archiveId`))"
    /**
     * The key pairs archiveId with entryId, so an entryId may recur across archives but only once
     * within one.
     */
    const val CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS `backup_entries_v1` (`archiveId` TEXT NOT NULL, `entryId` TEXT NOT NULL, `type` TEXT NOT NULL, `logicalId` TEXT NOT NULL, `path` TEXT, `bytes` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `media` INTEGER NOT NULL, `availability` TEXT NOT NULL, PRIMARY KEY(`archiveId`, `entryId`))"
    const val CREATE_ENTRY_INDEX = "CREATE INDEX IF NOT EXISTS `index_backup_entries_v1_archiveId_type` ON `backup_entries_v1` (`archiveId`, `type`)"
    /**
     * The index comes after CREATE_ENTRIES because it names that table; with IF NOT EXISTS, a
     * re-run skips objects already present.
     */
    val ALL = listOf(CREATE_ARCHIVES, CREATE_ENTRIES, CREATE_ENTRY_INDEX)
}
