/*
 * Converts watch anchors and scenes to and from JSON objects and rejects any input whose shape is
 * not exact. Decoding runs from scene to its items, then to each item's ref and state. At each
 * level the object's key set must equal the expected set, and typed fields are read through the
 * string, boolean_, count and int_ helpers, which throw IllegalArgumentException carrying the
 * field name. Encoding writes the same key names through stateJson, sceneJson and the MediaRef
 * overload of refJson. body checks the raw text with HttpReplayManifest.uniqueKeys before parsing
 * and requires a top-level object.
 */
package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.media.HttpReplayManifest

/** Strict JSON encoding and decoding of watch anchors and scenes. */
internal object WatchJson {

    /**
     * Only a quoted JSON string passes. A number or boolean under this name is rejected even
     * though its content text exists.
     */
    fun string(value: JsonObject, name: String): String =
        (value[name] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
            ?: throw IllegalArgumentException(name)

    /**
     * The isString check rejects a quoted "true", so only a bare JSON boolean passes
     * booleanOrNull.
     */
    fun boolean_(value: JsonObject, name: String): Boolean =
        (value[name] as? JsonPrimitive)
            ?.takeUnless(JsonPrimitive::isString)
            ?.booleanOrNull
            ?: throw IllegalArgumentException(name)

    /**
     * Requires a bare, non-negative whole number. For example, "5" fails as a string, 1.5 makes
     * longOrNull null, and -1 fails takeIf, so each throws with the field name.
     */
    fun count(value: JsonObject, name: String): Long =
        (value[name] as? JsonPrimitive)
            ?.takeUnless(JsonPrimitive::isString)
            ?.longOrNull
            ?.takeIf { it >= 0 }
            ?: throw IllegalArgumentException(name)

    fun stateJson(state: WatchAnchor): JsonObject =
        buildJsonObject {
            put("cameraId", state.cameraId)
            put("streamId", state.streamId)
            put("sourcePtsUs", state.sourcePtsUs)
            put("playing", state.playing)
            put("speed", speedJson(state.speed))
            put("atMs", state.atMs)
        }

    /** Writes the common speeds as exact literals; any other speed is widened to a double. */
    private fun speedJson(speed: Float): JsonElement =
        when (speed) {
            // The common speeds are written as short literals, so 1f is written as 1 and 0.25f as
            // 0.25. A speed such as 0.3f would be widened to 0.30000001192092896.
            0.25f -> JsonPrimitive(0.25)
            0.5f -> JsonPrimitive(0.5)
            1f -> JsonPrimitive(1)
            2f -> JsonPrimitive(2)
            else -> JsonPrimitive(speed.toDouble())
        }

    fun state(o: JsonObject): WatchAnchor {
        // Exact key-set equality means any extra or missing key fails with "state" before any
        // field is read.
        require(
            o.keys == setOf("cameraId", "streamId", "sourcePtsUs", "playing", "speed", "atMs")
        ) {
            "state"
        }
        val camera = string(o, "cameraId")
        val stream = string(o, "streamId")
        require(WATCH_SHORT_ID.matches(camera) && WATCH_SHORT_ID.matches(stream)) { "ids" }
        // The speed is read as a double and narrowed to Float, so a JSON 0.5 becomes 0.5f and can
        // match the Float values in WATCH_SPEEDS.
        val speed =
            ((o["speed"] as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.doubleOrNull
                    ?: throw IllegalArgumentException("speed"))
                .toFloat()
        require(speed in WATCH_SPEEDS) { "speed" }
        return WatchAnchor(
            camera,
            stream,
            count(o, "sourcePtsUs"),
            boolean_(o, "playing"),
            speed,
            count(o, "atMs"),
        )
    }

    fun sceneJson(scene: WatchScene): JsonObject =
        buildJsonObject {
            put("mode", scene.mode.key)
            put(
                "items",
                buildJsonArray {
                    // Items are written in list order, and scene decodes them with map, which
                    // keeps that order.
                    scene.items.forEach {
                        add(
                            buildJsonObject {
                                put("ref", refJson(it.ref))
                                put("state", stateJson(it.state))
                                put("offsetUs", it.offsetUs)
                            }
                        )
                    }
                },
            )
            put("focus", scene.focus)
            put("positionUs", scene.positionUs)
            put("view", scene.view.json())
        }

    /**
     * Encoding overload, chosen by its MediaRef parameter. The private refJson taking a JsonObject
     * below is the decoding counterpart.
     */
    private fun refJson(ref: MediaRef): JsonObject =
        when (ref) {
            is MediaRef.Run ->
                buildJsonObject {
                    put("kind", "run")
                    put("riderId", ref.riderId)
                    put("sessionId", ref.sessionId)
                    put("runId", ref.runId)
                }
            is MediaRef.Demo -> buildJsonObject {
                put("kind", "demo")
                put("id", ref.id)
            }
        }

    fun scene(element: JsonElement): WatchScene {
        val o = element as? JsonObject ?: throw IllegalArgumentException("target")
        require(o.keys == setOf("mode", "items", "focus", "positionUs", "view")) { "target fields" }
        val mode = SceneMode.ofKey(string(o, "mode")) ?: throw IllegalArgumentException("mode")
        val rows = o["items"] as? JsonArray ?: throw IllegalArgumentException("items")
        // A single non-object element fails the whole scene with "item". An empty array decodes to
        // an empty list, which is left to WatchScene.valid.
        val items = rows.map { (it as? JsonObject)?.let(::itemJson) ?: throw IllegalArgumentException("item") }
        // The scene is built first and then checked as a whole through valid, which fails with
        // "target limits".
        return WatchScene(
                mode,
                items,
                int_(o, "focus"),
                count(o, "positionUs"),
                WatchPicture.decode(o.getValue("view")),
            )
            .also { require(it.valid) { "target limits" } }
    }

    private fun itemJson(o: JsonObject): SceneItem {
        require(o.keys == setOf("ref", "state", "offsetUs")) { "item fields" }
        return SceneItem(
            refJson(o["ref"] as? JsonObject ?: throw IllegalArgumentException("ref")),
            state(o["state"] as? JsonObject ?: throw IllegalArgumentException("state")),
            count(o, "offsetUs"),
        )
    }

    /**
     * kind is read first because it selects which exact key set and which MediaRef subtype apply.
     * An unknown kind throws "kind".
     */
    private fun refJson(o: JsonObject): MediaRef =
        when (string(o, "kind")) {
            "run" -> {
                require(o.keys == setOf("kind", "riderId", "sessionId", "runId")) {
                    "run ref fields"
                }
                MediaRef.Run(string(o, "riderId"), string(o, "sessionId"), string(o, "runId"))
                    .also { require(it.valid) { "run ref ids" } }
            }
            "demo" -> {
                require(o.keys == setOf("kind", "id")) { "demo ref fields" }
                MediaRef.Demo(string(o, "id")).also { require(it.valid) { "demo ref id" } }
            }
            else -> throw IllegalArgumentException("kind")
        }

    /**
     * intOrNull yields null for a value outside Int range, so that value throws. No sign check is
     * made here, unlike count.
     */
    private fun int_(value: JsonObject, name: String): Int =
        (value[name] as? JsonPrimitive)
            ?.takeUnless(JsonPrimitive::isString)
            ?.intOrNull
            ?: throw IllegalArgumentException(name)

    fun body(text: String): JsonObject {
        // Runs on the raw text before parsing, so any exception it throws stops decoding before a
        // JsonElement is built.
        HttpReplayManifest.uniqueKeys(text)
        return Json.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalArgumentException("not an object")
    }
}
