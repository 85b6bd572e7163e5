package video.pose.app.album.demos

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.media.HttpReplayManifest

/**
 * Contract v1 wire decoding and encoding.
 *
 * A body with a duplicate object key, an unknown field, a missing field, or a bent
 * type is not this contract and is rejected rather than guessed at.
 */
internal object DemoJson {

    /** The exact contract version. */
    const val VERSION = "demo-v1"

    /** Fields a published or trashed entry may carry beyond the required ones. */
    private val ITEM = setOf("ref", "trashedAt", "media")

    /** The shape of a refusal code. */
    private val CODE = Regex("^[a-z0-9_]{1,64}$")

    /** Decodes [text] to one entry answer, paired with zero. */
    fun entryAnswer(text: String): Pair<DemoEntry, Long> {
        val obj = body(text)
        // Exact set equality rejects both an extra field and a missing one.
        require(obj.keys == setOf("v", "demo")) { "fields" }
        version(obj)
        // getValue cannot miss here because the key set was checked just above.
        val demo = obj.getValue("demo") as? JsonObject ?: throw IllegalArgumentException("demo")
        // The second value is always zero for this answer.
        return entry(demo) to 0L
    }

    /** Decodes [text] to a published answer, paired with zero. */
    fun publishedAnswer(text: String): Pair<DemoEntry.Published, Long> =
        (entryAnswer(text).first as? DemoEntry.Published ?: throw IllegalArgumentException("published")) to 0L

    /** Decodes [text] to a draft answer, paired with zero. */
    fun draftAnswer(text: String): Pair<DemoEntry.Draft, Long> =
        (entryAnswer(text).first as? DemoEntry.Draft ?: throw IllegalArgumentException("draft")) to 0L

    /** The strict wire object for [published]. */
    fun publishedJson(published: DemoEntry.Published): JsonObject = buildJsonObject {
        put("id", published.id)
        put("status", "PUBLISHED")
        put("title", published.title)
        put("uploader", buildJsonObject {
            put("id", published.uploader.id)
            put("name", published.uploader.name)
        })
        put("sourceUrl", published.sourceUrl)
        put("durationUs", published.durationUs)
        put("bytes", published.bytes)
        put("cameraId", published.cameraId)
        put("streamId", published.streamId)
        put("version", published.version)
        put("createdAtMs", published.createdAtMs)
        // Only an audio clip carries the field, exactly as the read side elides it.
        if (published.audio) put("media", "audio")
    }

    /** The strict wire encoding of [published]. */
    fun encodePublished(published: DemoEntry.Published): String =
        publishedJson(published).toString()

    /** Decodes [text], accepting only a well-formed published body. */
    fun decodePublished(text: String): DemoEntry.Published =
        entry(body(text)) as? DemoEntry.Published ?: throw IllegalArgumentException("published")

    /** Decodes one entry object, a draft or a published/trashed entry by its status. */
    fun entry(o: JsonObject): DemoEntry = when (string(o, "status")) {
        "DRAFT" -> {
            require(
                o.keys == setOf(
                    "id",
                    "status",
                    "requestId",
                    "source",
                    "folderId",
                    "title",
                    "sourceUrl",
                    "version",
                    "createdAtMs",
                ),
            ) { "draft fields" }
            val id = string(o, "id")
            require(DemoIds.demo(id)) { "id" }
            val requestId = string(o, "requestId")
            require(DemoIds.demo(requestId)) { "requestId" }
            val source = o.getValue("source") as? JsonObject ?: throw IllegalArgumentException("source")
            // A source of any kind other than "import" gives a draft with a null importId.
            val importId = if ((source["kind"] as? JsonPrimitive)?.content == "import") {
                string(source, "importId")
            } else {
                null
            }
            require(importId == null || DemoIds.importId(importId)) { "importId" }
            val version = count(o, "version")
            // Versions start at 1, so zero is rejected even though count() allows it.
            require(version >= 1L) { "version" }
            DemoEntry.Draft(
                id = id,
                requestId = requestId,
                importId = importId,
                title = string(o, "title"),
                sourceUrl = stringOrNull(o, "sourceUrl"),
                version = version,
                createdAtMs = count(o, "createdAtMs"),
            )
        }
        "PUBLISHED", "TRASH" ->
        {
            // The optional ITEM keys are subtracted first, so "ref", "trashedAt" and "media" may
            // appear or not. Any other extra or missing key still fails.
            require(
                o.keys - ITEM == setOf(
                    "id",
                    "status",
                    "title",
                    "uploader",
                    "sourceUrl",
                    "durationUs",
                    "bytes",
                    "cameraId",
                    "streamId",
                    "version",
                    "createdAtMs",
                ),
            ) { "published fields" }
            val id = string(o, "id")
            require(DemoIds.demo(id)) { "id" }
            val uploader = o.getValue("uploader") as? JsonObject ?: throw IllegalArgumentException("uploader")
            require(uploader.keys == setOf("id", "name")) { "uploader fields" }
            val version = count(o, "version")
            require(version >= 1L) { "version" }
            DemoEntry.Published(
                id = id,
                title = string(o, "title"),
                uploader = DemoUploader(id = string(uploader, "id"), name = string(uploader, "name")),
                sourceUrl = stringOrNull(o, "sourceUrl"),
                durationUs = count(o, "durationUs"),
                bytes = count(o, "bytes"),
                cameraId = string(o, "cameraId"),
                streamId = string(o, "streamId"),
                version = version,
                createdAtMs = count(o, "createdAtMs"),
                audio = when (if (o.containsKey("media")) string(o, "media") else "video") {
                    "audio" -> true
                    "video" -> false
                    else -> throw IllegalArgumentException("media")
                },
            )
        }
        else -> throw IllegalArgumentException("status")
    }

    /** The refusal [body]'s code, or null when it is not a well-formed refusal. */
    fun refusal(body: String): String? = runCatching {
        // runCatching turns every failure here into null: a parse error, the wrong keys, the wrong
        // "v" or a non-string code.
        val obj = body(body)
        require(obj.keys == setOf("v", "error", "code")) { "fields" }
        version(obj)
        val code = string(obj, "code")
        // Only 1 to 64 characters from lowercase letters, digits and underscore pass. "Bad-Code"
        // yields null.
        code.takeIf { it matches CODE }
    }.getOrNull()

    /** The strict reservation body. */
    fun reserveBody(
        requestId: String,
        importId: String,
        expectedAccountId: String,
        title: String,
        folderId: String?,
        sourceUrl: String?,
    ): String = reservation(
        requestId,
        expectedAccountId,
        title,
        folderId,
        sourceUrl,
        source = buildJsonObject {
            put("kind", "import")
            put("importId", importId)
        },
    )

    /** The strict direct-run reservation body. */
    fun reserveRunBody(
        requestId: String,
        run: DemoRunSource,
        expectedAccountId: String,
        title: String,
        folderId: String?,
    ): String = reservation(
        requestId,
        expectedAccountId,
        title,
        folderId,
        sourceUrl = null,
        source = buildJsonObject {
            put("kind", "run")
            put("riderId", run.riderId)
            put("sessionId", run.sessionId)
            put("runId", run.runId)
            put("cameraId", run.cameraId)
        },
    )

    private fun reservation(
        requestId: String,
        expectedAccountId: String,
        title: String,
        folderId: String?,
        sourceUrl: String?,
        source: JsonObject,
    ): String = buildJsonObject {
        put("v", VERSION)
        put("requestId", requestId)
        put("expectedAccountId", expectedAccountId)
        put("title", title)
        // A null sourceUrl or folderId is written as JSON null, so the key is always present. This
        // matches stringOrNull on the read side, which requires the key.
        put("sourceUrl", sourceUrl)
        put("folderId", folderId)
        put("source", source)
    }.toString()

    /** The strict publish body. */
    fun publishBody(): String = buildJsonObject { put("v", VERSION) }.toString()

    /** Parses [text] as one JSON object, refusing duplicate keys. */
    fun body(text: String): JsonObject {
        // JsonObject is a map, so a repeated key would already be collapsed after parsing. The raw
        // text is therefore checked for duplicates before it is parsed.
        HttpReplayManifest.uniqueKeys(text)
        return Json.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalArgumentException("not an object")
    }

    private fun version(obj: JsonObject) {
        // Only the exact version string is accepted. No other "demo-" version passes.
        require(string(obj, "v") == VERSION) { "v" }
    }

    /** A non-negative whole number, rejecting fractions, negatives, and non-numbers. */
    fun count(value: JsonObject, name: String): Long {
        // A quoted number is refused even if its content is numeric. 7 passes, while "7", 7.0,
        // 1.5, -3 and true all throw.
        val primitive = (value[name] as? JsonPrimitive)?.takeUnless { it.isString }
        val count = primitive?.longOrNull
        return count?.takeIf { it >= 0L } ?: throw IllegalArgumentException(name)
    }

    /** A whole number that fits the int lane. */
    fun int(value: JsonObject, name: String): Int {
        val primitive = (value[name] as? JsonPrimitive)?.takeUnless { it.isString }
        // Unlike count(), negatives pass. A value outside the Int range, such as 2147483648, makes
        // intOrNull null and throws.
        return primitive?.intOrNull ?: throw IllegalArgumentException(name)
    }

    /**
     * Only a quoted string passes. A number, boolean, null or nested value throws with the field
     * name.
     */
    fun string(value: JsonObject, name: String): String =
        (value[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw IllegalArgumentException(name)

    /** A key that must be present, holding a string or null. */
    fun stringOrNull(value: JsonObject, name: String): String? {
        // An absent key throws from getValue, while an explicit null returns null.
        val element = value.getValue(name)
        if (element is JsonNull) return null
        if (element !is JsonPrimitive) throw IllegalArgumentException(name)
        // A number or boolean is refused, not converted to text.
        return element.takeIf { it.isString }?.content ?: throw IllegalArgumentException(name)
    }
}
