package video.pose.app.backup

import java.io.File
import kotlinx.coroutines.flow.StateFlow

class BackupEngine(
    private val files: BackupFiles,
    private val store: BackupArchiveStore,
    private val state: StateFlow<BackupJobState>,
) {

    // Cleans up leftover staging and imported folders and reports how many items were
    // removed, completed or kept.
    private suspend fun recoverLocked(): BackupRecoveryReport {
        var deleted = 0
        var mediaCompleted = 0
        var retained = 0
        // listFiles() returns null for a missing or unreadable root, so this pass is skipped and
        // adds nothing.
        files.stagingRoot.listFiles()?.forEach { directory ->
            val marker = files.readState(directory)
            if (marker == null) {
                files.deleteRecursively(directory)
                deleted += 1
                return@forEach
            }
            if (marker.kind == "export") {
                files.deleteRecursively(directory)
                deleted += 1
                return@forEach
            }
            // Must stay before the all() check: all() is true on an empty list, so a marker
            // without namespaces would otherwise count as completed.
            if (marker.namespaces.isEmpty()) {
                files.deleteRecursively(directory)
                deleted += 1
                return@forEach
            }
            val idempotencyComplete = marker.namespaces.all { namespace -> store.archive(namespace) != null }
            // The staging folder goes either way; it counts as completed only when every
            // namespace already has an archive.
            if (idempotencyComplete) {
                files.deleteRecursively(directory)
                mediaCompleted += 1
            } else {
                files.deleteRecursively(directory)
                deleted += 1
            }
        }
        // Imported folders must carry a UUID name and a known archive; media files whose
        // archive-relative path is not among the included entries are removed.
        files.importedRoot.listFiles()?.forEach { importedArchive ->
            if (!BackupFiles.UUID_V4.matches(importedArchive.name)) {
                files.deleteRecursively(importedArchive)
                deleted += 1
                return@forEach
            }
            val archive = store.archive(importedArchive.name)
            if (archive == null) {
                files.deleteRecursively(importedArchive)
                deleted += 1
                return@forEach
            }
            // Entries without a path are dropped and never protect a file.
            val committed = store.entries(importedArchive.name)
                .filter { it.media && it.availability == "included" }
                .mapNotNull { it.path }
                .toSet()
            File(importedArchive, "media").listFiles()?.forEach { media ->
                if (media.isFile && "media/${media.name}" !in committed) {
                    // The result of delete() is ignored, so a file that fails to delete is still
                    // counted.
                    media.delete()
                    deleted += 1
                }
            }
            // Counts folders, not files; a folder that lost stray media still counts as retained.
            retained += 1
        }
        return BackupRecoveryReport(deleted, mediaCompleted, retained)
    }

}
