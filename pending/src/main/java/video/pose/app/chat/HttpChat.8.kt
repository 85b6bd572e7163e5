package video.pose.app.chat

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http

// This file shows part 7 of 18 of the class HttpChat, a chat remote that talks over HTTP.
// This part covers hiding a channel, reading and changing channel visibility, and
// turning the server answers into result values. Members declared in other parts that
// this code uses:
//   private suspend fun jsonCall(block: suspend () -> V2Http.Response): Answer
//   private fun body(bytes: ByteArray): JsonObject
//   private fun code(body: ByteArray): String?
//   fun query(value: String): String
//   private fun revision(o: JsonObject, name: String): Long
//   private fun membership(o: JsonObject): ChatMembership
//   private fun string(value: JsonObject, name: String): String
//   private fun stringOrNull(value: JsonObject, name: String): String?
//   private fun boolean_(value: JsonObject, name: String): Boolean
//   private fun countOrNull(value: JsonObject, name: String): Long?
//   private fun array(value: JsonObject, name: String): JsonArray
internal class HttpChat(private val json: V2Http) : ChatRemote {
    private class Answer(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    override suspend fun hideChannel(
        group: String, hidden: Boolean,
    ): HideAnswer {
        val request = buildJsonObject {
            put("group", group)
            put("hidden", hidden)
        }.toString()
        val result = jsonCall { json.execute("POST", "/chat/groups/hide", request, 131072) }
        /**
         * The error code is read only from non-200 bodies.
         */
        val code = if (result.status == 200) null else code(result.body)
        return when {
            result.status == -1 -> HideAnswer.Offline
            result.status == 200 -> runCatching {
                val body = body(result.body)
                // The server must echo back the same group and hidden flag. A mismatch throws, and
                // runCatching turns it into Failed(200, null).
                require(string(body, "group") == group && boolean_(body, "hidden") == hidden) {
                    "group"
                }
                HideAnswer.Done(
                    group, hidden, stringOrNull(body, "selected"),
                    array(body, "memberships").map {
                        // A single non-object membership fails the whole answer, not just that
                        // entry.
                        membership(it as? JsonObject ?: throw IllegalArgumentException("membership"))
                    },
                )
            }.getOrElse { HideAnswer.Failed(200, null) }
            // 409 and 403 are only recognised with their exact error codes. Any other code falls
            // through to Failed.
            result.status == 409 && code == "last_visible" -> HideAnswer.LastVisible
            result.status == 403 && code == "not_member" -> HideAnswer.NotMember
            else -> HideAnswer.Failed(result.status, code)
        }
    }

    // Limit sent in the error details, accepted only within 1..1000; otherwise 8.
    private fun limitOf(bytes: ByteArray): Int = runCatching {
        (body(bytes)["details"] as? JsonObject)?.let { countOrNull(it, "limit") }?.toInt()
            ?.takeIf { it in 1..1_000 }
    }.getOrNull() ?: 8

    override suspend fun visibility(group: String): VisibilityAnswer {
        val result = jsonCall {
            json.execute("GET", "/chat/groups/visibility?group=${query(group)}", null, 16_384)
        }
        return visibilityAnswer(result.status, result.body, group)
    }

    override suspend fun setVisibility(
        group: String, visible: Boolean, expectedRevision: Long, expectedAccount: String?,
    ): VisibilityAnswer {
        val request = buildJsonObject {
            put("group", group)
            // Uses the same "public"/"private" strings that channelVisibility accepts.
            put("visibility", if (visible) "public" else "private")
            put("expectedRevision", expectedRevision)
            // The field is left out entirely when null.
            expectedAccount?.let { put("expectedAccount", it) }
        }.toString()
        val result = jsonCall { json.execute("POST", "/chat/groups/visibility", request, 16_384) }
        return visibilityAnswer(result.status, result.body, group)
    }

    private fun visibilityAnswer(status: Int, source: ByteArray, group: String): VisibilityAnswer =
        when {
            status == 200 -> runCatching { channelVisibility(body(source), group) }.getOrNull()
                ?.let(VisibilityAnswer::Value) ?: VisibilityAnswer.Unavailable
            // The conflict details carry no group, so the requested group is added to let
            // channelVisibility's group check pass. Missing or malformed details give Unavailable.
            status == 409 && code(source) == "visibility_conflict" -> runCatching {
                val details = body(source)["details"] as? JsonObject ?: throw IllegalArgumentException("details")
                channelVisibility(JsonObject(details + ("group" to JsonPrimitive(group))), group)
            }.getOrNull()?.let(VisibilityAnswer::Conflict) ?: VisibilityAnswer.Unavailable
            status == -1 -> VisibilityAnswer.NeedNetwork
            // A 409 without the visibility_conflict code ends up here as Refused, so the conflict
            // branch must stay above this one.
            status in setOf(403, 404, 409) -> VisibilityAnswer.Refused
            else -> VisibilityAnswer.Unavailable
        }

    /**
     * Throws IllegalArgumentException on a group mismatch or an unknown visibility string. Both
     * callers wrap this in runCatching.
     */
    private fun channelVisibility(source: JsonObject, group: String): ChannelVisibility {
        require(string(source, "group") == group) { "group" }
        val visible = when (string(source, "visibility")) {
            "public" -> true
            "private" -> false
            else -> throw IllegalArgumentException("visibility")
        }
        return ChannelVisibility(group, visible, revision(source, "revision"))
    }

}
