/*
 * Converts sync-protocol JSON to and from domain values, throwing IllegalArgumentException named
 * after the offending field whenever the input strays from a fixed shape. The parsers check exact
 * key sets, roster caps of 64 entries, the id pattern and enum keys before building WatchSync,
 * SyncParticipant, ReportAck or ServerClock. syncJson writes every key that sync requires, so its
 * output parses back with a null "by".
 */
package video.pose.app.album

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Strict JSON parsing/serialization for the shared sync protocol. */
internal object WatchSyncJson {

    fun sync(o: JsonObject): WatchSync {
        val keys = setOf(
            "epoch", "phase", "desiredPlaying", "positionUs", "speed",
            "startAtMs", "requestedAtMs", "required", "excluded", "reason",
        )
        // Only "by" may be added or left out; any other missing or extra key rejects the whole
        // object.
        if ((o.keys - "by") != keys) throw IllegalArgumentException("sync")
        val phase = SyncPhase.ofKey(WatchJson.string(o, "phase")) ?: throw IllegalArgumentException("phase")
        val start = nullableLong(o, "startAtMs")
        // startAtMs must be a number exactly when the phase is SCHEDULED: a SCHEDULED phase with a
        // null start throws, and so does any other phase with a number.
        if ((phase == SyncPhase.SCHEDULED) != (start != null)) throw IllegalArgumentException("startAtMs")
        // A non-array, or an array of more than 64 entries, throws here.
        val excluded = (o["excluded"] as? JsonArray)?.takeIf { it.size <= MAX_ROSTER }
            ?.map {
                // Each entry must have exactly id and reason, with a pattern-matching id and a
                // known reason key.
                val x = (it as? JsonObject)?.takeIf { v -> v.keys == setOf("id", "reason") }
                    ?: throw IllegalArgumentException("excluded")
                val id = WatchJson.string(x, "id").takeIf(ID::matches) ?: throw IllegalArgumentException("excluded")
                SyncExcluded(
                    id,
                    ExcludeReason.ofKey(WatchJson.string(x, "reason")) ?: throw IllegalArgumentException("excluded"),
                )
            }
            ?: throw IllegalArgumentException("excluded")
        return WatchSync(
            long(o, "epoch"), phase, WatchJson.boolean_(o, "desiredPlaying"), long(o, "positionUs"),
            speed(o), start, long(o, "requestedAtMs"), ids(o, "required"), excluded,
            SyncReason.ofKey(WatchJson.string(o, "reason")) ?: throw IllegalArgumentException("reason"),
            (o["by"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
        )
    }

    fun syncJson(s: WatchSync): JsonObject = buildJsonObject {
        put("epoch", s.epoch)
        put("phase", s.phase.key)
        put("desiredPlaying", s.desiredPlaying)
        put("positionUs", s.positionUs)
        // The four allowed speeds are written as fixed literals, so 1f and 2f come out as the
        // integers 1 and 2 rather than 1.0 and 2.0.
        put("speed", JsonPrimitive(when (s.speed) {
            0.25f -> 0.25
            0.5f -> 0.5
            1f -> 1
            2f -> 2
            else -> s.speed.toDouble()
        }))
        val startAt = s.startAtMs
        // Null is written as an explicit JSON null so the key stays present, which sync requires.
        if (startAt == null) put("startAtMs", JsonNull) else put("startAtMs", startAt)
        put("requestedAtMs", s.requestedAtMs)
        put("required", buildJsonArray { s.required.forEach { add(JsonPrimitive(it)) } })
        put("excluded", buildJsonArray {
            s.excluded.forEach { x ->
                add(buildJsonObject {
                    put("id", x.id)
                    put("reason", x.reason.key)
                })
            }
        })
        put("reason", s.reason.key)
    }

    fun participants(a: JsonArray): List<SyncParticipant> {
        if (a.size > MAX_ROSTER) throw IllegalArgumentException("participants")
        return a.map {
            val o = it as? JsonObject ?: throw IllegalArgumentException("participants")
            // All five keys must be present, even when progressPct or basis is null.
            if (o.keys != setOf("id", "syncEpoch", "state", "progressPct", "basis")) {
                throw IllegalArgumentException("participant")
            }
            val id = WatchJson.string(o, "id").takeIf(ID::matches) ?: throw IllegalArgumentException("participant")
            // A null progress is kept as null; otherwise it must lie in 0..100 inclusive, so 101
            // throws.
            val progress = nullableLong(o, "progressPct")?.let {
                if (it !in 0..100) throw IllegalArgumentException("progressPct")
                it.toInt()
            }
            SyncParticipant(
                id,
                long(o, "syncEpoch"),
                ReadyState.ofKey(WatchJson.string(o, "state")) ?: throw IllegalArgumentException("state"),
                progress,
                (o["basis"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let {
                    ProgressBasis.ofKey(it) ?: throw IllegalArgumentException("basis")
                },
            )
        }
    }

    fun reportAck(o: JsonElement): ReportAck {
        // Unlike the other parsers, this accepts any subset of the four keys and rejects only
        // unknown ones.
        val r = (o as? JsonObject)?.takeIf { it.keys.all { key -> key in setOf("admitted", "reason", "reportSeq", "retryAfterMs") } }
            ?: throw IllegalArgumentException("report")
        return ReportAck(
            WatchJson.boolean_(r, "admitted"),
            (r["reason"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
            (r["retryAfterMs"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull?.coerceIn(1, 60_000),
            (r["reportSeq"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull?.takeIf { it >= 0 },
        )
    }

    fun clock(o: JsonElement): ServerClock {
        val c = (o as? JsonObject)?.takeIf { it.keys == setOf("receivedAtMs", "sentAtMs") }
            ?: throw IllegalArgumentException("clock")
        return ServerClock(long(c, "receivedAtMs"), long(c, "sentAtMs"))
    }

    private fun long(o: JsonObject, name: String): Long = WatchJson.count(o, name)
    /**
     * A missing key throws, a JSON null gives null, and any other value is read by long.
     */
    private fun nullableLong(o: JsonObject, name: String): Long? =
        o[name]?.takeUnless { it is JsonNull }?.let { long(o, name) } ?: (o[name] ?: throw IllegalArgumentException(name)).let { null }
    /**
     * The value must be a non-string number whose float is in WATCH_SPEEDS, so 1.5 throws.
     */
    private fun speed(o: JsonObject): Float =
        (o["speed"] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull?.toFloat()
            ?.takeIf { it in WATCH_SPEEDS }
            ?: throw IllegalArgumentException("speed")
    /**
     * Reads an array of at most 64 strings, each matching ID; duplicates are not checked.
     */
    private fun ids(o: JsonObject, name: String): List<String> = (o[name] as? JsonArray)
        ?.takeIf { it.size <= MAX_ROSTER }
        ?.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.takeIf(ID::matches)
            ?: throw IllegalArgumentException(name) }
        ?: throw IllegalArgumentException(name)

    private val PHASES = SyncPhase.entries
    private const val MAX_ROSTER = 64
    private const val ID_MAX = 64
    private val ID = Regex("^[A-Za-z0-9_.:-]{1,$ID_MAX}$")
}
