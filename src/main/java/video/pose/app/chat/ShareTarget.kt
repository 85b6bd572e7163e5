package video.pose.app.chat

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64

/** A parsed share link: which kind of thing it targets and the id to fetch it by. For RUN the id is
 *  a run token ([Companion.runId]) naming both parts of the run key. */
data class ShareTarget(val kind: ShareKind, val id: String) {

    /** Decode a [ShareKind.RUN] token into its pair — or null when this isn't a run, the id isn't
     *  URL-safe base64, or the decoded text isn't exactly two non-empty parts joined by one LF. */
    fun runKey(): Pair<String, String>? {
        if (kind != ShareKind.RUN) return null
        // The URL decoder also takes the padding-free tokens runId mints. Malformed base64 throws
        // and becomes null.
        val text = runCatching { String(Base64.getUrlDecoder().decode(id), Charsets.UTF_8) }.getOrNull() ?: return null
        val at = text.indexOf('\n')
        // at <= 0 rejects a missing LF or an empty first part. The next test rejects an empty
        // second part, and the last rejects any further LF.
        if (at <= 0 || at == text.length - 1 || text.indexOf('\n', at + 1) >= 0) return null
        // A token over "s\nr" ("cwpy") yields ("s", "r").
        return text.substring(0, at) to text.substring(at + 1)
    }

    /** The URL-decoded id, or null when it doesn't decode or decodes to an empty string. */
    fun decodedId(): String? =
        runCatching { URLDecoder.decode(id, "UTF-8") }.getOrNull()?.takeIf { it.isNotEmpty() }

    companion object {
        /** Percent-encode an id for a link, writing spaces as `%20` rather than `+`. */
        fun encodeId(id: String): String =
            URLEncoder.encode(id, "UTF-8").replace("+", "%20")

        /** Mint a [ShareKind.RUN] token: URL-safe base64 (no padding) over the UTF-8 bytes
         *  of [sessionId] and [runId] joined by one LF. [runKey] reverses it. */
        fun runId(sessionId: String, runId: String): String =
            Base64.getUrlEncoder().withoutPadding()
                .encodeToString("$sessionId\n$runId".toByteArray(Charsets.UTF_8))
    }
}
