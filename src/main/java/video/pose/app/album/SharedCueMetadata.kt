/*
 * Converts shared cue metadata between a JSON object form and local CueCardRow records. decode
 * checks that an incoming object has exactly the expected fields, the clip's session and run, a
 * non-blank rider and well-typed creator fields, then builds a row whose id packs rider, session,
 * run and cue id; identity unpacks that id again. encode returns a row's stored JSON, changed
 * overlays the row's current cue fields on it, and native builds a fresh object and sends it
 * through decode. valueOf and apply read and write one owner's rows through the cue card DAO.
 */
package video.pose.app.album

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.interval.PoseV2Database

object SharedCueMetadata {
    /**
     * decode requires the object's keys to equal this set exactly, so one extra or missing key
     * fails.
     */
    private val fields = setOf("text", "sessionId", "runId", "riderId", "cameraId", "streamId",
        "sourcePtsUs", "pinned", "pinnedAtMs", "doneAtMs", "createdAtMs", "creatorAccountId",
        "creatorDeviceId", "originId")
    /**
     * Builds the JSON array of rider, sessionId, runId and id, such as ["r","s","u","c"], then
     * encodes its UTF-8 bytes as URL-safe base64 without padding after the "shared:" prefix.
     */
    fun localId(rider: String, key: ClipKey, id: String): String =
        "shared:" + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(JsonArray(listOf(rider, key.sessionId, key.runId, id)
                .map(::JsonPrimitive)).toString().toByteArray(Charsets.UTF_8))

    /**
     * A wrong prefix, bad base64, non-array JSON, wrong length or non-primitive entry all give
     * null through runCatching.
     */
    fun identity(id: String): Identity? = runCatching {
        require(id.startsWith("shared:"))
        val value = Json.parseToJsonElement(String(Base64.getUrlDecoder()
            .decode(id.removePrefix("shared:")), Charsets.UTF_8)).jsonArray
        require(value.size == 4)
        Identity(value[0].jsonPrimitive.content,
            ClipKey(value[1].jsonPrimitive.content, value[2].jsonPrimitive.content),
            value[3].jsonPrimitive.content)
    }.getOrNull()

    fun decode(key: ClipKey, id: String, value: JsonElement, owner: String): CueCardRow {
        val obj = value.jsonObject
        require(obj.keys == fields) { "shared cue fields" }
        // str throws unless the value is a JSON string.
        require(str(obj, "sessionId") == key.sessionId && str(obj, "runId") == key.runId)
        val rider = str(obj, "riderId"); require(rider.isNotBlank())
        listOf("creatorAccountId", "creatorDeviceId", "originId").forEach {
            require(obj[it] is JsonNull || obj[it]?.jsonPrimitive?.isString == true)
        }
        // The rider and creator fields are removed before decodeCue; a null result becomes an
        // error.
        val cue = ClipMetadataItems.decodeCue(id,
            JsonObject(obj.filterKeys { it !in setOf("riderId", "creatorAccountId", "creatorDeviceId", "originId") }))
            ?: error("cue")
        // An unpinned cue must carry pinnedAtMs 0.
        require(cue.pinned || num(obj, "pinnedAtMs") == 0L)
        // Only validates a non-null sourcePtsUs; the position itself comes from the decoded cue.
        if (obj["sourcePtsUs"] !is JsonNull) num(obj, "sourcePtsUs")
        // The whole validated object is kept on the row as text, so encode can return it later.
        return CueCardRow(owner, localId(rider, key, id), cue.text, key.sessionId, key.runId, cue.pinned,
            cue.pinnedAtMs ?: 0L, cue.createdAtMs, cue.position?.cameraId, cue.position?.streamId,
            cue.position?.sourcePtsUs, cue.doneAtMs, obj.toString())
    }

    private fun str(obj: JsonObject, key: String) = obj.getValue(key).jsonPrimitive
        .takeIf { it.isString }?.content ?: error(key)

    // Non-negative integers that a JSON double still represents exactly.
    private fun num(obj: JsonObject, key: String): Long {
        val primitive = obj.getValue(key).jsonPrimitive
        // Numeric strings are rejected, and longOrNull rejects fractions.
        val number = primitive.takeUnless { it.isString }?.longOrNull ?: error(key)
        // Example: 9007199254740991 passes, while 9007199254740992 and -1 fail.
        require(number in 0L..<(1L shl 53))
        return number
    }

    /**
     * A row without stored JSON encodes as JsonNull.
     */
    fun encode(row: CueCardRow) = row.sharedValueJson?.let { Json.parseToJsonElement(it) }
        ?: JsonNull

    fun changed(row: CueCardRow): JsonElement {
        // Throws when encode gives JsonNull; keys from encodeCue overwrite the stored ones and all
        // other stored keys are kept.
        val value = encode(row).jsonObject.toMutableMap()
        value += ClipMetadataItems.encodeCue(row).jsonObject
        return JsonObject(value)
    }

    /**
     * Creates an unpinned, not-done cue with null creator fields, checked by the same rules as
     * received cues.
     */
    fun native(owner: String, rider: String, key: ClipKey, id: String, text: String,
        position: CuePosition?, at: Long) = decode(key, id, buildJsonObject {
            put("text", text); put("sessionId", key.sessionId); put("runId", key.runId)
            put("riderId", rider); put("cameraId", position?.cameraId?.let(::JsonPrimitive) ?: JsonNull)
            put("streamId", position?.streamId?.let(::JsonPrimitive) ?: JsonNull)
            put("sourcePtsUs", position?.sourcePtsUs?.let(::JsonPrimitive) ?: JsonNull)
            put("pinned", false); put("pinnedAtMs", 0); put("doneAtMs", 0); put("createdAtMs", at)
            put("creatorAccountId", JsonNull); put("creatorDeviceId", JsonNull); put("originId", JsonNull)
        }, owner)

    private suspend fun matches(row: CueCardRow, key: ClipKey, id: String) =
        identity(row.id)?.let { it.key == key && it.id == id } == true

    internal suspend fun valueOf(db: PoseV2Database, owner: String, key: ClipKey, item: String): JsonElement? {
        val id = ClipMetadataItems.cueId(item) ?: return null
        // singleOrNull gives null for zero or several matches, so both cases return JsonNull.
        val row = db.cueCardDao().cards(owner).filter { matches(it, key, id) }.singleOrNull()
        return row?.let(::encode) ?: JsonNull
    }

    internal suspend fun apply(db: PoseV2Database, owner: String, key: ClipKey, item: String,
        value: JsonElement) {
        val id = ClipMetadataItems.cueId(item) ?: return
        if (value is JsonNull) db.cueCardDao().cards(owner).filter { matches(it, key, id) }.also {
            require(it.size <= 1) { "ambiguous cue retirement" }
        }.forEach { db.cueCardDao().put(it.copy(owner = owner + "\u0000cue-archive")); db.cueCardDao().delete(owner, it.id) }
        else db.cueCardDao().put(decode(key, id, value, owner))
    }

    data class Identity(val rider: String, val key: ClipKey, val id: String)
}
