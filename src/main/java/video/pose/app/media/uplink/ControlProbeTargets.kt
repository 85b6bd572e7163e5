package video.pose.app.media.uplink

import java.net.URI

/**
 * Probe-URL target safety. The app origin's health URL is the default; a configured
 * target still has to be https, credential-free, and host-bound.
 */
object ControlProbeTargets {
    /** Health path appended to the origin for the default probe URL. */
    const val HEALTH_PATH = "/media/v1/health"

    private const val DOMAIN = "camhub.example"

    fun default(origin: String): String = origin.trimEnd(*charArrayOf()) + HEALTH_PATH

    /**
     * The probe URL from config, or the origin default when none is configured.
     * Requires https, no credentials/query/fragment, and a host on the allowed domain
     * or the app's own backend host.
     */
    fun resolve(requested: String?, origin: String): String {
        val raw = requested?.trim()?.takeIf(String::isNotEmpty) ?: return default(origin)
        val uri = runCatching { URI(raw) }.getOrNull()
            ?: throw IllegalArgumentException("url is not a valid URI")
        require(uri.scheme?.lowercase() == "https") { "url must be https" }
        require(uri.rawUserInfo == null) { "url must not carry credentials" }
        require(uri.rawQuery == null && uri.rawFragment == null) { "url must not have a query or fragment" }
        val host = uri.host?.lowercase() ?: throw IllegalArgumentException("url has no host")
        val backendHost = runCatching { URI(origin).host?.lowercase() }.getOrNull()
        val allowed = host == DOMAIN || host.endsWith(".$DOMAIN") || host == backendHost
        require(allowed) { "url host $host is not camhub.example, a subdomain, or the backend host" }
        return raw
    }

    /**
     * Scheme + host + port + path only — for logs and diagnostics. Drops any userinfo,
     * query, or fragment.
     */
    fun describe(url: String): String = runCatching {
        val uri = URI(url)
        "${uri.scheme}://${uri.host}${if (uri.port > 0) ":${uri.port}" else ""}${uri.rawPath.orEmpty()}"
    }.getOrDefault("<invalid>")

    /** Replaces pattern matches in [text] with `<url>` and caps the result at 200 chars. */
    fun scrub(text: String): String = text.replace(Regex(""), "<url>").take(200)
}
