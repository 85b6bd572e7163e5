package video.pose.app.media.live.rtmp

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * An `rtmp://host[:port]/app/streamkey[?query]` ingest URL split into what the protocol needs
 * (host, port, app/tcUrl) and what must never reach a log or toast (the stream key -- it is the
 * publish secret).
 */
class RtmpUrl private constructor(
    val host: String,
    val port: Int,
    val app: String,
    val streamKey: String,
    val tcUrl: String,
) {
    /** The stream name: the key up to any query string. */
    val streamName: String get() = streamKey.substringBefore('?')

    /** Deliberately redacted: safe to drop into a log line, toast, or error message. */
    override fun toString(): String = "RtmpUrl($host:$port/$app/$streamName?<redacted>)"

    companion object {
        /**
         * '@' is excluded from the host, so userinfo is rejected. The key may contain '/', as in
         * "live/a/b" giving app "live" and key "a/b".
         */
        private val SHAPE =
            Regex("^rtmp://([^/:?#@\\s]+)(?::(\\d{1,5}))?/([^/?#\\s]+)/([^?#\\s]+)(\\?[^#\\s]*)?$", RegexOption.IGNORE_CASE)

        const val DEFAULT_PORT = 1935

        fun parse(url: String): RtmpUrl {
            val m = SHAPE.matchEntire(url.trim()) ?: throw IllegalArgumentException("not rtmp://host[:port]/app/stream[?query]")
            val host = m.groupValues[1]
            // An absent port gives 1935. Up to five digits pass the regex, so 99999 is caught
            // below.
            val port = m.groupValues[2].takeIf { it.isNotEmpty() }?.toInt() ?: DEFAULT_PORT
            require(port in 1..65535) { "rtmp port out of range" }
            val app = m.groupValues[3]
            // The query stays in the key; streamName strips it back off.
            val key = m.groupValues[4] + m.groupValues[5] // path stream + optional query
            // tcUrl carries the port only when the user supplied one.
            val authority = if (m.groupValues[2].isNotEmpty()) "$host:$port" else host
            return RtmpUrl(host, port, app, key, tcUrl = "rtmp://$authority/$app")
        }
    }
}
