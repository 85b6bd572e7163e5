package video.pose.app.media.live

import java.util.Locale
import video.pose.core.media.LiveProtocol
import video.pose.core.media.LiveStreamNames
import video.pose.core.media.LiveTarget

/**
 * Decodes signed push URLs and scrubs them out of text that leaves the process.
 *
 * A push URL carries its credentials (stream key, expiry) in plain text, so
 * only [describe] output may be shown to a human, and [scrub] has to run on
 * anything that is logged, broadcast or sent.
 */
internal object LivePushTargets {
    /** The only domain a push URL may point at. */
    const val REQUIRED_DOMAIN = "relay.example"

    private val SCHEME = Regex("")

    private val HOST = Regex("")

    private val HEX = Regex("")

    // Named secret parameters, redacted wherever they appear.
    private val SECRET = Regex("""(?i)(txSecret=|passphrase=|streamid=)[^&\s"']*""")
    private val ANY_URL = Regex("")

    /** Splits host[:port]; rejects user-info and ports outside 1..65535. */
    private fun authority(text: String): Authority? {
        // user-info present (authority must never carry credentials)
        if (text.contains('@')) return null
        val colon = text.indexOf(':')
        val host = (if (colon < 0) text else text.substring(0, colon)).lowercase(Locale.ROOT)
        if (host.length > 253 || !HOST.matches(host)) return null
        if (colon < 0) return Authority(host, port = null)
        val portText = text.substring(colon + 1)
        // 1 to 5 ASCII digits, value in 1..65535.
        if (portText.isEmpty() || portText.length > 5 || !portText.all { it in '0'..'9' }) return null
        val port = portText.toInt()
        return if (port !in 1..65535) null else Authority(host, port)
    }

    /** Host[:port] before the first path/query/fragment. */
    private fun authorityText(afterScheme: String): String {
        val end = afterScheme.indexOfFirst { it == '/' || it == '?' || it == '#' }
        return if (end < 0) afterScheme else afterScheme.substring(0, end)
    }

    /**
     * Decode and vet `pushUrl`. Throws [IllegalArgumentException] for anything
     * that is not an acceptable push URL: wrong scheme, wrong host, user-info,
     * a bad port, a fragment, a missing or repeated or unparseable expiry, a
     * malformed streamName, or a URL that does not name the stream that was
     * asked for. Never returns a half-trusted target.
     */
    fun parse(rawUrl: String, streamName: String): LiveTarget {
        val url = rawUrl.trim()
        val match = SCHEME.find(url) ?: throw IllegalArgumentException("pushUrl is not scheme://host…")
        val protocol = when (match.groupValues[1].lowercase(Locale.ROOT)) {
            "" -> LiveProtocol.SRT
            "" -> LiveProtocol.ENHANCED_RTMP
            else -> throw IllegalArgumentException("pushUrl scheme '${match.groupValues[1]}")
        }
        // Slice the original (not lowercased) string from here on.
        val rest = url.substring(match.range.last + 1)
        val authorityText = authorityText(rest)
        if ('@' in authorityText) throw IllegalArgumentException("pushUrl must not carry user information")
        val authority = authority(authorityText)
            ?: throw IllegalArgumentException("pushUrl authority is not host[:port] with a port in 1..65535")
        if (authority.host != REQUIRED_DOMAIN && !authority.host.endsWith(".$REQUIRED_DOMAIN")) {
            throw IllegalArgumentException("pushUrl host ${authority.host} is not under $REQUIRED_DOMAIN")
        }
        // SRT has no default port.
        if (protocol == LiveProtocol.SRT && authority.port == null) {
            throw IllegalArgumentException("SRT pushUrl needs an explicit port")
        }
        // The name is matched against the URL below, so it must be valid first.
        if (!LiveStreamNames.isValid(streamName)) {
            throw IllegalArgumentException("streamName '$streamName' is not a valid live stream name")
        }
        val pathAndQuery = rest.substring(authorityText.length)
        if ('#' in pathAndQuery.substringBefore('?')) {
            throw IllegalArgumentException("pushUrl has a fragment")
        }
        val path = pathAndQuery.substringBefore('?')
        val query = if ('?' in pathAndQuery) pathAndQuery.substringAfter('?') else ""
        // Anything past the authority that is outside the expected shape is
        // refused, since the URL is handed on verbatim.
        when (protocol) {
            // Enhanced RTMP: exactly /<publisher>/<streamName>, no more.
            LiveProtocol.ENHANCED_RTMP -> {
                val resource = path.removePrefix("/").split('/')
                val namesStream = resource.size == 2 && resource[0].isNotEmpty() &&
                    resource[1] == streamName
                if (!path.startsWith("/") || !namesStream) {
                    throw IllegalArgumentException(
                        "pushUrl does not name /$streamName (it must be signed for that stream)",
                    )
                }
                if ('#' in query) {
                    throw IllegalArgumentException("pushUrl has a fragment")
                }
            }
            // SRT: no path; the stream is named in the streamid parameter.
            LiveProtocol.SRT -> {
                if (path.isNotEmpty() && path != "/") {
                    throw IllegalArgumentException("SRT pushUrl has a path")
                }
            }
        }
        // RTMP carries txTime as a query parameter; SRT carries it inside the
        // comma-separated streamid value.
        val txTimes: List<String> = when (protocol) {
            LiveProtocol.ENHANCED_RTMP -> values(query.split('&'), "txTime")
            LiveProtocol.SRT -> {
                // Exactly one streamid, whose resource is `<publisher>/<streamName>`.
                val streamIds = values(query.split('&'), "streamid")
                if (streamIds.size != 1) {
                    throw IllegalArgumentException("SRT pushUrl needs exactly one streamid")
                }
                val params = streamIds.single().removePrefix("").split(',')
                val resources = values(params, "")
                val namesStream = resources.size == 1 && resources[0].split('/').let {
                    it.size == 2 && it[0].isNotEmpty() && it[1] == streamName
                }
                if (!namesStream) {
                    throw IllegalArgumentException(
                        "pushUrl does not name /$streamName (it must be signed for that stream)",
                    )
                }
                values(params, "txTime")
            }
        }
        // Exactly one expiry, so no caller can pick a different one.
        if (txTimes.isEmpty()) throw IllegalArgumentException("pushUrl has no txTime")
        if (txTimes.size != 1) throw IllegalArgumentException("pushUrl has more than one txTime")
        val expiryHex = txTimes.single()
        if (!HEX.matches(expiryHex)) throw IllegalArgumentException("pushUrl txTime is not hex seconds")
        // Hex seconds to epoch milliseconds; an overflow in parsing or in the
        // multiply yields null.
        val expiresAt = runCatching { Math.multiplyExact(expiryHex.toLong(16), 1000L) }.getOrNull()
        if (expiresAt == null || expiresAt <= 0L) {
            throw IllegalArgumentException("pushUrl txTime is not a valid time")
        }
        return LiveTarget(
            protocol = protocol,
            url = url,
            expiresAtEpochMs = expiresAt,
            streamName = streamName,
        )
    }

    // Values of the `key=value` entries for [key]; an entry without '=' never
    // matches, even when its whole text equals the key.
    private fun values(entries: List<String>, key: String): List<String> =
        entries.filter { it.substringBefore('=') == key && '=' in it }.map { it.substringAfter('=') }

    private class Authority(val host: String, val port: Int?)

    /**
     * What a human may see: scheme, host and stream name, never the key or
     * the expiry.
     */
    fun describe(target: LiveTarget): String {
        val match = SCHEME.find(target.url)
        val scheme = match?.groupValues?.get(1)?.lowercase(Locale.ROOT)?.takeIf {
            it == "" || it == ""
        } ?: target.protocol.name.lowercase(Locale.ROOT)
        val host = match?.let { authority(authorityText(target.url.substring(it.range.last + 1)))?.host } ?: "?"
        return "$scheme://$host${target.streamName}"
    }

    /**
     * Redact anything that could carry a secret. Use this around every thrown
     * message, every log line and every value that is broadcast or persisted.
     *
     * The push target's own URL is replaced first, before the generic rules.
     */
    fun scrub(text: String, target: LiveTarget? = null): String {
        val placeholder = ""
        var out = text
        target?.url?.let { if (it.isNotEmpty()) out = out.replace(it, placeholder) }
        // Every URL-like string: keep the scheme and a validated host, drop the rest.
        out = ANY_URL.replace(out) { urlMatch ->
            val host = authority(urlMatch.groupValues[2])?.host ?: "<redacted>"
            val scheme = urlMatch.groupValues[1].lowercase(Locale.ROOT)
            "$scheme://$host/<redacted>"
        }
        // Then the named secrets in case one rode along outside a URL.
        out = SECRET.replace(out) { it.groupValues[1] + "<redacted>" }
        // Last, so describe()'s output is not redacted by the rules above.
        target?.let { out = out.replace(placeholder, describe(it)) }
        // Bounded length.
        return out.take(300)
    }
}
