package video.pose.app.chat

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http

class HttpChat(private val json: V2Http) : ChatRemote {
    private class Answer(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    private fun channelLinkAnswer(status: Int, bytes: ByteArray, group: String): ChannelLinkAnswer =
        when (status) {
            200 -> runCatching {
                val o = body(bytes)
                // A link for a different group, a link that fails the channel-link check, or a
                // body that can't be read all become Unavailable, never Refused.
                require(string(o, "group") == group) { "another group" }
                val url = string(o, "url")
                require(ChannelLinks.isChannelLink(url)) { "not a channel link" }
                url
            }.fold({ url -> ChannelLinkAnswer.Value(group, url) }, { ChannelLinkAnswer.Unavailable })
            403, 404 -> ChannelLinkAnswer.Refused
            /**
             * Of the 409 codes, only channel_archived is a refusal. Any other conflict is treated
             * as Unavailable.
             */
            409 -> if (code(bytes) == "channel_archived") ChannelLinkAnswer.Refused
                   else ChannelLinkAnswer.Unavailable
            else -> ChannelLinkAnswer.Unavailable
        }

    override suspend fun addMember(device: String): ChatAnswer<ChatGroupState> {
        val payload = buildJsonObject { put("device", device) }.toString()
        val answer = jsonCall { json.execute("POST", "/chat/members", payload, 131072) }
        return when (answer.status) {
            200 -> parse { groupState(body(answer.body)) }
            403, 404 -> ChatAnswer.GroupChanged(group = code(answer.body))
            // An archived channel is reported as a group change whose group is the literal code.
            409 -> if (code(answer.body) == "channel_archived") ChatAnswer.GroupChanged(group = "channel_archived")
                   else ChatAnswer.Unavailable
            else -> ChatAnswer.Unavailable
        }
    }

    override suspend fun groupOf(group: String): ChatAnswer<ChatGroupState> {
        val answer = jsonCall { json.execute("GET", "/chat/group?group=" + query(group), null, 131072) }
        return when (answer.status) {
            200 -> parse { groupState(body(answer.body)).also { require(it.group == group) { "another group" } } }
            // A 403 carries the memberships named in the refusal body. A 404 carries none.
            403 -> ChatAnswer.GroupChanged(memberships = refusalMemberships(answer.body))
            404 -> ChatAnswer.GroupChanged()
            else -> ChatAnswer.Unavailable
        }
    }

    override suspend fun access(value: CameraAccessWire): CameraAccessAnswer {
        val payload = buildJsonObject {
            put("mode", value.mode)
            // Sorting keeps the payload the same whatever order allowed comes in.
            put("allowed", JsonArray(value.allowed.sorted().map { JsonPrimitive(it) }))
            put("revision", value.revision)
        }.toString()
        val answer = jsonCall { json.execute("POST", "/chat/access", payload, 16384) }
        return when (answer.status) {
            200 -> runCatching { cameraAccessWire(body(answer.body)) }
                .fold({ CameraAccessAnswer.Stored(it) }, { CameraAccessAnswer.Unavailable })
            400 -> CameraAccessAnswer.Invalid
            // The conflict carries the server's current access from details.current. A body
            // without details is Unavailable.
            409 -> if (code(answer.body) == "access_conflict") runCatching {
                val details = body(answer.body)["details"] as? JsonObject
                    ?: throw IllegalArgumentException("details")
                CameraAccessAnswer.Conflict(cameraAccessWire(obj(details, "current")))
            }.getOrElse { CameraAccessAnswer.Unavailable }
                   else CameraAccessAnswer.Unavailable
            else -> CameraAccessAnswer.Unavailable
        }
    }

}
