package video.pose.app.chat

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http

class HttpChat(
    private val json: V2Http,
) : ChatRemote {

    override suspend fun publicChannels(
        query: String,
        after: String?,
    ): PublicChannelsAnswer {
        // An empty query and a null cursor are left out. With neither, the path gets no "?". With
        // both, it becomes "/chat/groups/public?q=…&after=…".
        val params = listOfNotNull(
            query.takeIf { it.isNotEmpty() }?.let { "q=${this.query(it)}" },
            after?.let { "after=${this.query(it)}" },
        )
        val path = "/chat/groups/public" +
            if (params.isEmpty()) "" else params.joinToString("&", "?")
        val answer = jsonCall { json.execute("GET", path, null, maxBody = 128 * 1024) }

        return when (answer.status) {
            -1 -> PublicChannelsAnswer.NeedNetwork
            // Any malformed channel, missing field or member count outside 0..10,000 makes the
            // whole page Unavailable, so a partial page is never returned.
            200 -> runCatching {
                val body = body(answer.body)
                PublicChannelsAnswer.Page(
                    channels = array(body, "channels").map { element ->
                        val channel = element as? JsonObject ?: throw IllegalArgumentException("channel")
                        PublicChannel(
                            group = string(channel, "group"),
                            name = stringOrNull(channel, "name"),
                            ownerLabel = stringOrNull(channel, "ownerLabel"),
                            members = count(channel, "members").also { require(it in 0L..10_000L) { "members" } }
                                .toInt(),
                            full = boolean_(channel, "full"),
                        )
                    },
                    next = stringOrNull(body, "next"),
                )
            }.getOrDefault(PublicChannelsAnswer.Unavailable)

            // Only a 403 whose code is "account_required" asks for an account. Any other 403 is
            // Unavailable.
            403 -> if (code(answer.body) == "account_required") {
                PublicChannelsAnswer.NeedAccount
            } else PublicChannelsAnswer.Unavailable

            429 -> PublicChannelsAnswer.RateLimited
            else -> PublicChannelsAnswer.Unavailable
        }
    }

    override suspend fun joinPublic(group: String): ChatJoinAnswer {
        val body = buildJsonObject { put("group", group) }.toString()
        val answer = jsonCall {
            json.execute(
                "POST",
                "/chat/groups/join-public",
                body,
                maxBody = 128 * 1024,
            )
        }
        return when (answer.status) {
            200 -> runCatching { groupState(this.body(answer.body)) }.fold(
                onSuccess = {
                    if (it.group != group) {
                        // A reply naming a different group than the one requested is reported as
                        // ChannelMismatch, never as Joined.
                        ChatJoinAnswer.ChannelMismatch(sent = group, answered = it.group)
                    } else ChatJoinAnswer.Joined(it)
                },
                onFailure = { ChatJoinAnswer.Unavailable },
            )
            403 -> ChatJoinAnswer.Refused
            404 -> ChatJoinAnswer.Gone
            409 -> limit(answer.body, ChatJoinAnswer.Gone)
            429 -> ChatJoinAnswer.RateLimited
            else -> ChatJoinAnswer.Unavailable
        }
    }

    override suspend fun signalTyping(group: String): Boolean {
        val body = buildJsonObject { put("group", group); put("typing", true) }.toString()
        val answer = jsonCall {
            json.execute("POST", "/chat/signal", body, maxBody = 16 * 1024)
        }
        // Typing signals count any status from 200 through 204 as delivered, while read receipts
        // below need exactly 200. A failure only returns false.
        return answer.status in 200..204
    }

    override suspend fun postRead(group: String, through: Long): Boolean {
        val body = buildJsonObject { put("group", group); put("through", through) }.toString()
        val answer = jsonCall {
            json.execute("POST", "/chat/read", body, maxBody = 16 * 1024)
        }
        return answer.status == 200
    }

    /** Status, body and headers of one response. */
    private class Answer(
        val status: Int,
        val body: ByteArray,
        val headers: Map<String, String> = emptyMap(),
    )
}
