/*
 * Builds a preview (title, author, duration, cover) for a share link by fetching provider metadata
 * over HTTPS within one shared deadline. `unfurl` runs the blocking work on the IO dispatcher and
 * waits up to `deadlineMs`; on a miss it cancels the work and aborts the transport so blocked
 * reads stop. `unfurlBlocking` may first fetch the link to expand a short form, then takes
 * metadata from oEmbed JSON, a video API or Open Graph tags, and last downloads and prepares a
 * cover. Every request goes through `follow`, which checks each hop's host and passes on what is
 * left of the time budget. One `Call` per unfurl carries the start time and transport that all
 * these steps share.
 */
package video.pose.app.chat

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Best-effort preview metadata for a recognized share link.
 *
 * Hosts, redirects, document size, image size and display text are all bounded, and any failure
 * or missed deadline yields a [Found] that carries only the link.
 */
class TalkUnfurl(
    private val transport: () -> Transport = { HttpTransport() },
    private val prepareCover: (ByteArray, String) -> ChatComposer.PreparedPicture? = { _, _ -> null },
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val deadlineMs: Long = DEADLINE_MS,
    private val report: (String) -> Unit = {},
) {
    // Start time in `clock` milliseconds plus the transport for every request of one unfurl;
    // `remaining` measures the budget from `at`.
    class Call(val at: Long, val transport: Transport)

    // `truncated` means the body stopped at the byte limit; JSON and cover callers reject such
    // bodies.
    class Response(
        val code: Int,
        val location: String?,
        val body: ByteArray,
        val truncated: Boolean,
    )

    /**
     * [abort] may be called from another thread while [get] is running. [get] may return null
     * when no response could be read.
     */
    interface Transport {
        fun get(url: String, userAgent: String, maxBytes: Int, timeoutMs: Int): Response?
        fun abort() {}
    }

    data class Found(
        val ref: TalkLinks.LinkRef,
        val title: String? = null,
        val author: String? = null,
        val durationSec: Long? = null,
        val cover: ChatComposer.PreparedPicture? = null,
    )

    private data class Meta(
        val title: String? = null,
        val author: String? = null,
        val durationSec: Long? = null,
        val coverUrl: String? = null,
    )

    private class Page(val url: String, val body: ByteArray, val truncated: Boolean)

    // Fetch errors become null inside the work, so this returns `Found(ref)` for them; only a
    // failure of the wait itself, such as the caller being cancelled, is rethrown by `getOrThrow`,
    // after the cleanup below has run.
    suspend fun unfurl(ref: TalkLinks.LinkRef): Found {
        val call = Call(clock(), transport())
        /**
         * The work runs in its own scope rather than the caller's, and coroutine cancellation
         * cannot interrupt a blocking socket read, which is why the transport is also aborted on a
         * miss.
         */
        val work = CoroutineScope(Dispatchers.IO).async {
            runCatching { unfurlBlocking(ref, call) }
                .onFailure { e -> report("event=chat link unfurl failed provider=${ref.provider} ${e.javaClass.simpleName}") }
                .getOrNull()
        }
        val result = runCatching { withTimeoutOrNull(deadlineMs) { work.await() } }
        /**
         * Not completed here means either the deadline passed or the wait was cancelled; both need
         * the work stopped.
         */
        if (!work.isCompleted) {
            work.cancel()
            runCatching { call.transport.abort() }
            report("event=chat link unfurl deadline provider=${ref.provider}")
        }
        return result.getOrThrow() ?: Found(ref)
    }

    private fun unfurlBlocking(seed: TalkLinks.LinkRef, call: Call): Found {
        val provider = seed.provider
        var ref = seed
        var page: Page? = null
        if (ref.short || provider in PAGE_META) {
            // A limit of 0 asks only for the redirect chain: `HttpTransport` returns an empty
            // body, but the `Page` still records the final URL used for expansion.
            val limit = if (provider in PAGE_META) MAX_BODY_BYTES else 0
            page = follow(seed.url, mobile = true, maxBytes = limit, call) { TalkLinkHosts.fetchAllowed(provider, it) }
            if (page != null && ref.short) {
                // The expanded link replaces the seed only if it is the same provider and no
                // longer short; the seed's start time and caption win, while the expanded author
                // wins.
                TalkLinks.classify(page.url)
                    ?.takeIf { it.provider == provider && !it.short }
                    ?.let { expanded ->
                        ref = expanded.copy(
                            startSec = ref.startSec ?: expanded.startSec,
                            author = expanded.author ?: ref.author,
                            caption = ref.caption,
                        )
                    }
            }
        }
        // Each branch yields a `Meta`, falling back to an empty one when the fetch or parse fails,
        // so a preview never fails on metadata alone.
        val meta = when (provider) {
            "youtube" -> oembed("https://www.youtube.com/oembed?url=${ref.url.enc()}&format=json", ref, call)
                ?.let { json ->
                    Meta(
                        title = json.string("title"),
                        author = json.string("author_name"),
                        coverUrl = "https://i.ytimg.com/vi/${ref.id}/${if (ref.aspect == "tall") "hqdefault" else "mqdefault"}.jpg",
                    )
                } ?: Meta()
            "x" -> {
                // A link is still short here only when expansion failed, so oEmbed is skipped for
                // it.
                if (ref.short) {
                    Meta()
                } else {
                    oembed("https://publish.twitter.com/oembed?url=${ref.url.enc()}&omit_script=1&dnt=1", ref, call)
                        ?.let { json ->
                            Meta(title = json.string("html")?.let(::tweetText), author = json.string("author_name"))
                        } ?: Meta()
                }
            }
            "tiktok" -> {
                if (ref.short) {
                    Meta()
                } else {
                    oembed("https://www.tiktok.com/oembed?url=${ref.url.enc()}", ref, call)
                        ?.let { json ->
                            Meta(
                                title = json.string("title"),
                                author = json.string("author_name"),
                                coverUrl = json.string("thumbnail_url"),
                            )
                        } ?: Meta()
                }
            }
            "vimeo" -> oembed("https://vimeo.com/api/oembed.json?url=${ref.url.enc()}", ref, call)
                ?.let { json -> Meta(json.string("title"), json.string("author_name"), json.long("duration"), json.string("thumbnail_url")) }
                ?: Meta()
            "bilibili" -> bilibili(ref, call)
                ?: openGraph(page ?: follow(ref.url, true, MAX_BODY_BYTES, call) { TalkLinkHosts.fetchAllowed(provider, it) })
            else -> openGraph(page)
        }
        // The cover is fetched last and gets whatever time the metadata requests left.
        val cover = meta.coverUrl?.let { cover(it, ref, call) }
        return Found(
            ref = ref,
            title = meta.title?.let { TalkLinks.clip(cleanTitle(it), 200) },
            author = meta.author?.let { TalkLinks.clip(it, 80) },
            durationSec = meta.durationSec?.takeIf { it in 0L..86_400L },
            cover = cover,
        )
    }

    // The id prefix picks the API query; for example "av170001" becomes "aid=170001", and an id
    // with neither prefix gives null so the caller falls back to Open Graph.
    private fun bilibili(ref: TalkLinks.LinkRef, call: Call): Meta? {
        val query = when {
            ref.id.startsWith("BV") -> "bvid=${ref.id}"
            ref.id.startsWith("av") -> "aid=${ref.id.removePrefix("av")}"
            else -> return null
        }
        val page = follow("https://api.bilibili.com/x/web-interface/view?$query", false, MAX_BODY_BYTES, call) {
            TalkLinkHosts.fetchAllowed(ref.provider, it)
        } ?: return null
        // A cut-off JSON body cannot parse reliably, so it is treated as no data.
        if (page.truncated) return null
        val data = runCatching { json.parseToJsonElement(page.body.decodeToString()).jsonObject["data"]?.jsonObject }.getOrNull()
            ?: return null
        return Meta(
            title = data.string("title"),
            author = (data["owner"] as? JsonObject)?.string("name"),
            durationSec = data.long("duration"),
            coverUrl = data.string("pic"),
        )
    }

    // Reads title, duration and image from the page's meta tags; images that `isLogo` flags are
    // dropped.
    private fun openGraph(page: Page?): Meta {
        page ?: return Meta()
        val html = page.body.decodeToString()
        return Meta(
            title = meta(html, "og:title"),
            durationSec = meta(html, "og:video:duration")?.toLongOrNull(),
            coverUrl = meta(html, "og:image")?.takeUnless(::isLogo),
        )
    }

    private fun oembed(url: String, ref: TalkLinks.LinkRef, call: Call): JsonObject? {
        val page = follow(url, mobile = false, maxBytes = MAX_BODY_BYTES, call) {
            TalkLinkHosts.fetchAllowed(ref.provider, it)
        } ?: return null
        if (page.truncated) return null
        return runCatching { json.parseToJsonElement(page.body.decodeToString()).jsonObject }.getOrNull()
    }

    private fun cover(source: String, ref: TalkLinks.LinkRef, call: Call): ChatComposer.PreparedPicture? {
        val url = when {
            // A protocol-relative source gets "https:" prefixed, and plain HTTP is rewritten to
            // HTTPS so `follow` accepts it.
            source.startsWith("//") -> "https:$source"
            source.startsWith("http://") -> "https://${source.removePrefix("http://")}"
            else -> source
        }
        // Cover hosts are checked with `coverAllowed`, a separate rule from the page and API
        // hosts.
        val page = follow(url, mobile = false, maxBytes = MAX_COVER_BYTES, call) {
            TalkLinkHosts.coverAllowed(ref.provider, it)
        } ?: return null
        if (page.truncated || page.body.isEmpty()) return null
        return runCatching { prepareCover(page.body, ref.aspect) }
            .getOrNull()
            ?.takeIf { it.bytes.isNotEmpty() && it.bytes.size <= 40 * 1024 }
    }

    /**
     * Follows at most [MAX_REDIRECTS] HTTPS redirects, checking every hop's host against [allowed].
     * A missing or malformed Location ends the walk.
     */
    private fun follow(
        start: String,
        mobile: Boolean,
        maxBytes: Int,
        call: Call,
        allowed: (String) -> Boolean,
    ): Page? {
        var url = start
        // With `MAX_REDIRECTS` = 3 this makes at most four requests; a redirect on the fourth ends
        // the loop and returns null.
        repeat(MAX_REDIRECTS + 1) {
            val host = httpsHost(url) ?: return null
            if (!allowed(host)) {
                report("event=chat link hop refused host=$host")
                return null
            }
            // The remaining budget is passed to the transport as its connect and read timeout, so
            // later hops get less time.
            val remaining = remaining(call)
            if (remaining <= 0) return null
            val response = call.transport.get(url, if (mobile) MOBILE_UA else DESKTOP_UA, maxBytes, remaining)
                ?: return null
            when (response.code) {
                in 300..399 -> {
                    val location = response.location ?: return null
                    // Relative Location values are resolved against the current URL, and the
                    // result is checked by `httpsHost` on the next pass.
                    url = resolve(url, location) ?: return null
                }
                in 200..299 -> return Page(url, response.body, response.truncated)
                else -> return null
            }
        }
        return null
    }

    // For example, with `deadlineMs` 4000, `at` 1000 and a clock of 3500, this gives 1500; a
    // negative result makes `follow` stop, and the cap keeps the conversion from overflowing.
    private fun remaining(call: Call): Int =
        (deadlineMs - (clock() - call.at)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    /** Resolves [location] against [base]; plain HTTP is upgraded to HTTPS and other schemes give null. */
    private fun resolve(base: String, location: String): String? =
        runCatching {
            // Resolution relies on `java.net.URI`, and a malformed value throws and becomes null
            // through `runCatching`.
            val resolved = URI(base).resolve(URI(location.trim())).toASCIIString()
            when {
                resolved.startsWith("https://") -> resolved
                resolved.startsWith("http://") -> "https://${resolved.removePrefix("http://")}"
                else -> null
            }
        }.getOrNull()

    private fun String.enc(): String = URLEncoder.encode(this, "UTF-8")

    // Only JSON string values count; numbers and blank strings give null.
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.trim()?.ifEmpty { null }

    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

    // A fresh instance is built for each `Call`, and an abort is permanent: any later `get`
    // returns null.
    class HttpTransport : Transport {
        @Volatile
        private var aborted = false
        private val open = Collections.synchronizedSet(mutableSetOf<HttpURLConnection>())

        override fun abort() {
            aborted = true
            // The set is copied under its lock, then each connection is disconnected outside it,
            // which makes a read blocked on another thread fail, so that `get` returns null.
            synchronized(open) { open.toList() }.forEach { connection ->
                runCatching { connection.disconnect() }
            }
        }

        override fun get(url: String, userAgent: String, maxBytes: Int, timeoutMs: Int): Response? {
            if (aborted) return null
            // Connect and read timeouts apply per operation, so this absolute deadline also bounds
            // the total read loop.
            val deadline = System.nanoTime() / 1_000_000 + timeoutMs
            val connection = (URL(url).openConnection() as HttpURLConnection)
            open += connection
            return try {
                // Redirects are left to `follow` so that every hop's host is checked.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                // A timeout of 0 means no timeout for `HttpURLConnection`, hence the floor of 1
                // ms.
                connection.connectTimeout = timeoutMs.coerceAtLeast(1)
                connection.readTimeout = timeoutMs.coerceAtLeast(1)
                connection.setRequestProperty("User-Agent", userAgent)
                connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
                val code = connection.responseCode
                val location = connection.getHeaderField("Location")
                // Redirect and error bodies, and requests with a limit of 0, are not read;
                // `follow` needs only the code and Location.
                if (code !in 200..299 || maxBytes <= 0) return Response(code, location, ByteArray(0), false)
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                var truncated = false
                var complete = false
                connection.inputStream.use { input ->
                    while (!aborted && System.nanoTime() / 1_000_000 <= deadline) {
                        val count = input.read(buffer)
                        if (count < 0) { complete = true; break }
                        val remaining = maxBytes - output.size()
                        if (count <= remaining) {
                            output.write(buffer, 0, count)
                        } else {
                            // For example, with 512 KiB allowed, 510 KiB already held and a 16 KiB
                            // read, only 2 KiB is written and the body is marked truncated.
                            output.write(buffer, 0, remaining)
                            truncated = true
                            complete = true
                            break
                        }
                    }
                }
                if (!complete) return null
                Response(code, location, output.toByteArray(), truncated)
            } catch (e: Exception) {
                null
            } finally {
                open -= connection
                // Removal from `open` comes first, so `abort` does not disconnect a connection
                // that is being closed here.
                connection.disconnect()
            }
        }
    }

    companion object {
        const val MAX_REDIRECTS = 3
        const val MAX_BODY_BYTES = 512 * 1024
        const val MAX_COVER_BYTES = 2 * 1024 * 1024
        const val DEADLINE_MS = 4_000L

        /** Providers whose preview comes from the page's Open Graph tags. */
        private val PAGE_META = setOf("xiaohongshu", "douyin", "instagram")

        private val json = Json { ignoreUnknownKeys = true }

        const val MOBILE_UA =
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_5 like Mac OS X) AppleWebKit/605.1.15 " +
                "(KHTML, like Gecko) Version/17.5 Mobile/15E148 Safari/604.1"
        const val DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/124.0 Safari/537.36"

        fun httpsHost(url: String): String? {
            if (!url.startsWith("https://")) return null
            val value = url.removePrefix("https://")
            val host = value.substringBefore('/').substringBefore('?').substringBefore('#')
            if (host.isEmpty() || host != host.lowercase() || host.any { it == '@' || it == ':' }) return null
            return host.takeIf { Regex("""^[a-z0-9-]+(?:\.[a-z0-9-]+)+$""").matches(it) }
        }

        /** Content of the first meta tag whose property or name equals [key]. */
        fun meta(html: String, key: String): String? {
            // The first tag whose name matches decides the result; an empty content there gives
            // null rather than trying later tags.
            for (match in Regex("""<meta\b[^>]*>""", RegexOption.IGNORE_CASE).findAll(html)) {
                val tag = match.value
                val name = attribute(tag, "property") ?: attribute(tag, "name") ?: continue
                if (name.equals(key, ignoreCase = true)) {
                    return attribute(tag, "content")?.let(::decodeEntities)?.trim()?.takeIf { it.isNotEmpty() }
                }
            }
            return null
        }

        /**
         * Only quoted values are matched; the second group covers single quotes when the
         * double-quoted group is empty.
         */
        private fun attribute(tag: String, name: String): String? =
            Regex("""\b$name\s*=\s*(?:"([^"]*)"|'([^']*)')""", RegexOption.IGNORE_CASE)
                .find(tag)
                ?.let { it.groupValues[1].ifEmpty { it.groupValues[2] } }

        /**
         * Numeric entities decode by code point, for example "&#x41;" to "A"; a value
         * `Character.toChars` rejects leaves the entity as written.
         */
        fun decodeEntities(value: String): String =
            Regex("""&(#x[0-9a-fA-F]+|#\d+|amp|lt|gt|quot|apos|#39|nbsp);""").replace(value) { match ->
                when (val entity = match.groupValues[1]) {
                    "amp" -> "&"
                    "lt" -> "<"
                    "gt" -> ">"
                    "quot" -> "\""
                    "apos", "#39" -> "'"
                    "nbsp" -> " "
                    else -> runCatching {
                        val code = if (entity.startsWith("#x")) entity.substring(2).toInt(16) else entity.substring(1).toInt()
                        String(Character.toChars(code))
                    }.getOrDefault(match.value)
                }
            }

        /** Extracts the post text from the first paragraph of X's oEmbed HTML. */
        fun tweetText(html: String): String? =
            Regex("""<p\b[^>]*>(.*?)</p>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                .find(html)
                ?.groupValues
                ?.get(1)
                ?.replace(Regex("""<br\s*/?>""", RegexOption.IGNORE_CASE), " ")
                ?.replace(Regex("""<[^>]+>"""), "")
                ?.let(::decodeEntities)
                ?.replace(Regex("""\s+"""), " ")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }

        /**
         * Keywords are checked only in the file name, before the query, while the two path markers
         * are checked anywhere in the URL.
         */
        fun isLogo(url: String): Boolean {
            val normalized = url.lowercase()
            val file = normalized.substringBefore('?').substringAfterLast('/')
            return "picasso-static" in normalized || "/fe-platform/" in normalized ||
                listOf("logo", "placeholder", "default", "favicon").any { it in file }
        }

        /**
         * Strips a trailing separator followed by a site name and anything after it; for example,
         * "Song - YouTube" becomes "Song".
         */
        fun cleanTitle(title: String): String =
            title.replace(
                Regex(
                    """\s*[-_－—|｜]\s*(?:小红书|哔哩哔哩|bilibili|抖音|tiktok|youtube|instagram)(?:[^\-|｜]*)?$""",
                    RegexOption.IGNORE_CASE,
                ),
                "",
            ).trim()
    }
}
