/*
 * Holds one serializable record of text tied to an entry, camera, stream and source timestamp,
 * with an optional drawing, an optional creation time, a deleted flag and an optional annotation.
 */
package video.pose.app.backup

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is an experimental kotlinx.serialization API;
 * fields with defaults may be absent from input and then take those defaults.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class ReviewMarkContent(
    val entryId: String,
    val logicalId: String,
    val angleRef: String? = null,
    val cameraId: String,
    val streamId: String,
    val sourcePtsUs: Long,
    val text: String,
    val drawing: String? = null,
    val createdAtMs: Long? = null,
    val deleted: Boolean = false,
    // Written only when set, even if defaults are encoded.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val annotation: ReviewMarkAnnotation? = null
)
