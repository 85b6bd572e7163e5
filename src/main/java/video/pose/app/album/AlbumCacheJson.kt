/*
 * Converts cached album server runs and manifest checks to and from JSON text, using
 * kotlinx.serialization's JSON tree builders rather than annotated classes. Numbers and booleans
 * are mostly written as strings, with longs via toString and flags as "1"/"0", and the private
 * readers reject non-string primitives. Decoding takes the generation, and for checks the exchange
 * id, from the caller because they are not stored, and sets freshness to CACHED. Several run
 * fields are optional on read, so rows missing them still decode with defaults.
 */
package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import video.pose.core.album.AlbumExecutionPhase
import video.pose.core.album.AlbumMediaState
import video.pose.core.album.AlbumPairing
import video.pose.core.album.AlbumTimingStatus
import video.pose.core.album.Freshness
import video.pose.core.album.ManifestCheck
import video.pose.core.album.ManifestRefusal
import video.pose.core.album.ManifestSummary
import video.pose.core.album.RunNotice
import video.pose.core.album.RunOrigin
import video.pose.core.album.ServerDateQuality
import video.pose.core.album.ServerRun
import video.pose.core.album.ServerRunAvailability
import video.pose.core.album.ServerRunContribution
import video.pose.core.album.ServerRunObservation

internal object AlbumCacheJson {
    /**
     * Reads a required string field: getValue throws on a missing key, the cast fails on an object
     * or array, and require rejects numbers, booleans and JSON null.
     */
    private fun JsonObject.text(name: String) = (getValue(name) as JsonPrimitive).also { require(it.isString) }.content
    /**
     * An explicit JSON null gives null, but the key must still be present because getValue throws
     * when it is missing.
     */
    private fun JsonObject.textOrNull(name: String) = if (getValue(name) is JsonNull) null else text(name)
    /**
     * A string that is not a valid long throws NumberFormatException instead of becoming null.
     */
    private fun JsonObject.longOrNull(name: String) = textOrNull(name)?.toLong()
    /**
     * Accepts only "1" and "0", the inverse of bit(); any other value throws with the field name
     * as its message.
     */
    private fun JsonObject.flag(name: String) = when (text(name)) {
        "1" -> true
        "0" -> false
        else -> throw IllegalArgumentException(name)
    }

    private fun Boolean.bit() = if (this) "1" else "0"

    /**
     * Generation and freshness are not written, since decodeRun takes generation as a parameter
     * and sets freshness itself. Nullable longs go through toString, so null becomes JSON null and
     * 1700 becomes "1700".
     */
    fun encode(row: ServerRunObservation) = buildJsonObject {
        put("sessionId", row.run.sessionId)
        put("runId", row.run.runId)
        put("createdWallEpochMs", row.run.createdWallEpochMs?.toString())
        put("dateQuality", row.run.dateQuality.name)
        // Omitted when unknown: absence means "not known", not "recording".
        row.run.fileImport?.let { put("fileImport", JsonPrimitive(it)) }
        // Stored as a string and left out entirely when null.
        row.run.riderOrdinal?.let { put("riderOrdinal", it.toString()) }
        put("origin", row.run.origin.name)
        put("defaultTitle", row.run.defaultTitle)
        // Omitted when false: a row without the marker means an ordinary run.
        if (row.run.audio) put("media", "audio")
        // An empty poster map is left out; decodeRun turns a missing posters key back into an
        // empty map.
        if (row.run.posters.isNotEmpty()) put("posters", JsonObject(row.run.posters.mapValues { JsonPrimitive(it.value) }))
        put("cameraCount", row.run.cameraCount.toString())
        put("contributions", buildJsonArray {
            row.run.contributions.forEach { contribution ->
                add(buildJsonObject {
                    put("cameraId", contribution.cameraId)
                    put("access", contribution.access.name)
                    put("availability", contribution.availability.name)
                    put("coverageVersion", contribution.coverageVersion?.toString())
                    put("playableDurationMs", contribution.playableDurationMs?.toString())
                    put("notices", buildJsonArray { contribution.notices.forEach { add(JsonPrimitive(it.name)) } })
                })
            }
        })
        put("exchanges", JsonObject(row.exchanges.mapValues { JsonPrimitive(it.value) }))
    }.toString()

    fun decodeRun(text: String, generation: Long): ServerRunObservation {
        val root = Json.parseToJsonElement(text).jsonObject
        // Every contribution key except playableDurationMs must be present. Notices go into an
        // insertion-ordered set, so duplicates in the array collapse to one.
        val contributions = root.getValue("contributions").jsonArray.map { it.jsonObject }.map { obj ->
            ServerRunContribution(
                cameraId = obj.text("cameraId"),
                access = AlbumPairing.valueOf(obj.text("access")),
                availability = ServerRunAvailability.valueOf(obj.text("availability")),
                coverageVersion = obj.longOrNull("coverageVersion"),
                notices = obj.getValue("notices").jsonArray.mapTo(linkedSetOf()) {
                    RunNotice.valueOf(it.jsonPrimitive.content)
                },
                playableDurationMs = if ("playableDurationMs" in obj) obj.longOrNull("playableDurationMs") else null,
            )
        }
        return ServerRunObservation(
            run = ServerRun(
                sessionId = root.text("sessionId"),
                runId = root.text("runId"),
                createdWallEpochMs = root.longOrNull("createdWallEpochMs"),
                dateQuality = ServerDateQuality.valueOf(root.text("dateQuality")),
                contributions = contributions,
                cameraCount = root.text("cameraCount").toInt(),
                origin = (root["origin"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                    ?.let(RunOrigin::valueOf)
                    ?: RunOrigin.RECORDING,
                defaultTitle = (root["defaultTitle"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content,
                audio = (root["media"] as? JsonPrimitive)?.content == "audio",
                posters = (root["posters"] as? JsonObject)?.mapValues { (it.value as JsonPrimitive).content } ?: emptyMap(),
                fileImport = (root["fileImport"] as? JsonPrimitive)?.content?.let { it == "true" },
                // Absent or unparsable ordinals decode to null.
                riderOrdinal = (root["riderOrdinal"] as? JsonPrimitive)?.content?.toLongOrNull(),
            ),
            generation = generation,
            exchanges = root.getValue("exchanges").jsonObject.mapValues { (it.value as JsonPrimitive).content },
            freshness = Freshness.CACHED,
        )
    }

    /**
     * The summary is written as a nested object, or JSON null when absent; its booleans become
     * "1"/"0" through bit().
     */
    fun encode(check: ManifestCheck) = buildJsonObject {
        put("refusal", check.refusal?.name)
        put("summary", check.summary?.let {
            buildJsonObject {
                put("mediaState", it.mediaState.name)
                put("reason", it.reason)
                put("truncationReason", it.truncationReason)
                put("shortened", it.shortened.bit())
                put("playablePrefix", it.playablePrefix.bit())
                put("timing", it.timing.name)
                put("execution", it.execution.name)
                put("confirmedNoVideo", it.confirmedNoVideo.bit())
            }
        } ?: JsonNull)
    }.toString()

    /**
     * Both summary and refusal keys must exist. A summary that is JSON null or not an object
     * yields a null summary, and a JSON null refusal yields no refusal.
     */
    fun decodeCheck(text: String, generation: Long, exchangeId: String?): ManifestCheck {
        val root = Json.parseToJsonElement(text).jsonObject
        return ManifestCheck(
            summary = (root.getValue("summary") as? JsonObject)?.let {
                ManifestSummary(
                    mediaState = AlbumMediaState.valueOf(it.text("mediaState")),
                    reason = it.textOrNull("reason"),
                    truncationReason = it.textOrNull("truncationReason"),
                    shortened = it.flag("shortened"),
                    playablePrefix = it.flag("playablePrefix"),
                    timing = AlbumTimingStatus.valueOf(it.text("timing")),
                    execution = AlbumExecutionPhase.valueOf(it.text("execution")),
                    // Defaults to false when the field is absent.
                    confirmedNoVideo = if (it["confirmedNoVideo"] == null) false else it.flag("confirmedNoVideo"),
                )
            },
            refusal = root.textOrNull("refusal")?.let(ManifestRefusal::valueOf),
            generation = generation,
            exchangeId = exchangeId,
            freshness = Freshness.CACHED,
        )
    }
}
