package video.pose.app.chat

/**
 * Per-provider host allowlists for shared links: the link hosts, the extra
 * hosts that may be fetched, and the hosts covers may come from.
 */
internal object TalkLinkHosts {
    const val YOUTUBE = "youtube"
    const val BILIBILI = "bilibili"
    const val VIMEO = "vimeo"
    const val XIAOHONGSHU = "xiaohongshu"
    const val DOUYIN = "douyin"
    const val TIKTOK = "tiktok"
    const val INSTAGRAM = "instagram"
    const val X = "x"

    /** One provider's allowlist. */
    data class Provider(
        val hosts: List<String>,
        val fetch: List<String>,
        val covers: List<String>,
        val startSec: Boolean,
    )

    /** Order does not matter: a host belongs to at most one provider. */
    val providers: Map<String, Provider> = mapOf(
        YOUTUBE to Provider(
            hosts = listOf(
                "youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com",
                "youtu.be", "youtube-nocookie.com", "www.youtube-nocookie.com",
            ),
            fetch = emptyList(),
            covers = listOf("i.ytimg.com"),
            startSec = true,
        ),
        BILIBILI to Provider(
            hosts = listOf("bilibili.com", "www.bilibili.com", "m.bilibili.com", "b23.tv"),
            fetch = listOf("api.bilibili.com"),
            covers = listOf("*.hdslb.com"),
            startSec = true,
        ),
        VIMEO to Provider(
            hosts = listOf("vimeo.com", "www.vimeo.com", "player.vimeo.com"),
            fetch = emptyList(),
            covers = listOf("i.vimeocdn.com"),
            startSec = true,
        ),
        XIAOHONGSHU to Provider(
            hosts = listOf(
                "xiaohongshu.com", "www.xiaohongshu.com", "xhslink.com", "xhslink.cn",
            ),
            fetch = emptyList(),
            covers = listOf("*.xhscdn.com"),
            startSec = false,
        ),
        DOUYIN to Provider(
            hosts = listOf(
                "douyin.com", "www.douyin.com", "v.douyin.com",
                "iesdouyin.com", "www.iesdouyin.com",
            ),
            fetch = emptyList(),
            covers = listOf("*.douyinpic.com"),
            startSec = false,
        ),
        TIKTOK to Provider(
            hosts = listOf(
                "tiktok.com", "www.tiktok.com", "m.tiktok.com",
                "vm.tiktok.com", "vt.tiktok.com",
            ),
            fetch = emptyList(),
            covers = listOf("*.tiktokcdn.com", "*.tiktokcdn-us.com"),
            startSec = false,
        ),
        INSTAGRAM to Provider(
            hosts = listOf("instagram.com", "www.instagram.com"),
            fetch = emptyList(),
            covers = listOf("*.cdninstagram.com"),
            startSec = false,
        ),
        X to Provider(
            hosts = listOf(
                "x.com", "www.x.com", "mobile.x.com",
                "twitter.com", "www.twitter.com", "mobile.twitter.com", "t.co",
            ),
            fetch = listOf("publish.twitter.com"),
            covers = emptyList(),
            startSec = false,
        ),
    )

    /** The provider whose host list contains [host] exactly, or null. */
    fun providerOfHost(host: String): String? {
        // Matching is exact and case-sensitive: "a.youtube.com" or "YouTube.com" gives null.
        return providers.entries.firstOrNull { host in it.value.hosts }?.key
    }

    /** May [host] be fetched for [provider] (its link hosts or fetch hosts)? */
    fun fetchAllowed(provider: String, host: String): Boolean {
        // An unknown provider allows nothing.
        val p = providers[provider] ?: return false
        // Link hosts are always fetchable; fetch lists only add hosts to them.
        return host in p.hosts || host in p.fetch
    }

    /** May [host] be cached as [provider]'s preview cover? Exact entries plus a
     *  strict `*.suffix` grammar (a subdomain of the suffix, never the apex). */
    fun coverAllowed(provider: String, host: String): Boolean {
        val p = providers[provider] ?: return false
        return p.covers.any { pattern ->
            if (pattern.startsWith("*.")) {
                // The suffix keeps its leading dot, so "*.hdslb.com" matches "i0.hdslb.com" but
                // not "xhdslb.com".
                val suffix = pattern.substring(1)
                // The length check rejects a host equal to the bare suffix, such as ".hdslb.com";
                // the apex "hdslb.com" already fails endsWith.
                host.endsWith(suffix) && host.length > suffix.length
            } else {
                host == pattern
            }
        }
    }
}
