/*
 * Holds a backup archive's metadata as one serializable record: its format tag and version,
 * identity, capture time, source archives, counts, and its content, file and entry listings.
 */
package video.pose.app.backup

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Decoding fills absent defaulted fields with their defaults; archiveId, capturedAtMs,
 * mediaIncluded, counts, content, files and entries have no default and must be present.
 */
@Serializable
data class BackupManifest(
    val format: String = "pose-backup-v1",
    val formatVersion: Int = 1,
    val archiveId: String,
    val capturedAtMs: Long,
    val mediaIncluded: Boolean,
    val derivedFrom: List<String> = emptyList(),
    val deviceName: String? = null,
    val accountLabel: String? = null,
    val counts: BackupCounts,
    val content: List<NamespaceContent>,
    val files: List<ManifestFile>,
    val entries: List<ManifestEntry>,
    // Left out of the encoded manifest entirely while null.
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val speechRequestScope: BackupSpeechRequestScope? = null,
)
