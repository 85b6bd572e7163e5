package video.pose.app

import java.io.File
import java.util.UUID

import video.pose.app.album.VoiceoverFiles
import video.pose.app.backup.BackupLiveSnapshotAdapter
import video.pose.app.backup.BackupLocalCopies
import video.pose.app.backup.BackupMetadata
import video.pose.app.backup.BackupMetadataPort
import video.pose.app.backup.BackupRoomMetadata
import video.pose.app.backup.BackupSnapshot
import video.pose.app.backup.BackupSnapshotPort
import video.pose.app.media.originals.OriginalsMount

// The live BackupSnapshotPort: captures the room metadata, builds the local copies
// ([BackupLocalCopies]) against it and serializes both through
// [BackupLiveSnapshotAdapter].
internal class LiveBackupSnapshotPort(
    private val roomMetadata: BackupRoomMetadata,
    private val voiceoverFiles: VoiceoverFiles,
    private val graph: AppGraph,
    private val scratchRoot: File,
    private val mount: OriginalsMount,
    private val owner: String,
) : BackupSnapshotPort {
    override suspend fun capture(mediaIncluded: Boolean): BackupSnapshot {
        // Metadata is captured first, local copies second.
        val metadata: BackupMetadata = roomMetadata.captureMetadata()
        // localPlayable yields null while graph.albumParts is null; trims and import jobs come from
        // the captured metadata, not the room.
        val localCopies = BackupLocalCopies(
            localPlayable = { importedKey, cameraId ->
                graph.albumParts?.clips?.open(importedKey, cameraId)
            },
            localRunTrim = { importedKey -> metadata.runTrims[importedKey] },
            voiceovers = voiceoverFiles,
            chatRoot = graph.app.noBackupFilesDir,
            importScratchRoot = scratchRoot,
            mediaRoot = mount.mediaRoot,
            importJob = { jobId ->
                // Looks the job up among all recorded jobs of the captured metadata.
                metadata.allImportJobs.find { it.id == jobId }
            },
            // The marks' voice notes, kept where AppGraph's marks keep them.
            annotationRoot = File(graph.app.filesDir, "annotation-audio"),
        )
        // Serve the same captured metadata to the adapter so the local copies and
        // the manifest rows describe one state.
        val fixedMetadata = object : BackupMetadataPort {
            // Returns the one captured instance on every call instead of querying the room again.
            override suspend fun captureMetadata(): BackupMetadata = metadata
        }
        val adapter = BackupLiveSnapshotAdapter(
            owner = owner,
            metadata = fixedMetadata,
            copies = localCopies,
        )
        // Each capture gets a new random UUID as its namespace; mediaIncluded passes through
        // unchanged.
        return adapter.capture(namespace = UUID.randomUUID().toString(), mediaIncluded = mediaIncluded)
    }
}
