package video.pose.app.ui.album

import androidx.compose.runtime.saveable.Saver
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.album.MediaRef
import video.pose.app.album.WATCH_SHORT_ID
import video.pose.app.album.archive.ArchiveMediaRef
import video.pose.app.album.demos.DemoIds
import video.pose.app.album.demos.DemoJson
import video.pose.app.album.watchIdName

/**
 * The Saver contract for one comparison's selection of 2–4 sources. Each source is saved as one
 * compact JSON identity record, never as playback state. Every record is capped at
 * [MAX_ITEM_BYTES] where it is produced, before any save.
 *
 *  - imported capture → its [video.pose.app.album.MediaRef.Run] + the chosen camera;
 *  - published demo → the complete published identity inline, as [DemoJson] encodes it;
 *  - archive item → namespace, entry id and the optional angle entry id.
 *
 * Every decoded source is validated: file names through [video.pose.app.album.watchIdName] for
 * imported capture legs, [DemoIds.demo] for demo ids, camera short-ids through
 * [video.pose.app.album.WATCH_SHORT_ID], archive ids through one id pattern, the record kind
 * checked and the exact key set required. A malformed, unknown-kind or oversized entry fails the
 * whole restore. Duplicates are keyed by source identity
 * (imported: rider+session+run+camera; demo: the demo id; archive item: namespace+entry+angle).
 */
object CompareSavedSelection {
    /** Upper bound, in UTF-8 bytes, of one saved record; checked before saving and again on restore. */
    const val MAX_ITEM_BYTES: Int = 32 * 1024

    /**
     * A save that fails any rule yields an empty list, and decode rejects that size, so the
     * selection restores as empty rather than partly.
     */
    val Saver: Saver<List<CompareSource>, ArrayList<String>> =
        Saver(
            save = { runCatching { encode(it) }.getOrElse { arrayListOf() } },
            restore = { decode(it) ?: emptyList() },
        )

    private val json =
        Json {
            encodeDefaults = true
            explicitNulls = true
            ignoreUnknownKeys = false
        }

    /**
     * Compared by exact equality with the decoded key set, so a missing or extra key rejects the
     * record. "v" is the kind tag.
     */
    private val RUN_FIELDS = setOf("v", "riderId", "sessionId", "runId", "cameraId")

    private val DEMO_FIELDS = setOf("v", "published")

    private val ARCHIVE_FIELDS = setOf("v", "namespace", "entryId", "angleEntryId")
    private val ARCHIVE_ID = Regex("^[A-Za-z0-9._-]{1,96}$")

    // ===== encode =========================================================================

    fun encode(sources: List<CompareSource>): ArrayList<String> {
        // Every require throws, and the Saver turns that throw into an empty saved list.
        require(sources.size in 2..4) { "a comparison selects 2 to 4 sources" }
        val seen = HashSet<List<String>>(sources.size)
        return ArrayList<String>(sources.size).apply {
            for (source in sources) {
                // Identity is checked before encoding. A repeated DemoRef is reported as a
                // duplicate, and a single DemoRef is rejected by encodeOne.
                require(seen.add(identityOf(source))) { "duplicate compare source" }
                val bytes = encodeOne(source).toString()
                // The limit counts UTF-8 bytes, not chars. For example, 20,000 two-byte chars make
                // 40,000 bytes, which exceeds 32,768.
                require(bytes.toByteArray().size <= MAX_ITEM_BYTES) { "compare item too large" }
                add(bytes)
            }
        }
    }

    // ===== decode (validates every record; fail closed) ===================================

    /** Restored sources, or `null` when the persisted record is malformed in ANY way — never a
     *  half-restored selection. */
    fun decode(saved: List<String>?): List<CompareSource>? {
        if (saved == null || saved.size !in 2..4) return null
        val seen = HashSet<List<String>>(saved.size)
        return ArrayList<CompareSource>(saved.size).apply {
            for (item in saved) {
                // Oversized text is rejected before it is ever parsed.
                if (item.toByteArray().size > MAX_ITEM_BYTES) return null
                val source = decodeOne(item) ?: return null
                // Duplicates are judged on decoded identity, so two texts that differ but name the
                // same source still collide.
                if (!seen.add(identityOf(source))) return null
                add(source)
            }
        }
    }

    /**
     * Each record is validated with the same checks decode applies, so anything saved can be
     * restored. A DemoRef always throws, so a selection holding one always saves as empty.
     */
    private fun encodeOne(source: CompareSource): JsonObject =
        when (source) {
            is CompareSource.Run -> {
                val ref = source.ref
                require(
                    watchIdName(ref.riderId) && watchIdName(ref.sessionId) && watchIdName(ref.runId),
                ) { "run ref" }
                require(WATCH_SHORT_ID.matches(source.cameraId)) { "camera" }
                buildJsonObject {
                    put("v", "run")
                    put("riderId", ref.riderId)
                    put("sessionId", ref.sessionId)
                    put("runId", ref.runId)
                    put("cameraId", source.cameraId)
                }
            }
            is CompareSource.Demo -> {
                val entry = source.entry
                // A published demo is saved inline as its full published identity.
                require(DemoIds.demo(entry.id)) { "demo id" }
                buildJsonObject {
                    put("v", "demo")
                    // decodeOne accepts only a JSON object under "published", so a restorable
                    // record needs encodePublished to emit an object.
                    put("published", json.parseToJsonElement(DemoJson.encodePublished(entry)))
                }
            }
            is CompareSource.DemoRef ->
                // A demo ref is never saved.
                throw IllegalArgumentException("demo ref is not a route argument")
            is CompareSource.Archived -> {
                // The entry id and the optional angle entry id (null when absent) are each
                // checked against the archive id pattern.
                val ref = source.ref
                val angle = ref.angleEntryId
                require(archiveId(ref.entryId) && (angle == null || archiveId(angle))) { "archive entry" }
                buildJsonObject {
                    put("v", "archive")
                    put("namespace", ref.namespace)
                    put("entryId", ref.entryId)
                    // The key is written even when it is null because decode requires the exact
                    // key set, including angleEntryId.
                    if (angle == null) put("angleEntryId", JsonNull) else put("angleEntryId", angle)
                }
            }
        }

    private fun decodeOne(text: String): CompareSource? =
        runCatching {
            // The returns inside runCatching leave decodeOne directly. Any exception, including
            // one from DemoJson.decodePublished, becomes null.
            val o = json.parseToJsonElement(text) as? JsonObject ?: return null
            when (o["v"]?.stringOrNull()) {
                // Imported capture leg: full key set, all three file names through the one gate,
                // the camera by its short-id pattern.
                "run" -> {
                    if (o.keys != RUN_FIELDS) return null
                    val riderId = o.text("riderId")
                    val sessionId = o.text("sessionId")
                    val runId = o.text("runId")
                    val cameraId = o.text("cameraId")
                    if (
                        riderId != null && sessionId != null && runId != null && cameraId != null &&
                        watchIdName(riderId) && watchIdName(sessionId) && watchIdName(runId) &&
                        WATCH_SHORT_ID.matches(cameraId)
                    ) {
                        CompareSource.Run(MediaRef.Run(riderId, sessionId, runId), cameraId)
                    } else {
                        null
                    }
                }
                // Whole published demo identity, decoded by DemoJson and its id checked.
                "demo" -> {
                    if (o.keys != DEMO_FIELDS) return null
                    val identity = o["published"] as? JsonObject ?: return null
                    val entry = DemoJson.decodePublished(identity.toString())
                    if (DemoIds.demo(entry.id)) CompareSource.Demo(entry) else null
                }
                // Archive item: both ids through the single archive id pattern; the angle is
                // either a JSON null or a string.
                "archive" -> {
                    if (o.keys != ARCHIVE_FIELDS) return null
                    val namespace = o.text("namespace")
                    val entryId = o.text("entryId")
                    if (namespace == null || entryId == null || !archiveId(entryId)) return null
                    // getValue cannot throw here because the exact key set has already been
                    // checked.
                    val angle = o.getValue("angleEntryId")
                    val angleText =
                        if (angle is JsonNull) {
                            null
                        } else {
                            (angle as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
                        }
                    if (angleText != null && !archiveId(angleText)) return null
                    CompareSource.Archived(ArchiveMediaRef(namespace, entryId, angleText))
                }
                else -> null
            }
        }.getOrNull()

    /** Canonical identity key for duplicate detection. */
    private fun identityOf(source: CompareSource): List<String> =
        when (source) {
            is CompareSource.Run ->
                listOf("run", source.ref.riderId, source.ref.sessionId, source.ref.runId, source.cameraId)
            // By resolved IDENTITY, not wrapper kind: a DemoRef duplicating a Demo (or two
            // refs for one id) is still the same comparison leg.
            is CompareSource.Demo -> listOf("demo", source.entry.id)
            is CompareSource.DemoRef -> listOf("demo", source.ref.demoId)
            is CompareSource.Archived -> listOf(
                "archive",
                source.ref.namespace,
                source.ref.entryId,
                source.ref.angleEntryId.orEmpty(),
            )
        }

    /**
     * Ids must be 1 to 96 characters drawn from letters, digits, '.', '_' and '-'. An empty id
     * never matches.
     */
    private fun archiveId(text: String): Boolean = ARCHIVE_ID.matches(text)

    private fun JsonObject.text(name: String): String? = this[name]?.stringOrNull()

    /**
     * Numbers, booleans and JsonNull give null because only string primitives pass.
     */
    private fun JsonElement.stringOrNull(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
}
