/*
 * Converts a saved comparison between its ComparisonDescriptor value and a compact JSON text, with
 * strict checks in both directions. encode validates every field, builds the JSON in a fixed field
 * order, and throws on any breach. decode returns null on any breach instead of throwing. Both
 * directions share identityKey, validRef, validTitle and validView. As a result, text from encode
 * always passes decode, and the value decode returns passes encode, except that an ill-formed view
 * is dropped rather than failing the whole descriptor.
 */
package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import video.pose.app.album.demos.DemoIds
import video.pose.app.backup.BackupFiles

/**
 * Canonical descriptor for saved comparisons. v1 stores references,
 * offsets, focus, labels, and optional live display state.
 *
 * The version is closed: a descriptor with any other version is rejected.
 * Source references and the view accept only the fields named here.
 * Field order is fixed so one value has one descriptor text.
 */
object ComparisonDescriptorCodec {
    const val VERSION = "comparison-descriptor-v1"
    /**
     * Counted in UTF-8 bytes, not chars. encode checks it after serializing, and decode checks it
     * before parsing.
     */
    const val MAX_DESCRIPTOR_BYTES = 8_192
    /**
     * Counted in code points of the trimmed title, so an emoji made of two chars counts once.
     */
    const val MAX_TITLE_CODE_POINTS = 200
    /**
     * Equals 9,007,199,254,740,991, the largest integer a double holds exactly. JSON readers that
     * parse numbers as doubles therefore read the same offset back.
     */
    const val MAX_OFFSET_US = (1L shl 53) - 1L

    /**
     * Builds a JSON array string, so field values that contain separators cannot make two refs
     * collide. A Demo is identified by demoId alone: two Demo refs with the same demoId but
     * different streams count as duplicates.
     */
    fun identityKey(ref: ComparisonRef): String =
        when (ref) {
            is ComparisonRef.Run ->
                buildJsonArray {
                    add("run")
                    add(ref.riderId)
                    add(ref.sessionId)
                    add(ref.runId)
                    add(ref.cameraId)
                }.toString()
            is ComparisonRef.Demo ->
                buildJsonArray {
                    add("demo")
                    add(ref.demoId)
                }.toString()
            is ComparisonRef.Archived ->
                buildJsonArray {
                    add("archive")
                    add(ref.namespace)
                    add(ref.entryId)
                    // A null angle and a present angle give different keys, so both entries of one
                    // archive can be selected together.
                    if (ref.angleEntryId == null) add(JsonNull) else add(ref.angleEntryId)
                }.toString()
        }

    /**
     * Throws IllegalArgumentException on the first breach. The checks run in order: counts, focus,
     * then each source in turn, then the view, then total size.
     */
    fun encode(descriptor: ComparisonDescriptor): String {
        require(descriptor.sources.size in 2..4) { "a saved comparison selects 2 to 4 sources" }
        require(descriptor.offsetsUs.size == descriptor.sources.size) { "one offset per source" }
        require(descriptor.titles.size == descriptor.sources.size) { "one label per source" }
        require(descriptor.focus in descriptor.sources.indices) { "focus" }
        // Identity keys are collected here so a repeated source is caught no matter where it
        // appears in the list.
        val identities = HashSet<String>(descriptor.sources.size)
        descriptor.sources.forEachIndexed { i, r ->
            require(validRef(r)) { "source" }
            require(identities.add(identityKey(r))) { "duplicate comparison source" }
            require(descriptor.offsetsUs[i] in 0..MAX_OFFSET_US) { "offset" }
            require(validTitle(descriptor.titles[i])) { "title" }
        }
        descriptor.view?.let { require(validView(it, descriptor.sources.size)) { "view" } }

        // The builder keeps insertion order, which fixes the key order. Equal descriptors
        // therefore give byte-identical text.
        val text = buildJsonObject {
            put("v", VERSION)
            putJsonArray("sources") { descriptor.sources.forEach { add(encodeRef(it)) } }
            putJsonArray("offsetsUs") { descriptor.offsetsUs.forEach { add(it) } }
            put("focus", descriptor.focus)
            putJsonArray("titles") { descriptor.titles.forEach { add(it) } }
            descriptor.view?.let {
                putJsonObject("view") {
                    put("layout", it.layout)
                    put("opacityPct", it.opacityPct)
                    put("top", it.top)
                    it.sounds?.let { sounds -> putJsonArray("sounds") { sounds.forEach { s -> add(s) } } }
                }
            }
        }.toString()
        // Four sources with long titles can exceed the limit even when every field is valid, so
        // the size is only known after serializing.
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_DESCRIPTOR_BYTES) {
            "descriptor too large"
        }
        return text
    }

    fun decode(text: String): ComparisonDescriptor? {
        // Oversized text is rejected before parsing, which bounds the work done on untrusted
        // input.
        if (text.toByteArray(Charsets.UTF_8).size > MAX_DESCRIPTOR_BYTES) return null
        // Malformed JSON, or any top-level value other than an object (an array, for example),
        // yields null.
        val o = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return null
        // Only presence is required here. Top-level keys beyond these five, including view, are
        // not rejected.
        if (!o.keys.containsAll(setOf("v", "sources", "offsetsUs", "focus", "titles"))) {
            return null
        }
        if ((o["v"] as? JsonPrimitive)?.takeIf { it.isString }?.content != VERSION) return null
        // The 2 to 4 source range is checked before any refs are decoded.
        val srcs = (o["sources"] as? JsonArray)?.takeIf { it.size in 2..4 } ?: return null
        val seen = HashSet<String>(srcs.size)
        val sources = srcs.map { element ->
            val ref = decodeRef(element as? JsonObject ?: return null) ?: return null
            // A duplicate identity, as defined by identityKey, makes the whole descriptor
            // unreadable, matching the check in encode.
            if (!validRef(ref) || !seen.add(identityKey(ref))) return null
            ref
        }
        val offsets = (o["offsetsUs"] as? JsonArray)
            ?.takeIf { it.size == sources.size }
            ?.map { element ->
                val v = (element as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
                    ?: return null
                if (v !in 0..MAX_OFFSET_US) return null
                v
            } ?: return null
        val focus = (o["focus"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: return null
        // The focus is compared as a Long before narrowing to Int, so a huge value cannot wrap
        // into range. With 3 sources, only 0, 1 or 2 pass.
        if (focus !in sources.indices.map { it.toLong() }) return null
        val titles = (o["titles"] as? JsonArray)
            ?.takeIf { it.size == sources.size }
            ?.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.takeIf(::validTitle) ?: return null }
            ?: return null
        // A view object that fails decodeView becomes null here, so the descriptor still loads
        // without display state. A view that is not an object is ignored the same way.
        val view = (o["view"] as? JsonObject)?.let { decodeView(it, sources.size) }
        return ComparisonDescriptor(sources, offsets, focus.toInt(), titles, view)
    }

    fun validView(v: ComparisonView, sources: Int): Boolean =
        v.layout in ComparisonView.LAYOUTS && v.opacityPct in 0..100 && v.top in 0 until sources &&
            (v.sounds?.let { it.size == sources } ?: true)

    private fun decodeView(o: JsonObject, sources: Int): ComparisonView? {
        val withoutSounds = setOf("layout", "opacityPct", "top")
        val withSounds = setOf("layout", "opacityPct", "sounds", "top")
        // Set equality enforces an exact key set, so one unknown or missing field voids the view.
        // Key order is irrelevant.
        if (o.keys != withoutSounds && o.keys != withSounds) return null
        val layout = (o["layout"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: return null
        val opacity = (o["opacityPct"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: return null
        val top = (o["top"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: return null
        // Sound flags are kept only when there is one per source.
        val sounds = (o["sounds"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.booleanOrNull }
            ?.takeIf { it.size == sources }
        // The top index is range-checked as a Long before toInt, so large numbers cannot wrap.
        // validView then narrows it to the actual source count.
        if (opacity !in 0..100 || top !in 0..3) return null
        return ComparisonView(layout, opacity.toInt(), top.toInt(), sounds).takeIf { validView(it, sources) }
    }

    /**
     * Surrogate pairing is checked on the full text, while length limits apply to the trimmed
     * text. Leading and trailing whitespace therefore counts toward neither emptiness nor the cap.
     */
    fun validTitle(text: String): Boolean =
        wellFormed(text) &&
            text.trim().let { it.isNotEmpty() && it.codePointCount(0, it.length) in 1..MAX_TITLE_CODE_POINTS }

    /**
     * Walks the UTF-16 chars and accepts only properly paired surrogates. A lone high surrogate at
     * the end, or a low surrogate with no high one before it, returns false.
     */
    private fun wellFormed(t: String): Boolean {
        var i = 0
        while (i < t.length) {
            val c = t[i]
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= t.length || !Character.isLowSurrogate(t[i + 1])) return false
                i += 2
            } else if (Character.isLowSurrogate(c)) {
                return false
            } else {
                i++
            }
        }
        return true
    }

    /**
     * Applies the same identifier rules to encoded and decoded refs. Only Archived may hold a null
     * field, and only its angleEntryId.
     */
    fun validRef(ref: ComparisonRef): Boolean =
        when (ref) {
            is ComparisonRef.Run ->
                watchIdName(ref.riderId) &&
                    watchIdName(ref.sessionId) &&
                    watchIdName(ref.runId) &&
                    WATCH_SHORT_ID.matches(ref.cameraId)
            is ComparisonRef.Demo ->
                DemoIds.demo(ref.demoId) &&
                    ref.version >= 1 &&
                    WATCH_SHORT_ID.matches(ref.cameraId) &&
                    watchIdName(ref.streamId)
            is ComparisonRef.Archived ->
                BackupFiles.UUID_V4.matches(ref.namespace) &&
                    ARCHIVE_ENTRY_ID.matches(ref.entryId) &&
                    (ref.angleEntryId == null || ARCHIVE_ENTRY_ID.matches(ref.angleEntryId))
        }

    private fun encodeRef(ref: ComparisonRef): JsonObject =
        buildJsonObject {
            when (ref) {
                is ComparisonRef.Run -> {
                    put("v", "run")
                    put("riderId", ref.riderId)
                    put("sessionId", ref.sessionId)
                    put("runId", ref.runId)
                    put("cameraId", ref.cameraId)
                }
                is ComparisonRef.Demo -> {
                    put("v", "demo")
                    put("demoId", ref.demoId)
                    put("version", ref.version)
                    put("cameraId", ref.cameraId)
                    put("streamId", ref.streamId)
                }
                is ComparisonRef.Archived -> {
                    put("v", "archive")
                    put("namespace", ref.namespace)
                    put("entryId", ref.entryId)
                    // The key is always written, even when null, because decodeRef requires all
                    // four archive keys to be present.
                    if (ref.angleEntryId == null) put("angleEntryId", JsonNull) else put("angleEntryId", ref.angleEntryId)
                }
            }
        }

    /**
     * The "v" field selects the ref kind. Each kind demands its exact key set, and every field
     * must be a JSON string except the Demo version.
     */
    private fun decodeRef(o: JsonObject): ComparisonRef? {
        val version = (o["v"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: return null
        return when (version) {
            "run" -> {
                if (o.keys != setOf("v", "riderId", "sessionId", "runId", "cameraId")) return null
                ComparisonRef.Run(
                    o.text("riderId") ?: return null,
                    o.text("sessionId") ?: return null,
                    o.text("runId") ?: return null,
                    o.text("cameraId") ?: return null,
                )
            }
            "demo" -> {
                if (o.keys != setOf("v", "demoId", "version", "cameraId", "streamId")) return null
                ComparisonRef.Demo(
                    o.text("demoId") ?: return null,
                    (o["version"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: return null,
                    o.text("cameraId") ?: return null,
                    o.text("streamId") ?: return null,
                )
            }
            "archive" -> {
                if (o.keys != setOf("v", "namespace", "entryId", "angleEntryId")) return null
                val angle =
                    when (val e = o["angleEntryId"] ?: return null) {
                        JsonNull -> null
                        is JsonPrimitive -> e.takeIf(JsonPrimitive::isString)?.content ?: return null
                        else -> return null
                    }
                ComparisonRef.Archived(
                    o.text("namespace") ?: return null,
                    o.text("entryId") ?: return null,
                    angle,
                )
            }
            else -> null
        }
    }

    /**
     * Returns null both when the field is absent and when it holds a non-string, such as a number
     * or null.
     */
    private fun JsonObject.text(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

    /**
     * Entry ids are 1 to 96 characters drawn from ASCII letters, digits, dot, underscore and
     * hyphen. The anchors make the whole id match, not just a substring.
     */
    private val ARCHIVE_ENTRY_ID = Regex("^[A-Za-z0-9._-]{1,96}$")
}
