package video.pose.app.album.archive

import video.pose.app.backup.BackupFiles

/** Reference to a media asset in an archive namespace. */
data class ArchiveAssetRef(
    val namespace: String,
    val mediaEntryId: String,
) {
    /**
     * Construction throws IllegalArgumentException unless namespace matches BackupFiles.UUID_V4.
     */
    init {
        require(BackupFiles.UUID_V4.matches(namespace)) { "an archive namespace is a lowercase UUIDv4" }
    }

    /** Key unique across namespaces. */
    val key: String get() = "asset\u0000$namespace\u0000$mediaEntryId"
}
