package video.pose.app.chat

import java.util.concurrent.Executor
import video.pose.app.chat.state.AccountChannelScope
import video.pose.app.interval.V2Http

// This file is an excerpt of the HttpChat class. It holds the account feed and history calls,
// the entry batch loop and the bin lookup, together with their shared answer holder.
// Members used here but declared in other parts of the class:
//   private fun <T> entriesReply(status: Int, bytes: ByteArray, read: () -> T): EntriesAnswer<T>
//   private suspend fun jsonCall(block: suspend () -> V2Http.Response): Answer
//   private fun <T> parse(block: () -> T): ChatAnswer<T>
//   private fun code(body: ByteArray): String
//   fun query(value: String): String
//   private fun originalFeedPage(bytes: ByteArray): ChatFeedPage
//   private fun originalHistoryPage(bytes: ByteArray): ChatHistoryPage
//   companion object: onSignedOut, calls, signedOut(status: Int, body: ByteArray): Boolean
class HttpChat(
    private val credential: () -> String,
    private val boundLane: Executor? = null,
    private val json: V2Http,
) : ChatRemote {

    private class Answer(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    override suspend fun accountFeed(
        scope: AccountChannelScope,
        after: Long,
        waitMs: Long,
        through: Long?,
    ): ChatAnswer<ChatFeedPage> {
        val token = credential()
        /**
         * A blank token returns Unavailable without any request.
         */
        if (token.isBlank()) return ChatAnswer.Unavailable
        /**
         * The wait is clamped to 0..25000 ms, so 60000 is sent as 25000; `through` is added only
         * when non-null.
         */
        val path = "/chat/feed?account=${query(scope.accountId)}&group=${query(scope.groupId)}" +
            "&generation=${scope.generation}&after=$after&wait=${waitMs.coerceIn(0, 25_000)}&limit=200" +
            (through?.let { "&through=$it" }.orEmpty())
        /**
         * Each feed call builds its own long-poll client whose 40 s read timeout outlasts the
         * longest wait of 25 s, so the server can hold the request open.
         */
        val http = V2Http(
            json.root, { token }, 5_000, 40_000, 45_000L,
            executor = calls, accountReal = true, longPoll = true,
        )
        val answer = jsonCall { http.execute("GET", path, null, 2_097_152) }
        return when (answer.status) {
            200 -> parse { originalFeedPage(answer.body) }
            403, 404 -> ChatAnswer.GroupChanged()
            // Only 409 carries a code read from the body; 403 and 404 map to GroupChanged without
            // one.
            409 -> ChatAnswer.GroupChanged(code = code(answer.body))
            else -> {
                // runCatching keeps a throwing sign-out callback from replacing the Unavailable
                // answer.
                if (signedOut(answer.status, answer.body)) runCatching { onSignedOut() }
                ChatAnswer.Unavailable
            }
        }
    }

    override suspend fun accountHistory(
        scope: AccountChannelScope,
        before: Long,
        limit: Int,
    ): ChatAnswer<ChatHistoryPage> {
        val token = credential()
        if (token.isBlank()) return ChatAnswer.Unavailable
        val path = "/chat/feed?account=${query(scope.accountId)}&group=${query(scope.groupId)}" +
            "&generation=${scope.generation}&before=${before.coerceAtLeast(0)}&limit=${limit.coerceIn(1, 100)}"
        val http = V2Http(
            json.root, { token }, 5_000, 20_000, 30_000L,
            executor = boundLane, accountReal = true,
        )
        val answer = jsonCall { http.execute("GET", path, null, 2_097_152) }
        return when (answer.status) {
            200 -> parse { originalHistoryPage(answer.body) }
            403, 404 -> ChatAnswer.GroupChanged()
            409 -> ChatAnswer.GroupChanged(code = code(answer.body))
            else -> ChatAnswer.Unavailable
        }
    }

    // At most 50 rounds; with `all` the same request repeats while the server reports more.
    override suspend fun entriesBatch(
        op: EntryOp, group: String, refs: List<EntryRef>, all: Boolean,
    ): EntriesAnswer<List<EntryRef>> {
        // With `all` the refs list may be empty or longer than 200; otherwise duplicates count
        // once toward the 200 cap.
        if (!all && (refs.isEmpty() || refs.distinct().size > 200))
            return EntriesAnswer.Refused("invalid_request")
        // The body is built once and resent unchanged on every round.
        val payload = ChatEntriesWire.batchBody(group, refs, all)
        val done = ArrayList<EntryRef>()
        var round = 0
        while (round < 50) {
            val answer = jsonCall { json.execute("POST", "/chat/entries/${op.path}", payload, 131_072) }
            val text = String(answer.body, Charsets.UTF_8)
            val reply = entriesReply(answer.status, answer.body) { ChatEntriesWire.batchAnswer(text) }
            if (reply !is EntriesAnswer.Ok) return reply
            done += reply.value
            if (!all || !ChatEntriesWire.batchMore(text)) return EntriesAnswer.Ok(done)
            round++
        }
        // After 50 rounds the gathered refs are returned as Ok even if the server still reports
        // more.
        return EntriesAnswer.Ok(done)
    }

    override suspend fun bin(group: String, after: String?): EntriesAnswer<BinPage> {
        val path = "/chat/bin?group=${query(group)}" + (after?.let { "&after=${query(it)}" }.orEmpty())
        val answer = jsonCall { json.execute("GET", path, null, 2_097_152) }
        return entriesReply(answer.status, answer.body) {
            ChatEntriesWire.binPage(String(answer.body, Charsets.UTF_8))
        }
    }

}
