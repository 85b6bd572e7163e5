/*
 * Serializable media file record; kotlinx.serialization lets defaulted fields be absent from
 * input, which then decodes them as null or "included".
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

@Serializable
data class MediaFileContent(
    val ordinal: Int,
    val durationMs: Long,
    val source: SourceMappingContent? = null,
    val mime: String? = null,
    val mediaRef: String? = null,
    val availability: String = "included",
)
