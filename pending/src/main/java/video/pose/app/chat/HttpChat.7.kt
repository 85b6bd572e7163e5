package video.pose.app.chat

import java.util.concurrent.ThreadPoolExecutor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http
import video.pose.app.summary.zoneOrNull

class HttpChat(
    private val credential: () -> String,
    private val timeZone: () -> String,
    private val json: V2Http,
) : ChatRemote {
    private class Answer(
        val status: Int,
        val body: ByteArray,
        val headers: Map<String, String> = emptyMap(),
    )

    private suspend fun createChannelCall(
        name: String,
        requestId: String,
        expectedAccount: String?,
    ): CreateAnswer {
        /**
         * The token is read once so the request carries the same value checked here.
         */
        val token = credential()
        /**
         * A blank token returns NeedNetwork without sending a request.
         */
        if (token.isBlank()) return CreateAnswer.NeedNetwork
        /**
         * An unrecognised zone is left out of the payload instead of sent.
         */
        val zone = timeZone().zoneOrNull()?.id
        val payload =
            buildJsonObject {
                put("name", name)
                put("requestId", requestId)
                if (expectedAccount != null) put("expectedAccount", expectedAccount)
                if (zone != null) put("timeZone", zone)
            }.toString()
        // Separate client bound to the token read above, with its own timeouts.
        val call =
            V2Http(
                json.root,
                { token },
                5_000,
                30_000,
                40_000L,
                null,
                calls,
                false,
                null,
                false,
                false,
                false,
                4_000,
                null,
            )
        val answer = jsonCall { call.execute("POST", "/chat/channels", payload, 128 * 1024) }
        return when {
            // A status of -1 means no answer arrived.
            answer.status == -1 -> CreateAnswer.NeedNetwork
            answer.status == 200 ->
                runCatching {
                    // A malformed success body maps to Unavailable instead of throwing.
                    CreateAnswer.Created(groupState(body(answer.body)))
                }.getOrElse { CreateAnswer.Unavailable }
            // Status and code must both match; any other 400 becomes Unavailable.
            answer.status == 400 && code(answer.body) == "invalid_name" -> CreateAnswer.InvalidName
            answer.status == 403 && code(answer.body) == "account_required" ->
                CreateAnswer.NeedAccount
            answer.status == 409 && code(answer.body) == "channel_limit" -> CreateAnswer.Limit
            answer.status == 409 && code(answer.body) == "request_conflict" ->
                CreateAnswer.RequestConflict
            answer.status == 410 && code(answer.body) == "channel_deleted" ->
                CreateAnswer.Deleted(refusalMemberships(answer.body))
            else -> CreateAnswer.Unavailable
        }
    }

    override suspend fun deleteChannel(group: String): DeleteAnswer {
        val payload =
            buildJsonObject { put("group", group) }
                .toString()
        val answer =
            jsonCall {
                json.execute("POST", "/chat/groups/delete", payload, 128 * 1024)
            }
        return when {
            answer.status == 200 ->
                runCatching {
                    val root = body(answer.body)
                    // The reply must name the same group and report deleted as true, otherwise it
                    // is treated as Unavailable(200) like any unreadable 200 body.
                    require(string(root, "group") == group && boolean_(root, "deleted")) { "group" }
                    DeleteAnswer.Deleted(
                        group = group,
                        selected = stringOrNull(root, "selected"),
                        memberships =
                            array(root, "memberships").map {
                                // A single non-object membership entry fails the whole parse.
                                membership(it as? JsonObject ?: throw IllegalArgumentException("membership"))
                            },
                    )
                }.getOrElse { DeleteAnswer.Unavailable(200) }
            answer.status == 403 && code(answer.body) == "not_owner" -> DeleteAnswer.NotOwner
            answer.status == 403 && code(answer.body) == "not_member" -> DeleteAnswer.NotMember
            answer.status == 409 && code(answer.body) == "not_archived" -> DeleteAnswer.NotArchived
            else -> DeleteAnswer.Unavailable(answer.status)
        }
    }

    override suspend fun archiveChannel(
        group: String,
        archived: Boolean,
    ): ArchiveAnswer {
        val payload =
            buildJsonObject {
                put("group", group)
                put("archived", archived)
            }.toString()
        val answer =
            jsonCall {
                json.execute("POST", "/chat/groups/archive", payload, 128 * 1024)
            }
        // The error code is read only for non-200 answers and then shared by every branch and by
        // Failed.
        val failure = if (answer.status == 200) null else code(answer.body)
        return when {
            answer.status == -1 -> ArchiveAnswer.Offline
            answer.status == 200 ->
                runCatching {
                    val root = body(answer.body)
                    require(
                        string(root, "group") == group &&
                            boolean_(root, "archived") == archived,
                    ) { "group" }
                    ArchiveAnswer.Done(
                        group = group,
                        archived = archived,
                        archivedAt = countOrNull(root, "archivedAt")?.takeIf { it >= 0 },
                        memberships =
                            array(root, "memberships").map {
                                membership(it as? JsonObject ?: throw IllegalArgumentException("membership"))
                            },
                    )
                }.getOrElse { ArchiveAnswer.Failed(200, null) }
            answer.status == 409 && failure == "channel_limit" ->
                ArchiveAnswer.Limit(limitOf(answer.body))
            answer.status == 409 && failure == "recording_live" ->
                ArchiveAnswer.RecordingLive
            answer.status == 403 && failure == "not_owner" -> ArchiveAnswer.NotOwner
            answer.status == 403 && failure == "not_member" -> ArchiveAnswer.NotMember
            else -> ArchiveAnswer.Failed(answer.status, failure)
        }
    }

    companion object {
        /**
         * One executor shared by every per-call client built in createChannelCall.
         */
        private val calls: ThreadPoolExecutor = v2CallExecutor(2)
    }
}
