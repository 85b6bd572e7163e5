package video.pose.app.album.archive

import video.pose.app.backup.BackupFiles

/** Reference to a media entry, optionally one of its angles, in an archive namespace. */
data class ArchiveMediaRef(
    val namespace: String,
    val entryId: String,
    val angleEntryId: String? = null,
) {
    init {
        require(BackupFiles.UUID_V4.matches(namespace)) { "an archive namespace is a lowercase UUIDv4" }
    }

    /**
     * The NUL separators and the "archive" prefix keep these keys apart from asset keys. A null
     * angle id and an empty one give the same key.
     */
    val key: String get() = "archive\u0000$namespace\u0000$entryId\u0000${angleEntryId.orEmpty()}"
}
