package video.pose.app.chat

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http
import video.pose.app.ui.AppLanguage

class HttpChat(
    private val json: V2Http,
) : ChatRemote {
    /** Small closed status result used by every JSON chat call. */
    private class Answer(
        val status: Int,
        val body: ByteArray,
        val headers: Map<String, String> = emptyMap(),
    )

    override suspend fun groupInvite(group: String, rotate: Boolean): GroupInviteAnswer {
        val payload = buildJsonObject {
            put("group", group)
            if (rotate) put("rotate", true)
        }.toString()
        val intent = jsonCall { json.execute("POST", "/chat/invite", payload, 131072) }
        return when (intent.status) {
            // Any parse failure, including a missing invite object or a reply for another group,
            // becomes Unavailable instead of escaping.
            200 -> runCatching {
                val root = body(intent.body)
                // A reply naming a different group is rejected, so an invite is never attached to
                // the wrong group.
                require(string(root, "group") == group) { "another group" }
                val invite = root["invite"] as? JsonObject
                    ?: throw IllegalArgumentException("invite")
                GroupInviteAnswer.Value(
                    group,
                    string(invite, "code"),
                    stringOrNull(invite, "token"),
                    inviteUrl(intent.body, group),
                )
            }.getOrElse { GroupInviteAnswer.Unavailable }

            403, 404 -> GroupInviteAnswer.Refused
            409 ->
                if (code(intent.body) == "channel_archived") GroupInviteAnswer.Archived
                else GroupInviteAnswer.Unavailable

            else -> GroupInviteAnswer.Unavailable
        }
    }

    override suspend fun join(input: JoinInput): ChatJoinAnswer {
        // Code and Token inputs share the plain join path.
        val url = when (input) {
            is JoinInput.Link -> "/chat/join-link"
            is JoinInput.Video -> "/chat/join-video"
            else -> "/chat/join"
        }
        val payload = buildJsonObject {
            when (input) {
                is JoinInput.Code -> put("code", input.digits)
                is JoinInput.Token -> put("token", input.token)
                is JoinInput.Link -> {
                    put("token", input.token)
                    put("lang", AppLanguage.lang)
                }

                is JoinInput.Video -> {
                    // The share kind picks the resource key; the decoded id is preferred over the raw one.
                    put(if (input.target.kind == ShareKind.FOLDER) "folder" else "run", input.target.decodedId() ?: input.target.id)
                    put("lang", AppLanguage.lang)
                }
            }
        }.toString()
        val intent = jsonCall { json.execute("POST", url, payload, 131072) }
        return when (intent.status) {
            200 -> runCatching { groupState(body(intent.body)) }.getOrNull()?.let { group ->
                when {
                    // Only token joins name an expected channel; a token that lands in a different
                    // group is reported as a mismatch, not a join.
                    input !is JoinInput.Token || group.group == input.channel -> ChatJoinAnswer.Joined(group)
                    else -> ChatJoinAnswer.ChannelMismatch(input.channel, group.group)
                }
            } ?: ChatJoinAnswer.Unavailable

            // Only these three codes count as bad input; any other 400 is treated as a refusal.
            400 -> when (code(intent.body)) {
                "invalid_token", "invalid_video", "invalid_code" -> ChatJoinAnswer.InvalidCode
                else -> ChatJoinAnswer.Refused
            }

            403 -> ChatJoinAnswer.Refused
            // The retry input is a Link, which never has a fallback, so this recursion stops after
            // one step.
            404 -> if (
                input is JoinInput.Video &&
                input.fallback != null
            ) {
                // A missing video target is retried once through the share's fallback link.
                join(JoinInput.Link(input.fallback))
            } else if (
                (input is JoinInput.Link || input is JoinInput.Video) &&
                code(intent.body) == "channel_unavailable"
            ) {
                ChatJoinAnswer.Gone
            } else {
                ChatJoinAnswer.Unavailable
            }

            // An archived channel reads as Gone for links and as Expired for every other input;
            // unknown codes fall through to Unavailable.
            409 -> limit(intent.body, if (input is JoinInput.Link) ChatJoinAnswer.Gone else ChatJoinAnswer.Expired)
            410 -> ChatJoinAnswer.Expired
            429 -> ChatJoinAnswer.RateLimited
            else -> ChatJoinAnswer.Unavailable
        }
    }

    override suspend fun channelLink(group: String): ChannelLinkAnswer {
        // The group id is query-encoded before it goes into the path.
        val answer = jsonCall { json.execute("GET", "/chat/link?group=" + query(group), null, 16384) }
        return channelLinkAnswer(answer.status, answer.body, group)
    }

    private fun limit(body: ByteArray, archived: ChatJoinAnswer): ChatJoinAnswer = when (code(body)) {
        "channel_archived" -> archived
        "member_limit" -> ChatJoinAnswer.Full
        "active_limit" -> ChatJoinAnswer.ActiveLimit
        else -> ChatJoinAnswer.Unavailable
    }

    /** The origin's channel link for this group, or null when it is missing, foreign or malformed. */
    private fun inviteUrl(bytes: ByteArray, group: String): String? = runCatching {
        val root = body(bytes)
        // The body is parsed again here so that a foreign group or a URL that is not a channel
        // link yields null without failing the invite.
        if (stringOrNull(root, "group") != group) return@runCatching null
        stringOrNull(root, "url")?.takeIf { ChannelLinks.isChannelLink(it) }
    }.getOrNull()

}
