package video.pose.app.ui.media

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Wire mapping for the link-import endpoints, kept as pure functions. Progress
 * is read from either `phase` or `stage`, plus an optional `overall` object.
 * Unknown fields are tolerated and missing optionals read as null.
 */
object LinkImportWire {

    private val json = Json { ignoreUnknownKeys = true }

    /** Host label for a source URL, falling back to a trimmed slice of the raw URL. */
    fun host(url: String): String {
        val host = runCatching { URI(url.trim()).host }.getOrNull()
            ?.removePrefix("")
        return host?.ifEmpty { null } ?: url.trim().take(40)
    }

    // ── decoding ────────────────────────────────────────────────────────────

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)
        ?.takeIf { it.isString }?.contentOrNull

    private fun JsonObject.int(k: String): Int? =
        (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.let { p ->
            p.intOrNull ?: p.longOrNull?.toInt()
        }

    /** Null unless [k] carries a non-string primitive whose content parses as an Int. */
    private fun JsonObject.nullableNum(k: String): Int? {
        val p = this[k] as? JsonPrimitive ?: return null
        if (p.isString) return null
        return p.contentOrNull?.toIntOrNull()
    }

    fun decodeJob(o: JsonObject): LinkJob? {
        val id = o.str("") ?: return null
        val phase = o.str("phase") ?: o.str("stage") ?: return null
        val stage = when (phase) {
            "queued" -> LinkStage.QUEUED
            "downloading" -> LinkStage.DOWNLOADING
            "converting" -> LinkStage.CONVERTING
            "uploading" -> LinkStage.UPLOADING
            "publishing" -> LinkStage.PUBLISHING
            "failed" -> LinkStage.FAILED
            else -> return null
        }
        val channel = o.str("channel") ?: return null
        val folder = o.str("folder")
        val isPublic = (o["public"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true
        val pct = o.int("") ?: 0
        val overall = (o["overall"] as? JsonObject)?.let { ov ->
            // Without a readable percent there is no overall progress at all.
            val base = ov.nullableNum("")
            base?.let {
                LinkOverall(
                    pct = it.coerceIn(0, 100),
                    etaSec = ov.nullableNum(""),
                    label = (ov["label"] as? JsonPrimitive)?.contentOrNull ?: "processing",
                )
            }
        }
        return LinkJob(
            id = id,
            channel = channel,
            folder = folder,
            isPublic = isPublic,
            url = o.str("url") ?: "",
            title = o.str("title"),
            uploader = o.str("uploader"),
            stage = stage,
            pct = pct.coerceIn(0, 100),
            done = o.int("done"),
            total = o.int("total"),
            error = o.str("error"),
            etaSec = o.int(""),
            overall = overall,
        )
    }

    /** The job object under `job`. Null when [body] carries none or can't be parsed. */
    fun decodeJob(body: String): LinkJob? =
        runCatching { (json.parseToJsonElement(body) as JsonObject)["job"] as? JsonObject }
            .getOrNull()?.let(::decodeJob)

    /** Bulk snapshot under `jobs`. `null` = unparseable. */
    fun decodeJobs(body: String): List<LinkJob>? = runCatching {
        val arr = (json.parseToJsonElement(body) as JsonObject)["jobs"] as JsonArray
        arr.mapNotNull { it as? JsonObject }.mapNotNull(::decodeJob)
    }.getOrNull()

    // ── encoding ────────────────────────────────────────────────────────────

    fun encodeStart(url: String, channel: String, folder: String?, isPublic: Boolean): String =
        buildJsonObject {
            put("url", url.trim())
            put("channel", channel)
            if (folder == null) put("folder", JsonPrimitive(null as String?)) else put("folder", folder)
            if (isPublic) put("public", true)
        }.toString()

    // ── link detection ──────────────────────────────────────────────────────

    /**
     * An http/https URI with a non-empty host, no whitespace and at most 2048
     * characters.
     */
    fun looksLikeUrl(text: String): Boolean {
        val s = text.trim()
        if (s.isEmpty() || s.any { it.isWhitespace() } || s.length > 2048) return false
        val u = runCatching { URI(s) }.getOrNull() ?: return false
        return (u.scheme == "http" || u.scheme == "https") && !u.host.isNullOrEmpty()
    }

    /** First link-looking token in a piece of text, when any. */
    fun firstUrl(text: String?): String? = text
        ?.split(Regex(""))
        ?.firstOrNull { looksLikeUrl(it.trimEnd(*charArrayOf())) }
        ?.trimEnd(*charArrayOf())
}
