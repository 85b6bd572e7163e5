package video.pose.app.chat

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http

/** [ChatRemote] over [V2Http]. */
class HttpChat(
    private val json: V2Http,
    // Used for the long-polling feed, with its own headers and a larger body cap.
    private val feedJson: V2Http,
) : ChatRemote {

    private class Answer(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    override suspend fun reads(group: String): ChatAnswer<List<ChatReadEntry>> {
        val r = jsonCall { json.execute("GET", "/chat/reads?group=" + query(group), null, 16 * 1024) }
        return when (r.status) {
            200 -> parse {
                val e = body(r.body)
                // A body naming a different group than the one requested is rejected, so reads are
                // never attributed to the wrong group.
                if (string(e, "group") != group) throw IllegalArgumentException("another group")
                array(e, "reads").map { slot ->
                    val obj = slot as? JsonObject
                        ?: throw IllegalArgumentException("read")
                    ChatReadEntry(
                        string(obj, "device"),
                        count(obj, "delivered"),
                        countOrNull(obj, "through"),
                    )
                }
            }
            // Both 403 and 404 are reported as a group change instead of Unavailable.
            403, 404 -> ChatAnswer.GroupChanged()
            else -> ChatAnswer.Unavailable
        }
    }

    override suspend fun shareRead(): ChatAnswer<Boolean> {
        val r = jsonCall { json.execute("GET", "/chat/settings", null, 16 * 1024) }
        return if (r.status == 200) parse { boolean_(body(r.body), "shareRead") }
            else ChatAnswer.Unavailable
    }

    override suspend fun setShareRead(on: Boolean): ChatAnswer<Boolean> {
        val payload = buildJsonObject { put("shareRead", on) }.toString()
        val r = jsonCall { json.execute("POST", "/chat/settings", payload, 16 * 1024) }
        // The result is the value the server sends back, not the one requested.
        return if (r.status == 200) parse { boolean_(body(r.body), "shareRead") }
            else ChatAnswer.Unavailable
    }

    override suspend fun feed(after: Long, waitMs: Long): ChatAnswer<ChatFeedPage> {
        // The long-poll wait is clamped to 0..25 s.
        val wait = waitMs.coerceIn(0L, 25_000L)
        // Each page holds at most 200 entries, and 'after' is passed through unclamped.
        val path = "/chat/feed?after=$after&wait=$wait&limit=200"
        val r = jsonCall {
            feedJson.execute("GET", path, null, 320 * 1024, headers = feedRxHeaders())
        }
        return when (r.status) {
            200 -> parse { originalFeedPage(r.body) }
            403, 404 -> ChatAnswer.GroupChanged()
            else -> {
                // An exception from the sign-out callback is swallowed by runCatching, so this
                // call still answers Unavailable.
                if (signedOut(r.status, r.body)) runCatching { onSignedOut.invoke() }
                ChatAnswer.Unavailable
            }
        }
    }
}
