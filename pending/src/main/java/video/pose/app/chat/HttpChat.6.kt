package video.pose.app.chat

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http

/**
 * Each call posts a small JSON object and maps the HTTP status, and sometimes the body's code, to
 * a result type.
 */
class HttpChat(private val json: V2Http) : ChatRemote {
    override suspend fun renameDevice(group: String, device: String, name: String?): Boolean {
        val payload = buildJsonObject {
            put("device", device)
            put("group", group)
            // A missing name is sent as an explicit JSON null.
            if (name == null) put("name", JsonNull) else put("name", name)
        }.toString()
        // Only status 200 counts as success; the body is ignored.
        return jsonCall {
            json.execute(
                "POST",
                "/chat/device-name",
                payload,
                16 * 1024,
            )
        }.status == 200
    }

    override suspend fun removeMember(group: String, device: String): ChatAnswer<Boolean> {
        val payload = buildJsonObject {
            put("device", device)
            put("group", group)
        }.toString()
        val answer = jsonCall {
            json.execute(
                "POST",
                "/chat/remove",
                payload,
                16 * 1024,
            )
        }
        // 403 and 404 report a change without a refusal; only 409 carries the body's code.
        return when (answer.status) {
            200 -> ChatAnswer.Value(true)
            403, 404 -> ChatAnswer.GroupChanged()
            409 -> ChatAnswer.GroupChanged(refusal = code(answer.body))
            else -> ChatAnswer.Unavailable
        }
    }

    override suspend fun leave(group: String): LeaveAnswer {
        val payload = buildJsonObject {
            put("group", group)
        }.toString()
        val answer = jsonCall {
            json.execute(
                "POST",
                "/chat/leave",
                payload,
                16 * 1024,
            )
        }
        // The refusal code is read only from non-200 answers; on 200 it stays null.
        val code = if (answer.status == 200) null else code(answer.body)
        return if (answer.status == 200) {
            // Any failure reading a 200 body, including a group mismatch, becomes Unavailable(200,
            // null) instead of throwing.
            runCatching {
                val value = body(answer.body)
                // The answer echoes the request.
                require(string(value, "group") == group) { "group" }
                // Read only for its check; the value is unused.
                string(value, "left")
                LeaveAnswer.Left(group, count(value, "rosterAt"))
            }.getOrElse { LeaveAnswer.Unavailable(200, null) }
        } else when {
            // A 409 with any other code falls through to Unavailable, keeping both status and
            // code.
            answer.status == 409 && code == "account_member" -> LeaveAnswer.AccountMember
            // A 403 carries memberships only with the not_member code.
            answer.status == 403 && code == "not_member" ->
                LeaveAnswer.NotMember(refusalMemberships(answer.body))
            else -> LeaveAnswer.Unavailable(answer.status, code)
        }
    }

    override suspend fun rename(group: String, name: String): ChatAnswer<ChatGroupState> {
        val payload = buildJsonObject {
            put("group", group)
            put("name", name)
        }.toString()
        val answer = jsonCall {
            json.execute(
                "POST",
                "/chat/name",
                payload,
                128 * 1024,
            )
        }
        return when (answer.status) {
            200 -> parse { groupState(body(answer.body)) }
            // Only the channel_archived code is passed on as the refusal.
            403, 404, 409 -> {
                val code = code(answer.body)
                ChatAnswer.GroupChanged(refusal = if (code == "channel_archived") code else null)
            }
            else -> ChatAnswer.Unavailable
        }
    }

    private class Answer(
        val status: Int,
        val body: ByteArray,
        val headers: Map<String, String> = emptyMap(),
    )

    /**
     * This overload passes null as the expected account.
     */
    override suspend fun createChannel(name: String, requestId: String): CreateAnswer =
        createChannelCall(name, requestId, null)

    override suspend fun createChannel(
        name: String,
        requestId: String,
        expectedAccount: String?,
    ): CreateAnswer = createChannelCall(name, requestId, expectedAccount)
}
