/*
 * Serializable value record for one pending demo item, holding its identifiers, title, category,
 * optional source and media details, rendition files, availability and creation time.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * Under default kotlinx settings, sourceMediaRef has no default, so it must be present when
 * decoding; other omitted fields fall back to empty renditions, "included" availability and
 * createdAtMs 0.
 */
@Serializable
data class PendingDemoContent(
    val namespace: String,
    val entryId: String,
    val logicalId: String,
    val requestId: String,
    val importId: String,
    val title: String,
    val categoryId: String,
    val sourceUrl: String? = null,
    val durationUs: Long? = null,
    val cameraId: String? = null,
    val streamId: String? = null,
    val sourceMediaRef: String?,
    val rendition: List<MediaFileContent> = emptyList(),
    val availability: String = "included",
    val createdAtMs: Long = 0,
)
