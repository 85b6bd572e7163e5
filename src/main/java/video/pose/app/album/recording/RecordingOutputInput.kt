/*
 * Bundles identifiers, source strings, a timing digest and JSON asset objects.
 */
package video.pose.app.album.recording

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * No field has a default, so decoding needs every key present.
 */
@Serializable
data class RecordingOutputInput(
    val streamId: String, val executionId: String, val bootId: String,
    val sourceFromUs: String, val sourceToUs: String, val timingDigest: String,
    val assets: List<JsonObject>,
)
