// Part of the replacement backend (stubs/server): link imports, media search and media preferences.
package video.pose.stubs.server

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.concurrent.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import video.pose.core.media.Fmp4

/**
 * Link imports (the server fetches the link, then files what it got as an imported run in the
 * channel's folder), media search over the runs, marks, voice-overs and demos kept here, and the
 * account media prefs.
 */
internal class MediaDesk(private val b: PoseBackend) {
    private class Job(val id: String, val device: Device, val channel: String, val url: String, val folder: String?, val public: Boolean) {
        var phase = "queued"
        var title: String? = null
        var error: String? = null
        var done = 0
        var gone = false
    }

    private val jobs = linkedMapOf<String, Job>()
    private val prefs = mutableMapOf<String, JsonObject>()
    private val display = mutableMapOf<String, JsonObject>()

    private fun json(j: Job) = obj(
        // The client's decoder reads the job id under an empty key; the id is sent under both.
        "id" to j.id, "" to j.id, "phase" to j.phase, "channel" to j.channel, "folder" to j.folder, "public" to j.public,
        "url" to j.url, "title" to j.title, "uploader" to runCatching { URI(j.url).host }.getOrNull(),
        "done" to j.done, "total" to 1, "error" to j.error,
    )

    private fun Call.job(): Job = jobs[p("id")]?.takeIf { it.device.account === device.account } ?: throw Fail(404, "unknown_job")

    /** Fetches the link off the request thread, then files the result as an imported run. */
    private fun run(j: Job) = Thread {
        // Each change of the job (its progress, its failure) is said on the channel's feed, as its filing is.
        fun set(change: Job.() -> Unit) = b.lock.withLock {
            if (!j.gone) { j.change(); b.chat.groups[j.channel]?.add("runs", obj()); b.changed.signalAll() }
        }
        set { phase = "downloading"; error = null }
        val got = runCatching {
            val c = URL(j.url).openConnection() as HttpURLConnection
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            try {
                if (c.responseCode !in 200..299) throw IllegalStateException("http_${c.responseCode}")
                val bytes = c.inputStream.use { it.readNBytes(MAX + 1) }
                if (bytes.size > MAX) throw IllegalStateException("too_large")
                val page = if (c.contentType.orEmpty().startsWith("text/html")) Regex("<title[^>]*>([^<]{1,200})</title>", RegexOption.IGNORE_CASE)
                    .find(bytes.decodeToString())?.groupValues?.get(1)?.trim() else null
                (page ?: URI(j.url).path.substringAfterLast('/').ifEmpty { URI(j.url).host }) to bytes
            } finally {
                c.disconnect()
            }
        }
        got.onFailure { e -> set { phase = "failed"; error = (e as? IllegalStateException)?.message ?: "unreachable" } }
        got.onSuccess { (title, bytes) ->
            set { phase = "publishing"; this.title = title }
            b.lock.withLock {
                if (j.gone) return@withLock
                val r = Run(b, j.device.id, "link-" + j.id, "run_" + hex(8), "import")
                r.title = title
                r.cameras += j.device.id
                r.filed = j.channel
                r.folder = j.folder
                r.published = true
                r.changed = b.next()
                // A video fetched is kept as the run's media, as a camera's upload is: the asking device's originals.
                originals("link-" + j.id, bytes)?.let { assets ->
                    assets.forEach { (descriptor, data) -> b.originals.keep(j.device.id, descriptor, data) }
                    r.stream = "link-" + j.id
                }
                b.runs.all += r
                j.done = 1
                jobs.remove(j.id)
                // The channel's feed says its runs changed.
                b.chat.groups[j.channel]?.add("runs", obj())
                b.changed.signalAll()
            }
        }
    }.apply { isDaemon = true }.start()

    /**
     * The originals on [stream] of a fetched fragmented MP4 (one video track), as a camera uploads it: what comes
     * before the first moof is its init, each moof+mdat a part; null for anything else, as a page.
     */
    private fun originals(stream: String, bytes: ByteArray): List<Pair<JsonObject, ByteArray>>? {
        val boxes = runCatching { Fmp4.parseBoxes(bytes) }.getOrNull() ?: return null
        val first = boxes.indexOfFirst { it.type == "moof" }.takeIf { it > 0 } ?: return null
        val init = bytes.copyOfRange(0, boxes[first].offset)
        // The avcC's first SPS follows its 8-byte header.
        val avcC = String(init, Charsets.ISO_8859_1).indexOf("avcC").takeIf { it > 0 } ?: return null
        val head = runCatching {
            obj("streamId" to stream, "trackId" to Fmp4.parseTrackId(init), "trackKind" to "VIDEO", "timescale" to Fmp4.parseTimescale(init),
                "codecs" to Fmp4.avcCodecString(init.copyOfRange(avcC + 12, avcC + 16)))
        }.getOrNull() ?: return null
        val track = head.v("trackId").toInt()
        fun asset(id: String, data: ByteArray, timing: Map<String, Any?>) =
            obj("assetId" to id, "sizeBytes" to data.size.toString(), "sha256Hex" to sha256(data), *timing.toList().toTypedArray()) + head to data
        return listOf(asset("$stream.$track.init", init, mapOf("kind" to "INIT"))) + boxes.drop(first).chunked(2).map { pair ->
            val part = bytes.copyOfRange(pair.first().offset, pair.last().end)
            val check = Fmp4.checkPart(part).takeIf { it.valid && it.trackId == track } ?: return null
            asset("$stream.$track.${check.sequence}", part, mapOf("kind" to "PART", "partSequence" to check.sequence.toString(),
                "decodeStartTicks" to check.baseDecodeTicks, "durationTicks" to check.durationTicks, "independent" to check.firstSync))
        }
    }

    /** The display prefs as stored, with their defaults. */
    private fun displayOf(a: Account) = display[a.id] ?: obj(
        "v" to PREFS, "translationLang" to null, "captions" to false, "captionMode" to "original", "talkTranslate" to false,
        "voiceoverTranslate" to false, "uiLang" to null, "speechLang" to null, "updatedAt" to 0,
    )

    /**
     * A mark of [kind] in the feed of each channel the caller's account has a device in, which the account's own feeds
     * answer as the page's flag of that name (another device of the account reads its prefs again).
     */
    private fun Call.markAccountFeeds(kind: String) = b.chat.groups.values
        .filter { g -> g.members.keys.any { b.accounts.device(it)?.account === device.account } }
        .forEach { it.add(kind, obj("account" to device.account.id)) }

    /** The search hits of one request: every word of the query in the item's texts, best first. */
    private fun Call.search(): JsonObject {
        if (body.so("v") != SEARCH) throw Fail(400, "invalid_version")
        val q = body.s("q").trim()
        val limit = body.l("limit").toInt()
        if (q.length > 200 || limit !in 1..50 || (q.isEmpty() && body.bo("favorites") != true)) throw Fail(422, "invalid_request")
        val favorites = body.bo("favorites") == true
        val words = q.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        val mine = b.chat.groups.values.filter { !it.deleted && device.id in it.members }
        val channels = when (val c = body["channels"]) {
            is JsonArray -> c.map { id -> mine.firstOrNull { it.id == id.str } ?: throw Fail(403, "not_member") }
            else -> if (c?.str == "mine") mine else throw Fail(400, "invalid_request", obj("field" to "channels"))
        }.map { it.id }.toSet()
        val types = (body["types"] as? JsonArray)?.mapNotNull { it.str }
        val people = (body["people"] as? JsonArray)?.mapNotNull { it.str }
        val from = body.lo("fromMs") ?: 0
        val to = body.lo("toMs") ?: Long.MAX_VALUE
        val folder = body.oo("folder")?.let { with(b.shelf) { under(it.s("scope"), it.s("id")) } }

        fun name(id: String) = b.accounts.device(id)?.account?.name ?: "Member ${id.takeLast(4)}"
        fun match(field: String, text: String, extra: Map<String, Any?> = emptyMap()): JsonObject? {
            val lower = text.lowercase()
            val marks = words.flatMap { w -> Regex(Regex.escape(w)).findAll(lower).map { listOf(it.range.first, w.length) }.toList() }
            if (marks.isEmpty()) return null
            val start = (marks.minOf { it[0] } - 60).coerceAtLeast(0)
            return JsonObject(obj("field" to field, "snippet" to text.substring(start).take(200),
                "marks" to marks.map { listOf(it[0] - start, it[1]) }.filter { it[0] + it[1] <= 200 }) + extra.mapValues { el(it.value) })
        }
        fun hit(item: Map<String, Any?>, texts: List<JsonObject>): JsonObject? {
            val all = texts.joinToString("\n") { it.s("text") }.lowercase()
            if (words.any { it !in all }) return null
            val matches = texts.mapNotNull { t -> match(t.s("field"), t.s("text"), t - "field" - "text") }
            return obj(*item.toList().toTypedArray(), "score" to (matches.size.toDouble() / texts.size.coerceAtLeast(1)), "matches" to matches, "favorite" to false)
        }

        val hits = mutableListOf<JsonObject>()
        for (r in b.runs.visible(device)) {
            val ch = r.channel ?: continue
            if (ch !in channels || (types != null && "run" !in types) || (people != null && r.rider !in people)) continue
            if ((r.createdAt ?: 0) !in from until to || folder != null && r.folder !in folder.first) continue
            if (favorites && !b.runs.favorite(r)) continue
            val texts = listOfNotNull(r.title?.let { obj("field" to "title", "text" to it) }) +
                b.notes.texts(r).map { it + ("author" to el(name(it.s("authorId")))) }
            hit(mapOf("key" to "run:${r.rider}/${r.session}/${r.id}", "type" to "run", "scope" to obj("kind" to "channel", "group" to ch),
                "riderId" to r.rider, "sessionId" to r.session, "runId" to r.id, "title" to r.title, "personId" to r.rider,
                "person" to name(r.rider), "atMs" to (r.createdAt ?: 0), "openAtMs" to null), texts)?.let { hits += it + ("favorite" to el(b.runs.favorite(r))) }
        }
        // Favourites are the account's runs only: no public video is one.
        if (body.bo("public") == true && !favorites) for (d in b.shelf.demoEntries()) {
            if ((types != null && "demo" !in types) || (people != null && d.s("by") !in people) || d.l("at") !in from until to) continue
            if (folder != null && "demo:${d.s("id")}" !in folder.second) continue
            val texts = listOfNotNull(obj("field" to "title", "text" to d.s("title")), d.so("sourceUrl")?.let { obj("field" to "source", "text" to it) })
            hit(mapOf("key" to "demo:${d.s("id")}", "type" to "demo", "scope" to obj("kind" to "public"), "demoId" to d.s("id"),
                "title" to d.s("title"), "personId" to d.s("by"), "person" to name(d.s("by")), "atMs" to d.l("at")), texts)?.let(hits::add)
        }
        val ranked = hits.sortedWith(compareByDescending<JsonObject> { it.v("score").toDouble() }.thenByDescending { it.l("atMs") })
        val at = body.so("cursor")?.let { it.toIntOrNull() ?: throw Fail(400, "invalid_cursor") } ?: 0
        val page = ranked.drop(at).take(limit)
        return obj("v" to SEARCH, "semantic" to false, "items" to page, "nextCursor" to if (at + page.size < ranked.size) (at + page.size).toString() else null)
    }

    init {
        b.on("GET", "/imports/links") {
            val g = with(b.chat) { group(q("channel")) }
            obj("jobs" to jobs.values.filter { it.channel == g.id && it.device.account === device.account }.reversed().map(::json))
        }
        b.on("POST", "/imports/links") {
            val g = with(b.chat) { open(group(body.s("channel"))) }
            val url = body.s("url").trim()
            val u = runCatching { URI(url) }.getOrNull()
            if (u == null || u.scheme !in listOf("http", "https") || u.host.isNullOrEmpty()) throw Fail(400, "invalid_url")
            if (jobs.values.any { it.url == url && it.channel == g.id && it.phase != "failed" }) throw Fail(409, "already_importing")
            val j = Job("lnk_" + hex(8), device, g.id, url, body.so("folder"), body.bo("public") == true)
            jobs[j.id] = j
            run(j)
            obj("job" to json(j))
        }
        b.on("POST", "/imports/links/{id}/retry") {
            val j = job()
            if (j.phase != "failed") throw Fail(409, "not_failed")
            j.phase = "queued"
            j.error = null
            run(j)
            obj("job" to json(j))
        }
        b.on("DELETE", "/imports/links/{id}") { job().also { it.gone = true; jobs.remove(it.id) }; Reply(204, ByteArray(0)) }
        b.on("POST", "/media/search") { search() }
        b.on("GET", "/account/media-prefs") { prefs[device.account.id] ?: obj("v" to PREFS, "autoTranslate" to false, "autoName" to false) }
        b.on("PATCH", "/account/media-prefs") {
            if (body.so("v") != PREFS) throw Fail(400, "invalid_version")
            val held = prefs[device.account.id] ?: obj("v" to PREFS, "autoTranslate" to false, "autoName" to false)
            val change = listOf("autoTranslate", "autoName").filter { it in body }.associateWith { el(body.bo(it) ?: throw Fail(400, "invalid_request", obj("field" to it))) }
            JsonObject(held + change).also { prefs[device.account.id] = it }.also { markAccountFeeds("translations") }
        }
        b.on("GET", "/account/media-prefs/display") { displayOf(device.account) }
        b.on("PATCH", "/account/media-prefs/display") {
            if (body.so("v") != PREFS) throw Fail(400, "invalid_version")
            val change = body.filterKeys { it != "v" }.mapValues { (k, v) ->
                val ok = when (k) {
                    "captions", "talkTranslate", "voiceoverTranslate" -> v is JsonPrimitive && !v.isString && v !is JsonNull && v.content in listOf("true", "false")
                    "captionMode" -> v.str in listOf("original", "translated", "both")
                    "theme" -> v is JsonNull || v.str in listOf("light", "dark", "auto")
                    "translationLang", "uiLang", "speechLang" -> v is JsonNull || v.str?.matches(Regex("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})*")) == true
                    else -> false
                }
                if (!ok) throw Fail(400, "invalid_request", obj("field" to k))
                v
            }
            JsonObject(displayOf(device.account) + change + ("updatedAt" to el(now()))).also { display[device.account.id] = it }
                .also { markAccountFeeds("prefs") }
        }
    }

    companion object {
        const val SEARCH = "media-search-v1"
        const val PREFS = "media-prefs-v2"
        private const val MAX = 256 * 1024 * 1024
    }
}
