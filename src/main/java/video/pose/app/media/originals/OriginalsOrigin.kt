package video.pose.app.media.originals

import video.pose.app.BuildConfig
import video.pose.core.cloud.CosOriginalWriteScope

/**
 * The one place an originals-namespace origin is accepted as an endpoint: https on an approved
 * host, or loopback when the caller allows it.
 */
object OriginalsOrigin {
    /**
     * Only lowercase hosts pass; a port, path, query or userinfo makes the match fail.
     */
    private val HTTPS = Regex("^https://([a-z0-9.-]+)$")
    private val LOOPBACK = Regex("^http://127\\.0\\.0\\.1:([1-9][0-9]{0,4})$")

    /**
     * Normalizes [origin] (no trailing slash) or throws. Accepts https on an approved host and,
     * only when [allowLoopback], `http://127.0.0.1:<port>`.
     */
    fun parse(origin: String, allowLoopback: Boolean = BuildConfig.DEBUG): String {
        val trimmed = origin.trim().trimEnd('/')
        val https = HTTPS.matchEntire(trimmed)
        if (https != null) {
            require(CosOriginalWriteScope.isApprovedHost(https.groupValues[1])) {
                "origin host is not studio.example or a subdomain"
            }
            return trimmed
        }
        // The pattern allows up to five digits with no leading zero, so 65536..99999 are rejected
        // here.
        val loopback = allowLoopback && LOOPBACK.matchEntire(trimmed)?.let { it.groupValues[1].toInt() <= 65535 } == true
        require(loopback) { "origin must be https://<studio.example host>" + if (allowLoopback) " or http://127.0.0.1:<port>" else "" }
        return trimmed
    }
}
