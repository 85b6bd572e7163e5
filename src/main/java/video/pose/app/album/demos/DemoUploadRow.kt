package video.pose.app.album.demos

import androidx.room.Entity

/**
 * One demand the app has accepted to publish a local demo.
 *
 * @property status        Persisted as keys, never ordinals.
 * @property failure       A class code, never a message.
 */
@Entity(tableName = "demo_upload", primaryKeys = ["owner", "demoId"])
data class DemoUploadRow(
    val owner: String,
    val demoId: String,
    val requestId: String,
    val importId: String,
    val title: String,
    val folderId: String?,
    val sourceUrl: String?,
    val sourceUri: String,
    val sourceName: String?,
    val sourceSizeBytes: Long,
    val quality: String,
    val accountId: String,
    val status: String,
    val failure: String?,
    val version: Long,
    val createdAtMs: Long,
    val changedAtMs: Long,
    val publishedAtMs: Long?,
    /** The picked source at the moment of the demand, as JSON, or null when it never had one. */
    val runSourceJson: String? = null,
    val channelId: String? = null,
) {
    /** Unknown keys read as pending. */
    val uploadStatus: DemoUploadStatus
        get() = DemoUploadStatus.ofKey(status) ?: DemoUploadStatus.PENDING
}
