package video.pose.app.chat

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import video.pose.app.interval.V2Http

class HttpChat(private val json: V2Http) : ChatRemote {
    // Status, body and headers of one finished HTTP call.
    private class Answer(
        val status: Int,
        val body: ByteArray,
        val headers: Map<String, String> = emptyMap(),
    )

    /*
    On-demand restore:
        GET /chat/entries?group=&ids=a,b (at most 50 ids).
        200 → Ok(page plus "more" ids, strings only), or Offline when the
        body cannot be read; -1/5xx → Offline; any other status →
        Refused(code).
    */
    override suspend fun entryEvents(
        group: String,
        ids: List<String>,
    ): EntriesAnswer<EntryEventsPage> {
        /**
         * With no ids, no request is made and an empty page echoing the group is returned.
         */
        if (ids.isEmpty()) return EntriesAnswer.Ok(EntryEventsPage(ChatHistoryPage(group, emptyList(), 0L, 0L, false), emptyList()))
        /**
         * Only the first 50 ids are requested. With 120 ids, 70 are left for later calls.
         */
        val path = "/chat/entries?group=" + query(group) + "&ids=" + query(ids.take(50).joinToString(","))
        val answer = jsonCall { json.execute("GET", path, null, 2097152) }
        return entriesReply(answer.status, answer.body) { restoredEvents(answer.body) }
    }

    private fun <T> entriesReply(status: Int, bytes: ByteArray, read: () -> T?): EntriesAnswer<T> = when (status) {
        // A 200 whose body cannot be read counts as Offline, not Refused.
        200 -> read()?.let { EntriesAnswer.Ok(it) } ?: EntriesAnswer.Offline
        -1, in 500..599 -> EntriesAnswer.Offline
        else -> EntriesAnswer.Refused(code(bytes))
    }

    // Any malformed event or oversized body makes the whole page unreadable (null).
    private fun restoredEvents(body: ByteArray): EntryEventsPage? = runCatching {
        // This is the same 2097152-byte cap the request passes as its limit, so a larger body also
        // yields null.
        require(body.size <= 2097152)
        val (root, originals) = originalRoot(body)
        // Events pair with originals by position. An event that event() reads as null drops only
        // itself, but a non-object element throws and voids the whole page.
        val events = array(root, "events").mapIndexedNotNull { index, element ->
            event(element as? JsonObject ?: throw IllegalArgumentException("event"), originals[index])
        }
        EntryEventsPage(ChatHistoryPage(stringOrNull(root, "group"), events, 0L, 0L, false), (root["more"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content } ?: emptyList())
    }.getOrNull()

    /*
    Push:
        POST /chat/messages → 200 read into ChatPushResults;
        403/404 → GroupChanged; 409 → archived results;
        anything else → Unavailable.
    */
    override suspend fun pushMessages(
        liveMs: Long,
        messages: List<ChatPushMessage>,
    ): ChatAnswer<List<ChatPushResult>> {
        // With nothing to push, no request is made and the result list is empty.
        if (messages.isEmpty()) return ChatAnswer.Value(emptyList())
        val payload = pushBody(liveMs, messages)
        val answer = jsonCall { json.execute("POST", "/chat/messages", payload, 65536) }
        return when (answer.status) {
            200 -> parse { pushResults(body(answer.body), messages) }
            403, 404 -> ChatAnswer.GroupChanged()
            409 -> archivedResults(answer.body, messages)
            else -> ChatAnswer.Unavailable
        }
    }

}
