@file:JvmName("VoiceoverFaceKt")

package video.pose.app.album

import kotlinx.serialization.json.Json

/**
 * Malformed or out-of-range face JSON yields null rather than throwing. The offset is checked
 * against this row's duration.
 */
fun RunVoiceoverRow.face(): VoiceoverFace? = faceJson?.let { runCatching {
    VoiceoverFace.parse(Json.parseToJsonElement(it), durationMs)
}.getOrNull() }
