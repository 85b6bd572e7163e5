package video.pose.app.chat

import java.net.URI

/**
 * Recognises shared video links in message text: the provider (by [TalkLinkHosts]), the item id,
 * short links that still need expanding, the picture aspect and a start time.
 */
object TalkLinks {
    data class LinkRef(
        val provider: String,
        val id: String,
        val url: String,
        val short: Boolean = false,
        val aspect: String = "wide",
        val startSec: Long? = null,
        val author: String? = null,
        /** The message words around the link; null when the link stands alone. */
        val caption: String? = null,
    )

    private val URL = Regex("https?://[^\\s<>\"]+")
    private val TRAILING = charArrayOf('.', ',', ';', ':', '!', '?', ')', ']', '}', '\'', '。', '，', '！', '？')
    private val SHORT_HOSTS = setOf("youtu.be", "b23.tv", "xhslink.com", "xhslink.cn", "v.douyin.com", "vm.tiktok.com", "vt.tiktok.com", "t.co")

    /** The first recognised link in [words], with the remaining words as its caption. */
    fun detect(words: String): LinkRef? {
        for (match in URL.findAll(words)) {
            val raw = match.value.trimEnd(*TRAILING)
            val ref = classify(raw) ?: continue
            val rest = (words.substring(0, match.range.first) + words.substring(match.range.first + raw.length)).trim()
            return ref.copy(caption = rest.ifEmpty { null })
        }
        return null
    }

    /** The link [url] points at, or null when its host belongs to no provider or it names no item. */
    fun classify(url: String): LinkRef? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (uri.scheme != "https" && uri.scheme != "http") return null
        val host = uri.host?.lowercase() ?: return null
        val provider = TalkLinkHosts.providerOfHost(host) ?: return null
        val path = uri.rawPath.orEmpty().split('/').filter { it.isNotEmpty() }
        val query = uri.rawQuery.orEmpty().split('&').mapNotNull {
            val eq = it.indexOf('=')
            if (eq <= 0) null else it.substring(0, eq) to it.substring(eq + 1)
        }.toMap()
        val canonical = "https://$host${uri.rawPath.orEmpty()}" + (uri.rawQuery?.let { "?$it" } ?: "")
        val start = (query["t"] ?: query["start"])?.removeSuffix("s")?.toLongOrNull()?.takeIf { it >= 0 }
            ?.takeIf { TalkLinkHosts.providers[provider]?.startSec == true }
        if (host in SHORT_HOSTS && host != "youtu.be") {
            val id = path.firstOrNull() ?: return null
            return LinkRef(provider, id, canonical, short = true, aspect = if (provider in TALL) "tall" else "wide", startSec = start)
        }
        fun after(segment: String): String? = path.indexOf(segment).takeIf { it >= 0 }?.let { path.getOrNull(it + 1) }
        val ref = when (provider) {
            TalkLinkHosts.YOUTUBE -> when {
                host == "youtu.be" -> path.firstOrNull()?.let { LinkRef(provider, it, canonical) }
                path.firstOrNull() == "shorts" -> after("shorts")?.let { LinkRef(provider, it, canonical, aspect = "tall") }
                path.firstOrNull() == "watch" -> query["v"]?.let { LinkRef(provider, it, canonical) }
                else -> (after("embed") ?: after("live"))?.let { LinkRef(provider, it, canonical) }
            }
            TalkLinkHosts.BILIBILI -> after("video")?.takeIf { it.startsWith("BV") || it.startsWith("av") }
                ?.let { LinkRef(provider, it, canonical) }
            TalkLinkHosts.VIMEO -> path.lastOrNull()?.takeIf { id -> id.all(Char::isDigit) }?.let { LinkRef(provider, it, canonical) }
            TalkLinkHosts.XIAOHONGSHU -> (after("explore") ?: after("item"))?.let { LinkRef(provider, it, canonical, aspect = "tall") }
            TalkLinkHosts.DOUYIN -> after("video")?.let { LinkRef(provider, it, canonical, aspect = "tall") }
            TalkLinkHosts.TIKTOK -> after("video")?.let {
                LinkRef(provider, it, canonical, aspect = "tall", author = path.firstOrNull()?.takeIf { a -> a.startsWith("@") })
            }
            TalkLinkHosts.INSTAGRAM -> after("reel")?.let { LinkRef(provider, it, canonical, aspect = "tall") }
                ?: after("p")?.let { LinkRef(provider, it, canonical) }
            TalkLinkHosts.X -> after("status")?.let { LinkRef(provider, it, canonical, author = path.firstOrNull()) }
            else -> null
        }
        return ref?.copy(startSec = start)
    }

    private val TALL = setOf(TalkLinkHosts.XIAOHONGSHU, TalkLinkHosts.DOUYIN, TalkLinkHosts.TIKTOK)

    /** [text] cut to at most [max] code points. */
    fun clip(text: String, max: Int): String {
        val trimmed = text.trim()
        return if (trimmed.codePointCount(0, trimmed.length) <= max) trimmed
        else trimmed.substring(0, trimmed.offsetByCodePoints(0, max))
    }

    /**
     * The envelope link for [ref], filled from what [found] unfurled, and the caption words to send
     * with it; null when the link would not pass [ChatEnvelope.validateLink].
     */
    fun envelopeParts(ref: LinkRef, found: TalkUnfurl.Found?): Pair<ChatEnvelope.Link, String>? {
        val resolved = found?.ref?.takeIf { it.provider == ref.provider && !it.short } ?: ref
        val link = ChatEnvelope.Link(
            provider = resolved.provider,
            id = resolved.id,
            url = resolved.url,
            aspect = resolved.aspect,
            title = found?.title,
            author = found?.author ?: resolved.author,
            durationSec = found?.durationSec,
            startSec = ref.startSec ?: resolved.startSec,
        )
        if (ChatEnvelope.validateLink(link) != null) return null
        return link to (ref.caption ?: "")
    }

    /** The address to open for [link], carrying its start time where the provider has one. */
    fun openUrl(link: ChatEnvelope.Link): String {
        val start = link.startSec ?: return link.url
        if (link.url.contains("t=") || link.url.contains("start=")) return link.url
        val sep = if (link.url.contains('?')) "&" else "?"
        return if (link.provider == TalkLinkHosts.VIMEO) "${link.url}#t=${start}s" else "${link.url}${sep}t=$start"
    }
}
