package video.pose.app.backup

import androidx.room.withTransaction
import java.io.File
import video.pose.app.interval.PoseV2Database
import video.pose.app.ui.PhoneNames

/**
 * Captures backup metadata for one device owner from the given Room database.
 */
class BackupRoomMetadata(
    private val db: PoseV2Database,
    private val owner: String,
    // The live transcript cache identity: its file name paired with a version.
    // Null when no transcript cache reader was built.
    private val transcriptIdentity: () -> Pair<String, Long>?,
    // The ready-demo slot directory for a clip and version.
    private val demoDirectory: (clipId: String, version: Long) -> File,
    // Display label for a device owner.
    private val deviceName: (owner: String) -> String = { PhoneNames.of(it) },
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : BackupMetadataPort {

    // The durable-clip reader over the same database and owner.
    private val clips = BackupDurableClips(db, owner, deviceName)

    // Fails before any database work on a blank owner or a blank transcript file name. The
    // captured data is returned only if the identity check afterwards passes.
    override suspend fun captureMetadata(): BackupMetadata {
        require(owner.isNotBlank()) { "a backup metadata capture names its owner" }
        // Read once, before the transaction, so this same value can be compared afterwards. A null
        // identity is allowed but must still be null when the capture ends.
        val identity = transcriptIdentity()
        // A present identity must name a transcript file.
        require(identity == null || identity.first.isNotBlank()) {
            "a transcript cache reader"
        }
        // The metadata rows are read inside one Room transaction.
        val captured = db.withTransaction { captureLocked(identity) }
        // The captured data belongs to the reader seen at the start; reject it
        // if the reader changed meanwhile.
        check(transcriptIdentity() == identity) {
            "the transcript reader identity changed during the capture"
        }
        return captured
    }

    private companion object {
        // The transferred projection's field names.
        val PROJECTION_FIELDS = setOf(
            "file", "streamId", "timescale", "startTicks", "startUs", "durationUs",
        )
    }
}
