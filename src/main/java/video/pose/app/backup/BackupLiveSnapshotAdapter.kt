/*
 * Builds a backup snapshot from freshly captured metadata under a namespace, makes a random UUID
 * namespace when the caller gives none, and records the namespace last used.
 */
package video.pose.app.backup

import java.util.UUID

class BackupLiveSnapshotAdapter internal constructor(
    private val owner: String,
    private val metadata: BackupMetadataPort,
    private val copies: BackupCopyResolver,
    private val namespaceFactory: () -> String = { UUID.randomUUID().toString() },
) {
    @Volatile
    var lastNamespace: String? = null
        private set

    suspend fun capture(namespace: String, mediaIncluded: Boolean): BackupSnapshot {
        // This is set before the metadata capture, so a capture that fails still leaves this
        // namespace recorded.
        lastNamespace = namespace
        return SnapshotBuilder(
            namespace = namespace,
            frozen = metadata.captureMetadata(),
            copies = copies,
            owner = owner,
            mediaIncluded = mediaIncluded,
        ).build()
    }

    suspend fun capture(mediaIncluded: Boolean): BackupSnapshot =
        capture(namespaceFactory(), mediaIncluded)
}
