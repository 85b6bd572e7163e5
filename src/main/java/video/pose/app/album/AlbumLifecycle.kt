/*
 * Converts album lifecycle rows to and from JSON. It builds request bodies, reads single-row
 * replies and paged change lists, and packs clip display metadata so a trashed clip can be rebuilt
 * without media. Only the states ACTIVE, TRASH, EXPIRED and PURGED are accepted. recycledClip and
 * recordedRider turn malformed input into null, while lifecycleReply and parseChanges let parse
 * errors propagate.
 */
package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import video.pose.app.ui.PhoneNames

/** Retention of LOCAL-scope rows: 30 days. */
const val LOCAL_RETENTION_MS = 30L * 24 * 60 * 60 * 1000
const val RETENTION_WIRE = "recording-retention-v1"
const val SCOPE_ACCOUNT = "ACCOUNT"
const val SCOPE_LOCAL = "LOCAL"

/**
 * Reads a number or numeric string as Long. It gives null for a missing key, JSON null, a
 * non-primitive or non-integer text.
 */
private val JsonElement?.long: Long? get() = (this as? JsonPrimitive)?.longOrNull

/**
 * Only the wire version, the ids and the requested state are sent. Timestamps, owner and display
 * metadata are not included.
 */
fun lifecycleBody(row: AlbumLifecycleRow): String =
    buildJsonObject {
        put("v", RETENTION_WIRE)
        put("sessionId", row.sessionId)
        put("runId", row.runId)
        put("state", row.state)
    }.toString()

/**
 * State and both timestamps come from the reply; owner, ids, changedAtMs and displayJson come from
 * the sent row, and pending is cleared. A missing or unknown state returns null, but a body that
 * is not a JSON object throws.
 */
fun lifecycleReply(row: AlbumLifecycleRow, body: String): AlbumLifecycleRow? {
    val o = Json.parseToJsonElement(body).jsonObject
    val state = (o["state"] as? JsonPrimitive)?.contentOrNull ?: return null
    if (state !in setOf("ACTIVE", "TRASH", "EXPIRED", "PURGED")) return null
    return AlbumLifecycleRow(
        owner = row.owner,
        sessionId = row.sessionId,
        runId = row.runId,
        state = state,
        deletedAtMs = o["deletedAtMs"].long,
        expiresAtMs = o["expiresAtMs"].long,
        pending = false,
        changedAtMs = row.changedAtMs,
        displayJson = row.displayJson,
    )
}

/**
 * Items with an unknown state are skipped. A missing items array, or a missing sessionId, runId or
 * state, throws NoSuchElementException.
 */
fun parseChanges(body: String): LifecycleChangesPage {
    val root = Json.parseToJsonElement(body).jsonObject
    return LifecycleChangesPage(
        items = root.getValue("items").jsonArray.mapNotNull { element ->
            val o = element.jsonObject
            val state = o.getValue("state").jsonPrimitive.content
            if (state !in setOf("ACTIVE", "TRASH", "EXPIRED", "PURGED")) return@mapNotNull null
            LifecycleChange(
                sessionId = o.getValue("sessionId").jsonPrimitive.content,
                runId = o.getValue("runId").jsonPrimitive.content,
                state = state,
                deletedAtMs = (o["deletedAt"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull(),
                expiresAtMs = (o["expiresAt"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull(),
                rider = (o["riderId"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
            )
        },
        cursor = (root["cursor"] as? JsonPrimitive)?.contentOrNull,
        next = (root["next"] as? JsonPrimitive)?.contentOrNull,
    )
}

/** Display metadata used to rebuild a recycled clip (no media bytes). */
fun recycleDisplay(clip: Clip): String = buildJsonObject {
    put("title", clip.title)
    // A missing start time is written as explicit JSON null, so the key is always present.
    put("createdWallEpochMs", clip.startedWallEpochMs?.let { JsonPrimitive(it) } ?: JsonNull)
    put("cameras", buildJsonArray { clip.angles.forEach { add(JsonPrimitive(it.cameraId)) } })
    // Keeps the rider id even when names do not resolve.
    put("rider", clip.riderId?.let { JsonPrimitive(it) } ?: JsonNull)
}.toString()

/**
 * Any failure, including missing displayJson or a missing cameras array, yields null instead of
 * throwing. The title falls back to "Run".
 */
fun recycledClip(row: AlbumLifecycleRow, names: Map<String, String>): Clip? = try {
    val o = Json.parseToJsonElement(checkNotNull(row.displayJson) { "no display metadata" }).jsonObject
    val rider = (o["rider"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    Clip(
            key = ClipKey(row.sessionId, row.runId),
            title = o["title"]?.jsonPrimitive?.content ?: "Run",
            startedWallEpochMs = o["createdWallEpochMs"]?.jsonPrimitive?.long,
            recording = false,
            hidden = false,
            angles = o.getValue("cameras").jsonArray.map { element ->
                val cid = element.jsonPrimitive.content
                // Camera ids absent from names are labelled "Camera".
                ClipAngle(cid, names[cid] ?: "Camera", Copy.None, null, null)
            },
            deletedAtMs = row.deletedAtMs,
            restoreUntilMs = row.expiresAtMs,
            deletionPending = row.pending && row.state == "TRASH",
            restorePending = row.pending && row.state == "ACTIVE",
            riderId = rider,
            riderName = rider?.let { names[it] ?: PhoneNames.of(it) },
            accountWide = row.scope == SCOPE_ACCOUNT,
        )
} catch (_: Exception) { null }

/** Rider recorded in this row's display metadata; an explicit null means [owner]. */
fun AlbumLifecycleRow.recordedRider(owner: String): String? = try {
    val rider = (Json.parseToJsonElement(checkNotNull(displayJson)) as? JsonObject)?.get("rider")
    when {
        // An explicit null rider maps to owner, while a missing key or non-string gives null. For
        // example, {"rider":null} returns owner and {} returns null.
        rider is JsonNull -> owner
        rider is JsonPrimitive && rider.isString -> rider.content
        else -> null
    }
} catch (_: Exception) { null }
