package video.pose.app.backup

import kotlinx.serialization.Serializable

/** A queued import entry. */
@Serializable
data class PendingImportContent(
    val namespace: String,
    val entryId: String,
    val logicalId: String,
    val origin: String,
    val stage: String,
    val quality: String = "keep",
    val title: String? = null,
    val dateSource: String? = null,
    val durationUs: Long? = null,
    val outputBytes: Long? = null,
    val sourceName: String? = null,
    val sourceSizeBytes: Long? = null,
    val sourceMediaRef: String?,
    val rendition: List<MediaFileContent> = emptyList(),
    val availability: String = "included",
    val createdAtMs: Long = 0L,
)
