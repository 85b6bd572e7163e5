/*
 * Converts a DemoRunSource to and from a flat JSON object with four string fields, so the text
 * from encode parses back through decode.
 */
package video.pose.app.album.demos

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** DemoRunSource 的轻量 JSON 格式；解析失败时 decode 返回 null。 */
object DemoRunSources {
    fun encode(run: DemoRunSource): String = buildJsonObject {
        put("riderId", JsonPrimitive(run.riderId))
        put("sessionId", JsonPrimitive(run.sessionId))
        put("runId", JsonPrimitive(run.runId))
        put("cameraId", JsonPrimitive(run.cameraId))
    }.toString()

    fun decode(text: String): DemoRunSource? = runCatching {
        // If the text is not a JSON object, this cast throws and runCatching turns the failure
        // into null.
        val obj = Json.parseToJsonElement(text) as JsonObject
        // A missing key makes getValue throw, and a nested object or array fails the cast; either
        // way decode returns null. A numeric value is accepted as its text.
        fun get(name: String): String = (obj.getValue(name) as JsonPrimitive).content
        DemoRunSource(get("riderId"), get("sessionId"), get("runId"), get("cameraId"))
    }.getOrNull()
}
