/*
 * Turns each chat operation into one HTTP exchange and maps the status, plus the body's JSON code
 * string, onto a typed answer. Every request passes through jsonCall or binaryCall, which turn
 * transport exceptions into status -1 and rethrow cancellation, so methods branch on a status,
 * never on a throw. Success bodies are read by strict helpers that throw on missing or mistyped
 * fields, and parse or runCatching folds those throws into Unavailable-style answers. Feed and
 * history bodies are first scanned by hand to keep each message envelope's original text, then
 * parsed as a tree. Group bodies also refresh the shared serverCaps set.
 */
package video.pose.app.chat

import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import video.pose.app.album.threads.ThreadWireCodec
import video.pose.app.album.threads.VIDEO_THREADS_HEADER
import video.pose.app.album.threads.VideoThreadEvent
import video.pose.app.calls.CaptionsWire
import video.pose.app.chat.state.AccountChannelScope
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.app.summary.zoneOrNull
import video.pose.app.ui.AppLanguage
import video.pose.core.crypto.CanonicalJson
import video.pose.core.util.fromBase64

const val SCOPE_GROUP_CHANGED = "group_changed"
const val ACCOUNT_CHANGED = "account_changed"
/**
 * Same text as the channel_archived literal that the 409 branches in HttpChat compare against
 * inline.
 */
const val CHANNEL_ARCHIVED = "channel_archived"

/**
 * Same text as the 409 code that archivedResults turns into a pin_limit error on pin messages.
 */
const val PIN_LIMIT = "pin_limit"

/**
 * feedRxHeaders adds this map to every feed request; on a key clash it wins over the PTT receive
 * header because it is added last.
 */
val VIDEO_THREADS_FEED_HEADER: Map<String, String> = VIDEO_THREADS_HEADER

// request ids in and ids out, none lost.
fun validBoundResults(
    sent: List<ChatPushMessage>,
    results: List<ChatPushResult>,
): Boolean {
    // Lengths must match before any index is read, so sent[i] below is always in range; a missing
    // or extra result fails the whole check.
    if (results.size != sent.size) return false
    // Result i must carry the id of message i and exactly one shape: error without seq or flags,
    // purged without seq or duplicate, or a stored seq. Example: error null, purged false, seq 0
    // falls to the seq branch and fails, since 0 is outside 1 until 2^53.
    return results.indices.all { i ->
        val result = results[i]
        result.id == sent[i].id && when {
            // An error is checked first, so it takes precedence over any purged or seq value in
            // the same result.
            result.error != null -> result.seq == null && !result.duplicate && !result.purged
            result.purged -> result.seq == null && !result.duplicate
            // A stored message needs a positive seq below 2^53.
            result.seq != null -> result.seq in 1L until (1L shl 53)
            else -> false
        }
    }
}

/**
 * Measures one message as the {envelope, sig} object that pushBody places in the messages array;
 * the envelope is reparsed and reprinted compactly, so the count follows that output rather than
 * the original string, and a non-JSON envelope throws.
 */
fun pushMessageBytes(message: ChatPushMessage): Int =
    buildJsonObject {
        put("envelope", Json.parseToJsonElement(message.envelope))
        put("sig", message.sig)
    }.toString().toByteArray().size


/**
 * Each request reads credential() when it runs, and some methods snapshot it once per call; the
 * lane arguments default to the shared companion pools, and timeZone is consulted only when
 * creating a channel.
 */
class HttpChat(
    baseUrl: String,
    private val credential: () -> String,
    lane: Executor = calls,
    withdrawLane: Executor = withdrawCalls,
    mediaLane: Executor = mediaCalls,
    liveLane: Executor = liveCalls,
    private val timeZone: () -> String = { ZoneId.systemDefault().id },
) : ChatRemote {
    // Status -1 marks a call that produced no response; headers are filled only by binaryCall, so
    // JSON answers keep the empty map.
    private class Answer(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    // Kept for the per-call client that pushMessagesBound builds with its own principal header and
    // guarded credential.
    private val boundRoot: String = baseUrl

    // Lane reused by the per-call clients of pushMessagesBound and accountHistory; accountFeed
    // uses the companion calls pool instead.
    private val boundLane = lane

    // Default client for short JSON calls, with a 40 s overall deadline.
    private val json = V2Http(baseUrl, credential, 10_000, 30_000, 40_000L, lane = lane)
    // Long-poll client for feed(); its 45 s deadline leaves 20 s beyond the longest 25 s wait the
    // feed can request.
    private val feedJson = V2Http(
        baseUrl,
        credential,
        10_000,
        40_000,
        deadlineMs = 45_000L,
        lane = lane,
        longPoll = true,
    )
    // Short timeouts and a 2.5 s deadline bound how long tts() can wait; a call that throws
    // becomes status -1 and then Unavailable.
    private val ttsJson = V2Http(baseUrl, credential, 1_500, 2_500, TTS_DEADLINE_MS, lane = lane)
    // Chunk and blob transfers on the media lane with ChatBinaryHttp's default timeouts.
    private val binary = ChatBinaryHttp(baseUrl, credential, mediaLane)
    // Client used only by putChunkLive: 3 s connect, 5 s read and a 6 s deadline, on the live lane
    // so live chunks never wait for media-lane threads.
    private val liveBinary =
        ChatBinaryHttp(
            baseUrl,
            credential,
            liveLane,
            connectTimeoutMs = 3_000,
            readTimeoutMs = 5_000,
            deadlineMs = LIVE_PUT_DEADLINE_MS,
        )

    // Withdraw pushes get their own client and, by default, a single-thread lane, so they do not
    // compete with the shared chat pool.
    private val withdrawJson =
        V2Http(
            baseUrl,
            credential,
            5_000,
            15_000,
            deadlineMs = 20_000L,
            lane = withdrawLane,
        )

    // Replaced as a whole by groupState whenever a group body carries a caps array, and read
    // through caps; Volatile makes the new set visible across threads. It stays empty until the
    // first such body.
    @Volatile
    private var serverCaps: Set<String> = emptySet()

    // 404 and 403 both read as a changed group; memberships come from the refusal details when
    // present and readable, else null.
    override suspend fun group(): ChatAnswer<ChatGroupState> {
        val answer = jsonCall { json.execute("GET", "/chat/group", null, MAX_GROUP_BYTES) }
        return when (answer.status) {
            // parse folds any throw from body or groupState into Unavailable.
            200 -> parse { groupState(body(answer.body)) }
            404, 403 ->
                ChatAnswer.GroupChanged(refusalMemberships(answer.body))
            else -> ChatAnswer.Unavailable
        }
    }

    // Unlike group(), only 403 carries memberships; a 404 here yields GroupChanged with none.
    override suspend fun select(group: String): ChatAnswer<ChatGroupState> {
        val payload = buildJsonObject { put("group", group) }.toString()
        val answer = jsonCall { json.execute("POST", "/chat/select", payload, MAX_GROUP_BYTES) }
        return when (answer.status) {
            200 -> parse { groupState(body(answer.body)) }
            403 -> ChatAnswer.GroupChanged(refusalMemberships(answer.body))
            404 -> ChatAnswer.GroupChanged()
            else -> ChatAnswer.Unavailable
        }
    }

    override suspend fun invite(rotate: Boolean): ChatAnswer<ChatGroupState> {
        // Without rotation an empty JSON object is sent, so the request never carries a rotate
        // false field.
        val payload = if (rotate) buildJsonObject { put("rotate", true) }.toString() else "{}"
        val invite = jsonCall { json.execute("POST", "/chat/invite", payload, MAX_GROUP_BYTES) }
        return when (invite.status) {
            // Success takes two requests: the invite POST, then group() for the full state. If
            // that re-read fails, its GroupChanged or Unavailable is returned even though the
            // invite call succeeded.
            200 -> {
                // Re-read the group and attach the invite URL from the invite response.
                val group = group()
                if (group is ChatAnswer.Value) {
                    // inviteUrl yields null when the invite body names another group or its URL is
                    // not a channel link, so the returned state can hold a null inviteUrl.
                    ChatAnswer.Value(
                        group.value.copy(
                            inviteUrl = inviteUrl(invite.body, group.value.group),
                        ),
                    )
                } else {
                    group
                }
            }
            403, 404 -> ChatAnswer.GroupChanged()
            // Only the channel_archived code has its own answer on 409; any other conflict is
            // Unavailable.
            409 ->
                if (code(invite.body) == "channel_archived") {
                    ChatAnswer.GroupChanged(code = "channel_archived")
                } else {
                    ChatAnswer.Unavailable
                }
            else -> ChatAnswer.Unavailable
        }
    }

    // These pools are shared by every HttpChat built with the default lanes, so their thread
    // limits apply across instances, not per instance.
    companion object {        private const val TRANSPORT = -1
        /**
         * 2^53 - 1, the largest integer a JSON number holds exactly; revision() rejects anything
         * above it.
         */
        const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L

        /**
         * Upper clamp for the long-poll wait sent by feed() and accountFeed().
         */
        const val MAX_WAIT_MS = 25_000L

        const val LIVE_PUT_DEADLINE_MS = 6_000L

        const val TTS_DEADLINE_MS = 2_500L
        /**
         * accountHistory clamps the requested page size into 1..100.
         */
        const val MAX_HISTORY_PAGE = 100
        /**
         * Bounds the entriesBatch loop, so a server that keeps reporting more cannot keep it
         * running.
         */
        private const val MAX_ALL_ROUNDS = 50
        /**
         * Response caps passed as successLimit; 128 KiB equals the literal 131072 used by some
         * calls.
         */
        private const val MAX_GROUP_BYTES = 128 * 1024
        private const val MAX_SIGNALS = 64
        private const val MAX_TTS_BYTES = 512 * 1024
        private const val MAX_SMALL_BODY_BYTES = 16 * 1024
        private const val MAX_PUSH_ANSWER_BYTES = 64 * 1024
        private const val MAX_VOICE_STATE_BYTES = 64 * 1024
        private const val MAX_HISTORY_BYTES = 2 * 1024 * 1024

        /**
         * Largest push request body: boundMessageGroups and messageGroups pack messages under it,
         * and pushMessagesBound refuses anything bigger.
         */
        private const val MAX_PUSH_BODY_BYTES = 240 * 1024
        /**
         * 240 + 64 + 16 KiB = 327,680 bytes, the same as the 320 * 1024 successLimit in feed();
         * originalFeedPage rejects larger bodies.
         */
        private const val MAX_FEED_BYTES = MAX_PUSH_BODY_BYTES + MAX_VOICE_STATE_BYTES + 16 * 1024

        /**
         * Called when a feed answer is 401 with code signed_out; each call is wrapped in
         * runCatching, so a throwing handler cannot fail the feed call.
         */
        @Volatile
        var onSignedOut: () -> Unit = {}
        /**
         * No core threads, at most four, and idle ones end after 30 s. A SynchronousQueue holds
         * nothing, so under AbortPolicy a fifth concurrent submission is rejected with
         * RejectedExecutionException instead of waiting. Threads are daemons and do not keep the
         * JVM alive.
         */
        private val calls =
            ThreadPoolExecutor(
                0,
                4,
                30,
                TimeUnit.SECONDS,
                SynchronousQueue(),
                ThreadFactory { command -> Thread(command, "pose-chat-http").apply { isDaemon = true } },
                ThreadPoolExecutor.AbortPolicy(),
            )

        /**
         * Same shape as calls, for chunk and blob transfers.
         */
        private val mediaCalls =
            ThreadPoolExecutor(
                0,
                4,
                30,
                TimeUnit.SECONDS,
                SynchronousQueue(),
                ThreadFactory { command -> Thread(command, "pose-chat-media").apply { isDaemon = true } },
                ThreadPoolExecutor.AbortPolicy(),
            )

        /**
         * Same shape again, used by default for live chunk uploads.
         */
        private val liveCalls =
            ThreadPoolExecutor(
                0,
                4,
                30,
                TimeUnit.SECONDS,
                SynchronousQueue(),
                ThreadFactory { command -> Thread(command, "pose-chat-live").apply { isDaemon = true } },
                ThreadPoolExecutor.AbortPolicy(),
            )

        /**
         * One thread only: a second withdraw submitted while one is running is rejected, not
         * queued.
         */
        private val withdrawCalls =
            ThreadPoolExecutor(
                0,
                1,
                30,
                TimeUnit.SECONDS,
                SynchronousQueue(),
                ThreadFactory { command ->
                    Thread(command, "pose-chat-withdraw").apply { isDaemon = true }
                },
                ThreadPoolExecutor.AbortPolicy(),
            )
    
        /**
         * Two threads for channel creation, so concurrent creates do not occupy the shared chat
         * pool.
         */
        private val createCalls: ThreadPoolExecutor = v2CallExecutor(2)

        /**
         * Every pool it builds names its threads pose-chat-create, whatever max is.
         */
        private fun v2CallExecutor(max: Int): ThreadPoolExecutor =
            ThreadPoolExecutor(
                0,
                max,
                30,
                TimeUnit.SECONDS,
                SynchronousQueue(),
                ThreadFactory { command -> Thread(command, "pose-chat-create").apply { isDaemon = true } },
                ThreadPoolExecutor.AbortPolicy(),
            )
    
        /**
         * signals() reads no more than this many rows; extra rows are ignored.
         */
        private const val MAX_FEED_SIGNALS = 64
        /**
         * Audio units per chunk must be 1..50, both for chunks in the feed and for the header read
         * by getChunk.
         */
        private const val CHUNK_AUDIO_UNITS_MAX = 50
        /**
         * boundPushBody requires liveMs in 0..15000, and event() clamps remainingLiveMs to the
         * same bound.
         */
        internal const val MESSAGE_LIVE_MS_MAX = 15_000L
    
        /**
         * True only for status 401 with a JSON object whose code is exactly signed_out; a non-JSON
         * body reads as false.
         */
        internal fun signedOut(status: Int, body: ByteArray): Boolean = status == 401 &&
            runCatching {
                val element = Json.parseToJsonElement(String(body, Charsets.UTF_8))
                ((element as? JsonObject)?.get("code") as? JsonPrimitive)?.content == "signed_out"
            }.getOrDefault(false)
        // Values up to 1 ms disable live waiting; longer ones are capped at 10 s.
        fun clampLive(liveMs: Long): Long = if (liveMs <= 1) 0 else liveMs.coerceAtMost(10_000)
        /**
         * Greedy packing: each message is tried on the open group; if that would exceed 50
         * messages or make the full bound body larger than 240 KiB, the open group is closed and
         * the message starts a new one. The whole body is rebuilt and measured for each trial, and
         * boundPushBody's checks run every time, so an invalid message throws here.
         */
        fun boundMessageGroups(
            context: ChatDispatchContext,
            liveMs: Long,
            messages: List<ChatPushMessage>
        ): List<List<ChatPushMessage>> {
            val groups = mutableListOf<List<ChatPushMessage>>()
            var pending = mutableListOf<ChatPushMessage>()
            messages.forEach { message ->
                val candidate = pending + message
                // Example: with 50 messages pending, the 51st makes a candidate of 51, so the 50
                // are emitted and the 51st opens the next group.
                if (candidate.size > 50 ||
                    boundPushBody(context, liveMs, candidate).toByteArray(Charsets.UTF_8).size > MAX_PUSH_BODY_BYTES
                ) {
                    // Reached with an empty pending list only when a message does not fit even as
                    // the first of a group, since nothing can be flushed.
                    require(pending.isNotEmpty()) { "bound item too large" }
                    groups += pending.toList()
                    pending = mutableListOf(message)
                    // After flushing, the message must fit alone; otherwise an
                    // IllegalArgumentException aborts the packing.
                    require(boundPushBody(context, liveMs, pending).toByteArray(Charsets.UTF_8).size <= MAX_PUSH_BODY_BYTES)
                } else pending += message
            }
            // Emits the last open group; an empty input returns an empty list.
            if (pending.isNotEmpty()) groups += pending.toList()
            return groups
        }

        /**
         * Builds {scope:{group,generation}, live, messages:[{envelope,sig}]} and validates each
         * message on the way; a failed require throws IllegalArgumentException to the caller.
         */
        internal fun boundPushBody(
            context: ChatDispatchContext,
            liveMs: Long,
            messages: List<ChatPushMessage>
        ): String {
            // Callers must stay within 1..50 messages and 0..15000 ms; clampLive then turns 0 or 1
            // into 0 and caps the rest at 10 s, so 12000 is sent as 10000.
            require(messages.size in 1..50 &&
                liveMs in 0..MESSAGE_LIVE_MS_MAX)
            return buildJsonObject {
                put("scope", buildJsonObject {
                    put("group", context.group)
                    put("generation", context.generation)
                })
                put("live", clampLive(liveMs))
                putJsonArray("messages") {
                    messages.forEach { message ->
                        require(message.sig.isNotBlank() &&
                            message.sig.length <= 256)
                        require(ChatEnvelope.validateRawEnvelope(message.envelope) == null)
                        val decoded = ChatEnvelope.decodeEnvelope(message.envelope)
                        // The decoded envelope must name the same id as the message and the
                        // scope's group, so no envelope naming another group is sent under this
                        // scope.
                        require(decoded.id == message.id && decoded.group == context.group)
                        add(buildJsonObject {
                            // The envelope goes in as parsed JSON, so it is reprinted by the
                            // serializer rather than copied byte for byte.
                            put("envelope", Json.parseToJsonElement(message.envelope))
                            put("sig", message.sig)
                        })
                    }
                }
            }.toString()
        }

        /**
         * Size-estimate packing without validation: each group holds at most 50 messages, and the
         * running estimate starts at 13 and adds each item's encoded size plus one separator byte.
         */
        fun messageGroups(messages: List<ChatPushMessage>): List<List<ChatPushMessage>> {
            val groups = mutableListOf<MutableList<ChatPushMessage>>()
            var current = mutableListOf<ChatPushMessage>()
            var size = 13
            messages.forEach { message ->
                val item = pushMessageBytes(message)
                // The first message of a group is always taken, so a single oversized message
                // still gets its own group. Example: items of 120,000 bytes give 13 → 120,014 →
                // 240,015, under 245,760; a third would reach 360,016, so it opens a new group.
                if (current.isNotEmpty() && (current.size >= 50 || size + item + 1 > MAX_PUSH_BODY_BYTES)) {
                    groups += current
                    current = mutableListOf(); size = 13
                }
                current += message
                size += item + 1
            }
            if (current.isNotEmpty()) groups += current
            return groups
        }
    }

    // Same endpoint as invite(), but names the group and returns code, token and URL straight from
    // the invite response instead of re-reading the group.
    override suspend fun groupInvite(group: String, rotate: Boolean): GroupInviteAnswer {
        val payload = buildJsonObject {
            put("group", group)
            if (rotate) put("rotate", true)
        }.toString()
        val intent = jsonCall { json.execute("POST", "/chat/invite", payload, MAX_GROUP_BYTES) }
        return when (intent.status) {
            200 -> runCatching {
                val root = body(intent.body)
                // The answer must echo the requested group; a mismatch or missing invite object
                // becomes Unavailable.
                require(root.string("group") == group) { "another group" }
                val invite = root["invite"] as? JsonObject
                    ?: throw IllegalArgumentException("invite")
                GroupInviteAnswer.Value(
                    group,
                    invite.string("code"),
                    invite.stringOrNull("token"),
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
        // Link and Video inputs have their own endpoints; every other kind posts to /chat/join.
        val url = when (input) {
            is JoinInput.Link -> "/chat/join-link"
            is JoinInput.Video -> "/chat/join-video"
            else -> "/chat/join"
        }
        // Code sends its digits, Token its token, and Link and Video add the app language; an
        // input kind not listed here adds no fields.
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
        val intent = jsonCall { json.execute("POST", url, payload, MAX_GROUP_BYTES) }
        return when (intent.status) {
            // Only a Token input names the channel it expects; a different joined group becomes
            // ChannelMismatch. An unreadable body gives Unavailable.
            200 -> runCatching { groupState(body(intent.body)) }.getOrNull()?.let { group ->
                when {
                    input !is JoinInput.Token || group.group == input.channel -> ChatJoinAnswer.Joined(group)
                    else -> ChatJoinAnswer.ChannelMismatch(input.channel, group.group)
                }
            } ?: ChatJoinAnswer.Unavailable

            // These three codes mark input the user can correct; any other 400 is a refusal.
            400 -> when (code(intent.body)) {
                "invalid_token", "invalid_video", "invalid_code" -> ChatJoinAnswer.InvalidCode
                else -> ChatJoinAnswer.Refused
            }

            403 -> ChatJoinAnswer.Refused
            // A Video input with a fallback link is retried once as a Link join, and that result
            // is returned; since the retry is a Link, it cannot recurse again.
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

            // A 409 channel_archived reads as Gone for links and Expired for other inputs; the
            // limit codes map through limit.
            409 -> limit(intent.body, if (input is JoinInput.Link) ChatJoinAnswer.Gone else ChatJoinAnswer.Expired)
            410 -> ChatJoinAnswer.Expired
            429 -> ChatJoinAnswer.RateLimited
            else -> ChatJoinAnswer.Unavailable
        }
    }

    // The group is percent-encoded into the query; the answer must echo that group.
    override suspend fun channelLink(group: String): ChannelLinkAnswer {
        val answer = jsonCall { json.execute("GET", "/chat/link?group=" + group.query(), null, MAX_SMALL_BODY_BYTES) }
        return channelLinkAnswer(answer.status, answer.body, group)
    }

    // Maps a 409 code: archived gets the caller's chosen answer, the two limit codes their own,
    // anything else Unavailable.
    private fun limit(body: ByteArray, archived: ChatJoinAnswer): ChatJoinAnswer = when (code(body)) {
        "channel_archived" -> archived
        "member_limit" -> ChatJoinAnswer.Full
        "active_limit" -> ChatJoinAnswer.ActiveLimit
        else -> ChatJoinAnswer.Unavailable
    }

    /** The origin's channel link for this group, or null when it is missing, foreign or malformed. */
    private fun inviteUrl(bytes: ByteArray, group: String): String? = runCatching {
        val root = body(bytes)
        // A body that names another group yields no URL.
        if (root.stringOrNull("group") != group) return@runCatching null
        root.stringOrNull("url")?.takeIf { ChannelLinks.isChannelLink(it) }
    }.getOrNull()

    // A 200 counts only if it echoes the group and its URL passes ChannelLinks.isChannelLink;
    // otherwise Unavailable. On 409 only channel_archived reads as Refused.
    private fun channelLinkAnswer(status: Int, bytes: ByteArray, group: String): ChannelLinkAnswer =
        when (status) {
            200 -> runCatching {
                val o = body(bytes)
                require(o.string("group") == group) { "another group" }
                val url = o.string("url")
                require(ChannelLinks.isChannelLink(url)) { "not a channel link" }
                url
            }.fold({ url -> ChannelLinkAnswer.Value(group, url) }, { ChannelLinkAnswer.Unavailable })
            403, 404 -> ChannelLinkAnswer.Refused
            409 -> if (code(bytes) == "channel_archived") ChannelLinkAnswer.Refused
                   else ChannelLinkAnswer.Unavailable
            else -> ChannelLinkAnswer.Unavailable
        }

    override suspend fun addMember(device: String): ChatAnswer<ChatGroupState> {
        val payload = buildJsonObject { put("device", device) }.toString()
        val answer = jsonCall { json.execute("POST", "/chat/members", payload, MAX_GROUP_BYTES) }
        return when (answer.status) {
            200 -> parse { groupState(body(answer.body)) }
            // 403 and 404 keep whatever code the server sent, possibly null.
            403, 404 -> ChatAnswer.GroupChanged(code = code(answer.body))
            409 -> if (code(answer.body) == "channel_archived") ChatAnswer.GroupChanged(code = "channel_archived")
                   else ChatAnswer.Unavailable
            else -> ChatAnswer.Unavailable
        }
    }

    override suspend fun groupOf(group: String): ChatAnswer<ChatGroupState> {
        val answer = jsonCall { json.execute("GET", "/chat/group?group=" + group.query(), null, MAX_GROUP_BYTES) }
        return when (answer.status) {
            // The body must name the group that was asked for; another group fails inside parse
            // and gives Unavailable.
            200 -> parse { groupState(body(answer.body)).also { require(it.group == group) { "another group" } } }
            403 -> ChatAnswer.GroupChanged(memberships = refusalMemberships(answer.body))
            404 -> ChatAnswer.GroupChanged()
            else -> ChatAnswer.Unavailable
        }
    }

    override suspend fun access(value: CameraAccessWire): CameraAccessAnswer {
        val payload = buildJsonObject {
            put("mode", value.mode)
            // allowed is sorted before sending, so the same set always produces the same body.
            put("allowed", JsonArray(value.allowed.sorted().map { JsonPrimitive(it) }))
            put("revision", value.revision)
        }.toString()
        val answer = jsonCall { json.execute("POST", "/chat/access", payload, MAX_SMALL_BODY_BYTES) }
        return when (answer.status) {
            // The stored settings are re-validated through cameraAccessWire; a bad echo gives
            // Unavailable.
            200 -> runCatching { cameraAccessWire(body(answer.body)) }
                .fold({ CameraAccessAnswer.Stored(it) }, { CameraAccessAnswer.Unavailable })
            400 -> CameraAccessAnswer.Invalid
            // access_conflict carries the server's current settings in details.current, returned
            // as Conflict; a missing or bad details object gives Unavailable.
            409 -> if (code(answer.body) == "access_conflict") runCatching {
                val details = body(answer.body)["details"] as? JsonObject
                    ?: throw IllegalArgumentException("details")
                CameraAccessAnswer.Conflict(cameraAccessWire(details.obj("current")))
            }.getOrElse { CameraAccessAnswer.Unavailable }
                   else CameraAccessAnswer.Unavailable
            else -> CameraAccessAnswer.Unavailable
        }
    }

    // A null name is left out entirely, unlike the model; true only on status 200.
    override suspend fun publishPhone(name: String?, model: String?): Boolean {
        val body = buildJsonObject {
            name?.let { put("name", it) }
            // The model is always sent: as JSON null when there is none.
            if (model == null) put("model", JsonNull) else put("model", model)
        }.toString()
        val out = jsonCall {
            json.execute("POST", "/chat/phone", body, MAX_SMALL_BODY_BYTES)
        }
        return out.status == 200
    }

    override suspend fun publishLocale(tz: String?): Boolean {
        val body = buildJsonObject {
            // The zone is always sent: as JSON null when there is none.
            if (tz == null) put("tz", JsonNull) else put("tz", tz)
        }.toString()
        val out = jsonCall {
            json.execute("POST", "/chat/locale", body, MAX_SMALL_BODY_BYTES)
        }
        return out.status == 200
    }

    // Reports availability for the request named by requestId; true only on 200.
    override suspend fun callAvailability(requestId: String, blockedReason: String?): Boolean {
        val body = buildJsonObject {
            put("requestId", requestId)
            if (blockedReason == null) put("blockedReason", JsonNull)
            else put("blockedReason", blockedReason)
        }.toString()
        val out = jsonCall {
            json.execute("POST", "/calls/availability", body, MAX_SMALL_BODY_BYTES)
        }
        return out.status == 200
    }

    override suspend fun publishCamera(
        camera: Boolean,
        revision: Long
    ): CameraPublishAnswer {
        val body = buildJsonObject {
            put("camera", camera)
            put("cameraRevision", revision)
        }.toString()
        val out = jsonCall {
            json.execute("POST", "/chat/me", body, MAX_SMALL_BODY_BYTES)
        }
        // Order matters: -1, 401, 408 and 429 are matched before the 400..499 range, so they read
        // as Unavailable rather than Refused; other 4xx give Refused with status and code, and 5xx
        // Unavailable.
        return when (out.status) {
            200 -> runCatching {
                // The 200 body must carry a boolean camera and a plain-number cameraRevision, or
                // the answer is Unavailable.
                val pref = cameraPreference(body(out.body))
                CameraPublishAnswer.Published(pref.first, pref.second)
            }.getOrElse { CameraPublishAnswer.Unavailable }
            409 -> runCatching {
                // A 409 holds the server's current preference in details, returned as Conflict.
                val details = body(out.body)["details"] as? JsonObject
                    ?: throw IllegalArgumentException("details")
                val pref = cameraPreference(details)
                CameraPublishAnswer.Conflict(pref.first, pref.second)
            }.getOrElse { CameraPublishAnswer.Unavailable }
            -1, 401, 408, 429 -> CameraPublishAnswer.Unavailable
            in 500..599 -> CameraPublishAnswer.Unavailable
            in 400..499 -> CameraPublishAnswer.Refused(out.status, code(out.body))
            else -> CameraPublishAnswer.Unavailable
        }
    }

    // True only on 200; every other status or a transport failure gives false.
    override suspend fun renameDevice(group: String, device: String, name: String?): Boolean {
        val payload = buildJsonObject {
            put("device", device)
            put("group", group)
            // A missing name is sent as an explicit JSON null.
            if (name == null) put("name", JsonNull) else put("name", name)
        }.toString()
        return jsonCall {
            json.execute(
                "POST",
                "/chat/device-name",
                payload,
                MAX_SMALL_BODY_BYTES,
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
                MAX_SMALL_BODY_BYTES,
            )
        }
        return when (answer.status) {
            200 -> ChatAnswer.Value(true)
            403, 404 -> ChatAnswer.GroupChanged()
            // 409 passes the server's code on, possibly null.
            409 -> ChatAnswer.GroupChanged(code = code(answer.body))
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
                MAX_SMALL_BODY_BYTES,
            )
        }
        // The error code is read only on failure; a 200 body is parsed below instead.
        val code = if (answer.status == 200) null else code(answer.body)
        return if (answer.status == 200) {
            runCatching {
                val value = body(answer.body)
                // The answer echoes the request.
                require(value.string("group") == group) { "group" }
                // Read only for its check; the value is unused.
                value.string("left")
                // rosterAt must be a non-negative integer, or the answer is Unavailable(200,
                // null).
                LeaveAnswer.Left(group, value.count("rosterAt"))
            }.getOrElse { LeaveAnswer.Unavailable(200, null) }
        } else when {
            // An account_member 409 gets its own answer; every other failure keeps its status and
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
                MAX_GROUP_BYTES,
            )
        }
        return when (answer.status) {
            200 -> parse { groupState(body(answer.body)) }
            // Only the channel_archived code is passed on as the refusal.
            403, 404, 409 -> {
                val code = code(answer.body)
                ChatAnswer.GroupChanged(code = if (code == "channel_archived") code else null)
            }
            else -> ChatAnswer.Unavailable
        }
    }

    // Same as the three-argument overload with no expected account.
    override suspend fun createChannel(name: String, requestId: String): CreateAnswer =
        createChannelCall(name, requestId, null)

    override suspend fun createChannel(
        name: String,
        requestId: String,
        expectedAccount: String?,
    ): CreateAnswer = createChannelCall(name, requestId, expectedAccount)

    // The credential is read once: blank means NeedNetwork with no request, and that same token is
    // used for the whole call even if the credential changes meanwhile.
    private suspend fun createChannelCall(
        name: String,
        requestId: String,
        expectedAccount: String?,
    ): CreateAnswer {
        val token = credential()
        if (token.isBlank()) return CreateAnswer.NeedNetwork
        // timeZone() passes through zoneOrNull; a zone it cannot resolve leaves timeZone out of
        // the body.
        val zone = zoneOrNull(timeZone())?.id
        val payload =
            buildJsonObject {
                put("name", name)
                put("requestId", requestId)
                if (expectedAccount != null) put("expectedAccount", expectedAccount)
                if (zone != null) put("timeZone", zone)
            }.toString()
        // Separate client bound to the token read above, with its own timeouts.
        val call =
            V2Http(json.root, { token }, 5_000, 30_000, 40_000L, lane = createCalls)
        // Runs on the two-thread create pool, not the shared chat lane.
        val answer = jsonCall { call.execute("POST", "/chat/channels", payload, MAX_GROUP_BYTES) }
        // -1 is checked first, so a failed transport reads as NeedNetwork. Each error status
        // counts only with its specific code; the same status with another code is Unavailable.
        return when {
            answer.status == -1 -> CreateAnswer.NeedNetwork
            answer.status == 200 ->
                runCatching {
                    CreateAnswer.Created(groupState(body(answer.body)))
                }.getOrElse { CreateAnswer.Unavailable }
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

    // The answer must echo the group with deleted true and list the remaining memberships.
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
                    // A mismatch on group or deleted makes the answer Unavailable(200).
                    require(root.string("group") == group && root.boolean("deleted")) { "group" }
                    DeleteAnswer.Deleted(
                        group = group,
                        selected = root.stringOrNull("selected"),
                        memberships =
                            root.array("memberships").map {
                                // A non-object entry fails the whole list, not just that entry.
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
        // The failure code is read only for non-200 answers; a 200 leaves it null.
        val failure = if (answer.status == 200) null else code(answer.body)
        return when {
            answer.status == -1 -> ArchiveAnswer.Offline
            answer.status == 200 ->
                runCatching {
                    val root = body(answer.body)
                    // The echo must match both the group and the requested archived state, or the
                    // answer is Failed(200, null).
                    require(
                        root.string("group") == group &&
                            root.boolean("archived") == archived,
                    ) { "group" }
                    // A negative archivedAt is dropped to null.
                    ArchiveAnswer.Done(
                        group = group,
                        archived = archived,
                        archivedAt = root.countOrNull("archivedAt")?.takeIf { it >= 0 },
                        memberships =
                            root.array("memberships").map {
                                membership(it as? JsonObject ?: throw IllegalArgumentException("membership"))
                            },
                    )
                }.getOrElse { ArchiveAnswer.Failed(200, null) }
            // channel_limit carries the limit from details, or 8 when it is missing or outside
            // 1..1000.
            answer.status == 409 && failure == "channel_limit" ->
                ArchiveAnswer.Limit(limitOf(answer.body))
            answer.status == 409 && failure == "recording_live" ->
                ArchiveAnswer.RecordingLive
            answer.status == 403 && failure == "not_owner" -> ArchiveAnswer.NotOwner
            answer.status == 403 && failure == "not_member" -> ArchiveAnswer.NotMember
            else -> ArchiveAnswer.Failed(answer.status, failure)
        }
    }

    override suspend fun hideChannel(
        group: String, hidden: Boolean,
    ): HideAnswer {
        val request = buildJsonObject {
            put("group", group)
            put("hidden", hidden)
        }.toString()
        // 131072 is the same 128 KiB cap as MAX_GROUP_BYTES.
        val result = jsonCall { json.execute("POST", "/chat/groups/hide", request, 131072) }
        val code = if (result.status == 200) null else code(result.body)
        return when {
            result.status == -1 -> HideAnswer.Offline
            result.status == 200 -> runCatching {
                val body = body(result.body)
                // The echo must match group and hidden state, or the answer is Failed(200, null).
                require(body.string("group") == group && body.boolean("hidden") == hidden) {
                    "group"
                }
                HideAnswer.Done(
                    group, hidden, body.stringOrNull("selected"),
                    body.array("memberships").map {
                        membership(it as? JsonObject ?: throw IllegalArgumentException("membership"))
                    },
                )
            }.getOrElse { HideAnswer.Failed(200, null) }
            // last_visible gets its own answer; other failures fall to Failed with status and
            // code.
            result.status == 409 && code == "last_visible" -> HideAnswer.LastVisible
            result.status == 403 && code == "not_member" -> HideAnswer.NotMember
            else -> HideAnswer.Failed(result.status, code)
        }
    }

    // Limit sent in the error details, accepted only within 1..1000; otherwise 8.
    private fun limitOf(bytes: ByteArray): Int = runCatching {
        (body(bytes)["details"] as? JsonObject)?.let { it.countOrNull("limit") }?.toInt()
            ?.takeIf { it in 1..1_000 }
    }.getOrNull() ?: 8

    override suspend fun visibility(group: String): VisibilityAnswer {
        val result = jsonCall {
            json.execute("GET", "/chat/groups/visibility?group=${group.query()}", null, MAX_SMALL_BODY_BYTES)
        }
        return visibilityAnswer(result.status, result.body, group)
    }

    // expectedRevision and, when given, expectedAccount go with the change; a visibility_conflict
    // answer returns the server's current state.
    override suspend fun setVisibility(
        group: String, visible: Boolean, expectedRevision: Long, expectedAccount: String?,
    ): VisibilityAnswer {
        val request = buildJsonObject {
            put("group", group)
            put("visibility", if (visible) "public" else "private")
            put("expectedRevision", expectedRevision)
            expectedAccount?.let { put("expectedAccount", it) }
        }.toString()
        val result = jsonCall { json.execute("POST", "/chat/groups/visibility", request, MAX_SMALL_BODY_BYTES) }
        return visibilityAnswer(result.status, result.body, group)
    }

    // Order matters: a 409 visibility_conflict is tried before the general 403/404/409 rule.
    // Example: 409 with another code → Refused; 409 visibility_conflict with unreadable details →
    // Unavailable, not Refused.
    private fun visibilityAnswer(status: Int, source: ByteArray, group: String): VisibilityAnswer =
        when {
            status == 200 -> runCatching { channelVisibility(body(source), group) }.getOrNull()
                ?.let(VisibilityAnswer::Value) ?: VisibilityAnswer.Unavailable
            status == 409 && code(source) == "visibility_conflict" -> runCatching {
                val details = body(source)["details"] as? JsonObject ?: throw IllegalArgumentException("details")
                // The requested group is added to details; Map plus replaces any group already
                // there, so the echo check in channelVisibility passes.
                channelVisibility(JsonObject(details + ("group" to JsonPrimitive(group))), group)
            }.getOrNull()?.let(VisibilityAnswer::Conflict) ?: VisibilityAnswer.Unavailable
            status == -1 -> VisibilityAnswer.NeedNetwork
            status in setOf(403, 404, 409) -> VisibilityAnswer.Refused
            else -> VisibilityAnswer.Unavailable
        }

    // revision must be an unquoted digit string no larger than 2^53 - 1.
    private fun channelVisibility(source: JsonObject, group: String): ChannelVisibility {
        require(source.string("group") == group) { "group" }
        val visible = when (source.string("visibility")) {
            "public" -> true
            "private" -> false
            else -> throw IllegalArgumentException("visibility")
        }
        return ChannelVisibility(group, visible, source.revision("revision"))
    }

    override suspend fun publicChannels(
        query: String?,
        after: String?,
    ): PublicChannelsAnswer {
        // An empty query and a null cursor are both left out. Example: query a b with no cursor →
        // /chat/groups/public?q=a%20b.
        val params = listOfNotNull(
            query?.takeIf { it.isNotEmpty() }?.let { "q=${it.query()}" },
            after?.let { "after=${it.query()}" },
        )
        val path = "/chat/groups/public" +
            if (params.isEmpty()) "" else params.joinToString("&", "?")
        val answer = jsonCall { json.execute("GET", path, null, successLimit = 128 * 1024) }

        return when (answer.status) {
            -1 -> PublicChannelsAnswer.NeedNetwork
            200 -> runCatching {
                val body = body(answer.body)
                PublicChannelsAnswer.Page(
                    channels = body.array("channels").map { element ->
                        val channel = element as? JsonObject ?: throw IllegalArgumentException("channel")
                        // A member count outside 0..10000, or any malformed channel, makes the
                        // whole page Unavailable.
                        PublicChannel(
                            group = channel.string("group"),
                            name = channel.stringOrNull("name"),
                            ownerLabel = channel.stringOrNull("ownerLabel"),
                            members = channel.count("members").also { require(it in 0L..10_000L) { "members" } }
                                .toInt(),
                            full = channel.boolean("full"),
                        )
                    },
                    next = body.stringOrNull("next"),
                )
            }.getOrDefault(PublicChannelsAnswer.Unavailable)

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
                successLimit = MAX_GROUP_BYTES,
            )
        }
        return when (answer.status) {
            // this.body calls the member parser; the local body string declared above would
            // otherwise shadow it.
            200 -> runCatching { groupState(this.body(answer.body)) }.fold(
                onSuccess = {
                    if (it.group != group) {
                        ChatJoinAnswer.ChannelMismatch(expected = group, joined = it.group)
                    } else ChatJoinAnswer.Joined(it)
                },
                onFailure = { ChatJoinAnswer.Unavailable },
            )
            403 -> ChatJoinAnswer.Refused
            // Here 404 always means Gone, unlike join(), where 404 depends on the input kind.
            404 -> ChatJoinAnswer.Gone
            409 -> limit(answer.body, ChatJoinAnswer.Gone)
            429 -> ChatJoinAnswer.RateLimited
            else -> ChatJoinAnswer.Unavailable
        }
    }

    override suspend fun signalTyping(group: String): Boolean {
        val body = buildJsonObject { put("group", group); put("typing", true) }.toString()
        val answer = jsonCall {
            json.execute("POST", "/chat/signal", body, successLimit = MAX_SMALL_BODY_BYTES)
        }
        // Any status 200..204 counts as sent, unlike the 200-only checks elsewhere.
        return answer.status in 200..204
    }

    override suspend fun postRead(group: String, through: Long): Boolean {
        val body = buildJsonObject { put("group", group); put("through", through) }.toString()
        val answer = jsonCall {
            json.execute("POST", "/chat/read", body, successLimit = MAX_SMALL_BODY_BYTES)
        }
        return answer.status == 200
    }

    override suspend fun reads(group: String): ChatAnswer<List<ChatReadEntry>> {
        // Each read row needs a device and a non-negative delivered count; through may be absent.
        val r = jsonCall { json.execute("GET", "/chat/reads?group=" + group.query(), null, MAX_SMALL_BODY_BYTES) }
        return when (r.status) {
            200 -> parse {
                val e = body(r.body)
                // The body must name the requested group.
                if (e.string("group") != group) throw IllegalArgumentException("another group")
                e.array("reads").map { slot ->
                    val obj = slot as? JsonObject
                        ?: throw IllegalArgumentException("read")
                    ChatReadEntry(
                        obj.string("device"),
                        obj.count("delivered"),
                        obj.countOrNull("through"),
                    )
                }
            }
            403, 404 -> ChatAnswer.GroupChanged()
            else -> ChatAnswer.Unavailable
        }
    }

    override suspend fun shareRead(): ChatAnswer<Boolean> {
        val r = jsonCall { json.execute("GET", "/chat/settings", null, MAX_SMALL_BODY_BYTES) }
        // Returns the server's value, which may differ from what was asked.
        return if (r.status == 200) parse { body(r.body).boolean("shareRead") }
            else ChatAnswer.Unavailable
    }

    override suspend fun setShareRead(on: Boolean): ChatAnswer<Boolean> {
        val payload = buildJsonObject { put("shareRead", on) }.toString()
        val r = jsonCall { json.execute("POST", "/chat/settings", payload, MAX_SMALL_BODY_BYTES) }
        return if (r.status == 200) parse { body(r.body).boolean("shareRead") }
            else ChatAnswer.Unavailable
    }

    override suspend fun feed(after: Long, waitMs: Long): ChatAnswer<ChatFeedPage> {
        // The long-poll wait is clamped to 0..25 s.
        val wait = waitMs.coerceIn(0L, MAX_WAIT_MS)
        // limit=200 rows; after is sent as given, without clamping.
        val path = "/chat/feed?after=$after&wait=$wait&limit=200"
        val r = jsonCall {
            // successLimit 320 KiB equals MAX_FEED_BYTES; feedRxHeaders adds the PTT and video
            // threads headers.
            feedJson.execute("GET", path, null, 320 * 1024, headers = feedRxHeaders())
        }
        return when (r.status) {
            // originalFeedPage re-checks the size on the UTF-8 bytes jsonCall produced, then scans
            // and parses; any throw gives Unavailable.
            200 -> parse { originalFeedPage(r.body) }
            403, 404 -> ChatAnswer.GroupChanged()
            else -> {
                // Only a 401 signed_out triggers the hook, and a throwing hook is swallowed.
                if (signedOut(r.status, r.body)) runCatching { onSignedOut.invoke() }
                ChatAnswer.Unavailable
            }
        }
    }

    override suspend fun accountFeed(
        scope: AccountChannelScope,
        after: Long,
        waitMs: Long,
        through: Long?,
    ): ChatAnswer<ChatFeedPage> {
        // The credential is read once; a blank one gives Unavailable without a request, and the
        // client below is bound to this token for the whole long poll.
        val token = credential()
        if (token.isBlank()) return ChatAnswer.Unavailable
        // Account, group, generation, cursor and clamped wait all go in the query; through is
        // added only when given.
        val path = "/chat/feed?account=${scope.accountId.query()}&group=${scope.groupId.query()}" +
            "&generation=${scope.generation}&after=$after&wait=${waitMs.coerceIn(0, MAX_WAIT_MS)}&limit=200" +
            (through?.let { "&through=$it" }.orEmpty())
        // This client uses the companion calls pool, not the constructor's lane.
        val http = V2Http(
            json.root, { token }, 5_000, 40_000, 45_000L,
            lane = calls, longPoll = true,
        )
        // successLimit is 2 MiB, but originalFeedPage still rejects bodies over MAX_FEED_BYTES, so
        // a larger body reads as Unavailable.
        val answer = jsonCall { http.execute("GET", path, null, 2_097_152) }
        return when (answer.status) {
            200 -> parse { originalFeedPage(answer.body) }
            403, 404 -> ChatAnswer.GroupChanged()
            // A 409 passes on the server's code, possibly null.
            409 -> ChatAnswer.GroupChanged(code = code(answer.body))
            else -> {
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
        // before is clamped to at least 0 and limit to 1..100. Example: limit 500 → 100, limit 0 →
        // 1.
        val path = "/chat/feed?account=${scope.accountId.query()}&group=${scope.groupId.query()}" +
            "&generation=${scope.generation}&before=${before.coerceAtLeast(0)}&limit=${limit.coerceIn(1, MAX_HISTORY_PAGE)}"
        val http = V2Http(
            json.root, { token }, 5_000, 20_000, 30_000L,
            lane = boundLane,
        )
        val answer = jsonCall { http.execute("GET", path, null, MAX_HISTORY_BYTES) }
        return when (answer.status) {
            // originalHistoryPage rejects roster and entries events and inconsistent older and
            // head counts.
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
        // Without all, refs must be non-empty with at most MAX_BATCH distinct entries; with all,
        // refs are not checked here.
        if (!all && (refs.isEmpty() || refs.distinct().size > ChatEntriesWire.MAX_BATCH))
            return EntriesAnswer.Refused("invalid_request")
        // Built once; each round resends the same body.
        val payload = ChatEntriesWire.batchBody(group, refs, all)
        val done = ArrayList<EntryRef>()
        var round = 0
        while (round < MAX_ALL_ROUNDS) {
            val answer = jsonCall { json.execute("POST", "/chat/entries/${op.path}", payload, 131_072) }
            val text = String(answer.body, Charsets.UTF_8)
            val reply = entriesReply(answer.status, answer.body) { ChatEntriesWire.batchAnswer(text) }
            // Any non-Ok answer ends the loop and is returned as is; refs gathered in earlier
            // rounds are dropped.
            if (reply !is EntriesAnswer.Ok) return reply
            done += reply.value
            // Without all, one round is the whole answer; with all, the loop stops once batchMore
            // reports nothing left.
            if (!all || !ChatEntriesWire.batchMore(text)) return EntriesAnswer.Ok(done)
            round++
        }
        // After 50 rounds the gathered refs are returned as Ok even if the server still reports
        // more.
        return EntriesAnswer.Ok(done)
    }

    override suspend fun bin(group: String, after: String?): EntriesAnswer<BinPage> {
        // after is appended only when present, percent-encoded like the group.
        val path = "/chat/bin?group=${group.query()}" + (after?.let { "&after=${it.query()}" }.orEmpty())
        val answer = jsonCall { json.execute("GET", path, null, 2_097_152) }
        return entriesReply(answer.status, answer.body) {
            ChatEntriesWire.binPage(String(answer.body, Charsets.UTF_8))
        }
    }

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
        // An empty id list answers locally with an empty page and makes no request.
        if (ids.isEmpty()) return EntriesAnswer.Ok(EntryEventsPage(ChatHistoryPage(group, emptyList(), 0L, 0L, false), emptyList()))
        // At most MAX_RESTORE_READ ids are sent; the joined list is encoded as one value, so the
        // commas travel as %2C.
        val path = "/chat/entries?group=" + group.query() + "&ids=" + ids.take(ChatEntriesWire.MAX_RESTORE_READ).joinToString(",").query()
        val answer = jsonCall { json.execute("GET", path, null, 2097152) }
        return entriesReply(answer.status, answer.body) { restoredEvents(answer.body) }
    }

    // A 200 whose body cannot be read counts as Offline, like a transport failure; -1 and 5xx are
    // Offline, every other status Refused with its code.
    private fun <T> entriesReply(status: Int, bytes: ByteArray, read: () -> T?): EntriesAnswer<T> = when (status) {
        200 -> read()?.let { EntriesAnswer.Ok(it) } ?: EntriesAnswer.Offline
        -1, in 500..599 -> EntriesAnswer.Offline
        else -> EntriesAnswer.Refused(code(bytes))
    }

    // Any malformed event or oversized body makes the whole page unreadable (null).
    private fun restoredEvents(body: ByteArray): EntryEventsPage? = runCatching {
        // Caps at 2 MiB, the same value as the successLimit in entryEvents.
        require(body.size <= 2097152)
        val (root, originals) = originalRoot(body)
        // Events of unknown kinds are dropped; originals are looked up by each event's position in
        // the events array.
        val events = root.array("events").mapIndexedNotNull { index, element ->
            event(element as? JsonObject ?: throw IllegalArgumentException("event"), originals[index])
        }
        // Only string entries of more are kept; a missing or non-array more gives an empty list.
        EntryEventsPage(ChatHistoryPage(root.stringOrNull("group"), events, 0L, 0L, false), (root["more"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content } ?: emptyList())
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
        // An empty list answers locally without a request.
        if (messages.isEmpty()) return ChatAnswer.Value(emptyList())
        // pushBody adds no scope and runs no checks on the messages.
        val payload = pushBody(liveMs, messages)
        val answer = jsonCall { json.execute("POST", "/chat/messages", payload, MAX_PUSH_ANSWER_BYTES) }
        return when (answer.status) {
            200 -> parse { pushResults(body(answer.body), messages) }
            403, 404 -> ChatAnswer.GroupChanged()
            409 -> archivedResults(answer.body, messages)
            else -> ChatAnswer.Unavailable
        }
    }

    override suspend fun pushMessagesBound(
        context: ChatDispatchContext,
        liveMs: Long,
        messages: List<ChatPushMessage>,
    ): ChatAnswer<List<ChatPushResult>> {
        // Unlike pushMessages, an empty list, or a context that is not admitted, gives
        // Unavailable.
        if (messages.isEmpty() || !context.admitted()) return ChatAnswer.Unavailable
        // The credential is read once; cancellation still propagates, while any other error or a
        // blank token gives Unavailable.
        val token = try {
            credential().takeIf { !it.isBlank() } ?: return ChatAnswer.Unavailable
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ChatAnswer.Unavailable
        }

        // The push still counts only while the context is admitted and the credential is unchanged.
        fun current(): Boolean =
            context.admitted() && runCatching { credential() == token }.getOrDefault(false)

        // The principal needs a device and an account before anything is sent.
        val principal = context.principal
        if (principal.deviceId.isBlank() || principal.accountId.isBlank()) return ChatAnswer.Unavailable
        // Versions must be positive and below 2^53, the JSON safe-integer range.
        if (principal.bindingVersion !in 1L until 9007199254740992L) return ChatAnswer.Unavailable
        if (context.generation !in 1L until 9007199254740992L) return ChatAnswer.Unavailable

        // The principal travels in a header as canonical JSON of accountId, bindingVersion and
        // deviceId, base64url-encoded without padding.
        val header = Base64.getUrlEncoder().withoutPadding().encodeToString(
            CanonicalJson.encodeBytes(
                buildJsonObject {
                    put("accountId", principal.accountId)
                    put("bindingVersion", principal.bindingVersion)
                    put("deviceId", principal.deviceId)
                },
            ),
        )
        // A header longer than 4096 characters is not sent.
        if (header.length > 4096) return ChatAnswer.Unavailable

        // Any validation failure, or a body over 240 KiB, gives Unavailable before a request is
        // made.
        val payload = try {
            boundPushBody(context, liveMs, messages).also { require(it.toByteArray(Charsets.UTF_8).size <= MAX_PUSH_BODY_BYTES) }
        } catch (e: Exception) {
            return ChatAnswer.Unavailable
        }

        // Per-call client: each time it asks for the credential, check(current()) throws
        // IllegalStateException once the context lost admission or the credential changed, so the
        // saved token is no longer handed out.
        val transport = V2Http(
            boundRoot,
            {
                check(current())
                token
            },
            5000,
            30000,
            40000L,
            lane = boundLane,
            extraHeaders = mapOf("X-Pose-Chat-Principal" to header),
        )
        // Same path and cap as pushMessages, but with the principal header and the guarded token.
        val answer = jsonCall { transport.execute("POST", "/chat/messages", payload, MAX_PUSH_ANSWER_BYTES) }
        // Answers count only while the context is still current; a stale 409 or 200 falls through
        // to Unavailable.
        if (current() && answer.status == 409) return archivedResults(answer.body, messages)
        if (current() && answer.status == 200) {
            return parse {
                // The return value is unused; only a throw from it matters, and inside parse that
                // becomes Unavailable.
                HttpReplayManifest.uniqueKeys(String(answer.body, Charsets.UTF_8))
                val root = body(answer.body)
                // The root must have exactly the keys group and results, with group equal to the
                // context's group.
                require(setOf("group", "results") == root.keys && root.string("group") == context.group)
                val rows = root.array("results")
                rows.forEach { row ->
                    val value = (row as? JsonObject) ?: error("result")
                    // Each row's key set must match its shape exactly; an extra or missing key
                    // fails the whole answer.
                    val keys = when {
                        value.containsKey("error") -> setOf("id", "error")
                        value.containsKey("purged") -> setOf("id", "purged")
                        value.containsKey("duplicate") -> setOf("id", "seq", "duplicate")
                        else -> setOf("id", "seq")
                    }
                    require(value.keys == keys)
                    // purged and duplicate must be unquoted true; false or a quoted value fails.
                    if (value.containsKey("purged")) require((value["purged"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true)
                    if (value.containsKey("duplicate")) require((value["duplicate"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true)
                }
                val results = pushResults(root, messages)
                // validBoundResults then checks order, ids and the seq range row by row.
                require(validBoundResults(messages, results))
                // Checked once more after parsing, so an answer parsed after a credential change
                // is discarded.
                require(current())
                results
            }
        }
        // Every other status, and any answer after the context stopped being current, ends here.
        return ChatAnswer.Unavailable
    }

    override suspend fun pushWithdraws(messages: List<ChatPushMessage>): ChatAnswer<List<ChatPushResult>> {
        if (messages.isEmpty()) return ChatAnswer.Value(emptyList())
        // Withdraws are sent with live 0 on the withdraw client; status handling matches
        // pushMessages.
        val payload = pushBody(0L, messages)
        val answer = jsonCall { withdrawJson.execute("POST", "/chat/messages", payload, MAX_PUSH_ANSWER_BYTES) }
        return when (answer.status) {
            200 -> parse { pushResults(body(answer.body), messages) }
            in setOf(403, 404) -> ChatAnswer.GroupChanged()
            409 -> archivedResults(answer.body, messages)
            else -> ChatAnswer.Unavailable
        }
    }

    // The PTT receive header is added only when the hub returns a value; the video threads header
    // is always present.
    internal fun feedRxHeaders(): Map<String, String> =
        (PttMetricsHub.shared.takeRxHeader()?.let { mapOf("X-Pose-Ptt-Rx" to it) } ?: emptyMap()) + VIDEO_THREADS_FEED_HEADER

    override suspend fun putChunk(id: String, idx: Int, bytes: ByteArray, auCount: Int, sig: String, liveMs: Long): ChatPut =
        putChunkVia(binary, id, idx, bytes, auCount, sig, liveMs)

    // Same as putChunk, over the live binary lane.
    override suspend fun putChunkLive(id: String, idx: Int, bytes: ByteArray, auCount: Int, sig: String, liveMs: Long): ChatPut =
        putChunkVia(liveBinary, id, idx, bytes, auCount, sig, liveMs)

    // Shared by putChunk and putChunkLive; only the client differs. The last value is sent
    // unchanged as x-pose-live-ms.
    private suspend fun putChunkVia(
        http: ChatBinaryHttp,
        messageId: String,
        idx: Int,
        frames: ByteArray,
        auCount: Int,
        signature: String,
        ptsEpochMs: Long
    ): ChatPut {
        val answer = binaryCall {
            http.execute(
                method = "PUT",
                path = "/chat/voice/${messageId.query()}/$idx",
                body = frames,
                headers = mapOf(
                    "x-pose-au-count" to auCount.toString(),
                    "x-pose-chunk-signature" to signature,
                    "x-pose-live-ms" to ptsEpochMs.toString()
                ),
                successLimit = MAX_SMALL_BODY_BYTES,
            )
        }
        return when {
            // 201 means the chunk was stored now, 200 that it was already there.
            answer.status == 201 -> ChatPut.Accepted
            answer.status == 200 -> ChatPut.Duplicate
            // A 413 is retryable only with chat_quota; other 413 codes are final refusals.
            answer.status == 413 -> if (code(answer.body) == "chat_quota") ChatPut.Retry(status = 413, code = "chat_quota") else ChatPut.Refused(413, code(answer.body))
            answer.status in setOf(400, 409) -> ChatPut.Refused(answer.status, code(answer.body))
            // A 404 is final only for unknown_message; other 404s are retried with their code.
            answer.status == 404 -> if (code(answer.body) == "unknown_message") ChatPut.Refused(404, "unknown_message") else ChatPut.Retry(status = 404, code = code(answer.body))
            // 403 is retried and flagged as a group change.
            answer.status == 403 -> ChatPut.Retry(groupChanged = true, status = 403, code = code(answer.body))
            else -> ChatPut.Retry(status = answer.status, code = code(answer.body))
        }
    }

    // Accepted AU counts on download are 1..50; anything else is retried.
    override suspend fun getChunk(id: String, idx: Int): ChatPayload {
        // successLimit 4096 caps the chunk body.
        val answer = binaryCall {
            binary.execute(
                method = "GET",
                path = "/chat/voice/${id.query()}/$idx",
                body = null,
                successLimit = 4096
            )
        }
        return when (answer.status) {
            200 -> {
                // The AU count header must parse as an int in 1..50; a missing or out-of-range
                // value, or a blank signature, makes the answer Retry.
                val auCount = answer.headers["x-pose-au-count"]?.toIntOrNull()?.takeIf { it in 1..CHUNK_AUDIO_UNITS_MAX }
                val signature = answer.headers["x-pose-chunk-signature"]
                if (auCount == null || signature.isNullOrBlank()) ChatPayload.Retry() else ChatPayload.Bytes(answer.body, auCount, signature)
            }
            404 -> ChatPayload.Absent
            403 -> ChatPayload.Retry(groupChanged = true)
            else -> ChatPayload.Retry()
        }
    }

    override suspend fun voiceState(id: String, from: Int): ChatAnswer<ChatVoiceInventory> {
        // from is clamped to at least 0 before it goes into the query.
        val answer = jsonCall {
            json.execute(
                method = "GET",
                path = "/chat/voice/${id.query()}?from=${from.coerceAtLeast(0)}",
                body = null,
                successLimit = MAX_VOICE_STATE_BYTES
            )
        }
        return when (answer.status) {
            200 -> parse { voiceInventory(body(answer.body)) }
            // 404 is a normal answer: the inventory is ABSENT, not an error.
            404 -> ChatAnswer.Value(ChatVoiceInventory.ABSENT)
            403 -> ChatAnswer.GroupChanged()
            else -> ChatAnswer.Unavailable
        }
    }

    override suspend fun putEnd(id: String, endJson: String, endSig: String): ChatPut {
        val payload = buildJsonObject {
            // endJson is parsed before the request and outside jsonCall, so malformed text throws
            // to the caller.
            put("end", Json.parseToJsonElement(endJson))
            put("sig", endSig)
            // Sender metrics ride with the end; omitted when the sender recorded none.
            PttMetricsHub.shared.senderSummary(id)?.let { put("metrics", it) }
        }.toString()
        val answer = jsonCall {
            json.execute(
                method = "POST",
                path = "/chat/voice/${id.query()}/end",
                body = payload,
                successLimit = MAX_SMALL_BODY_BYTES
            )
        }
        return when (answer.status) {
            201 -> ChatPut.Accepted
            200 -> ChatPut.Duplicate
            // end_incomplete is retryable; other 409 codes are final.
            409 -> if (code(answer.body) == "end_incomplete") ChatPut.Retry(status = 409, code = "end_incomplete") else ChatPut.Refused(409, code(answer.body))
            // 404 is final only for unknown_message; other 404s retry.
            404 -> if (code(answer.body) == "unknown_message") ChatPut.Refused(404, "unknown_message") else ChatPut.Retry()
            400 -> ChatPut.Refused(400, code(answer.body))
            403 -> ChatPut.Retry(groupChanged = true)
            else -> ChatPut.Retry()
        }
    }

    // A credential supplier that throws counts as having no credential.
    override fun hasCredential(): Boolean = runCatching { credential().isNotBlank() }.getOrDefault(false)

    // --- blobs ------------------------------------------------------------

    override suspend fun putBlob(blobId: String, mime: String, sha256: String?, bytes: ByteArray): ChatPut {
        // Positional arguments: method, path, body, content type, headers, successLimit. X-Sha256
        // is sent only when a hash is given.
        val answer = binaryCall {
            binary.execute(
                "PUT", "/chat/blobs/" + blobId.query(), bytes, mime,
                sha256?.let { mapOf("X-Sha256" to it) }.orEmpty(), MAX_SMALL_BODY_BYTES,
            )
        }
        return when (answer.status) {
            201 -> ChatPut.Accepted
            200 -> ChatPut.Duplicate
            // 400, 409 and 413 are final with the server's code; 404 and unlisted statuses retry.
            400, 409, 413 -> ChatPut.Refused(answer.status, code(answer.body))
            404 -> ChatPut.Retry()
            403 -> ChatPut.Retry(true)
            else -> ChatPut.Retry()
        }
    }

    override suspend fun getBlob(blobId: String): ChatBlobPayload {
        // Blobs up to 1 MiB.
        val answer = binaryCall {
            binary.execute(
                "GET", "/chat/blobs/" + blobId.query(), null,
                successLimit = 1024 * 1024,
            )
        }
        return when (answer.status) {
            200 -> {
                // A blob without a usable content type cannot be delivered; treat it as retryable.
                val mime = answer.headers["content-type"]?.substringBefore(';')?.trim()
                // Content type parameters were cut above, so audio/ogg; codecs=opus is delivered
                // as audio/ogg.
                if (mime.isNullOrBlank()) ChatBlobPayload.Retry() else ChatBlobPayload.Bytes(answer.body, mime)
            }
            403 -> ChatBlobPayload.Retry(true)
            404 -> ChatBlobPayload.Absent
            else -> ChatBlobPayload.Retry()
        }
    }

    // --- TTS --------------------------------------------------------------

    override suspend fun tts(text: String): ChatAnswer<TtsClip> {
        // The reply is a JSON clip checked by ttsClip; 403 and 404 are treated as a group change.
        val payload = buildJsonObject { put("text", text) }.toString()
        val answer = jsonCall {
            ttsJson.execute(
                method = "POST", path = "/chat/tts",
                body = payload,
                successLimit = MAX_TTS_BYTES,
            )
        }
        return when (answer.status) {
            200 -> parse { ttsClip(body(answer.body)) }
            403, 404 -> ChatAnswer.GroupChanged()
            else -> ChatAnswer.Unavailable
        }
    }

    // --- one seam for both media endpoints -------------------------------

    /** Adapts the JSON seam's response to the local [Answer] type, encoding the body as UTF-8 bytes. */
    private suspend fun jsonCall(
        block: suspend () -> V2Http.Response,
    ): Answer = try {
        // The JSON client returns the body as a string; it is re-encoded to UTF-8 bytes so every
        // helper reads bytes.
        val r = block()
        Answer(r.status, r.body.toByteArray(Charsets.UTF_8))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any transport failure is "no response"; cancellation is rethrown above.
        Answer(-1, ByteArray(0))
    }

    /** Adapts the binary seam's response to the local [Answer] type, keeping body and headers. */
    private suspend fun binaryCall(
        block: suspend () -> video.pose.app.chat.ChatBinaryHttp.BinaryResponse,
    ): Answer = try {
        // Keeps the headers, which getChunk and getBlob read.
        val r = block()
        Answer(r.status, r.body, r.headers)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any transport failure is "no response"; cancellation is rethrown above.
        Answer(-1, ByteArray(0))
    }

    // The latest caps set seen in a group body.
    override val caps: Set<String>
        get() = serverCaps

    /** 执行 [block]；任何异常都折成 [ChatAnswer.Unavailable]。 */
    private fun <T> parse(block: () -> T): ChatAnswer<T> = runCatching(block).fold(
        onSuccess = { ChatAnswer.Value(it) },
        onFailure = { ChatAnswer.Unavailable },
    )

    // Decoding with String replaces malformed UTF-8 with U+FFFD, so the check rejects such bodies,
    // and also a body that contains U+FFFD itself. The top level must be an object.
    private fun body(bytes: ByteArray): JsonObject {
        val s = String(bytes, Charsets.UTF_8)
        require('\uFFFD' !in s) { "replacement character" }
        return Json.parseToJsonElement(s) as? JsonObject ?: throw IllegalArgumentException("not an object")
    }

    /** 响应体里的 `code`。非 JSON / 无该字段 → null。 */
    private fun code(body: ByteArray): String? = try {
        ((Json.parseToJsonElement(String(body, Charsets.UTF_8)) as? JsonObject)
            ?.get("code") as? JsonPrimitive)?.takeIf { it.isString }?.content
    } catch (e: Throwable) {
        null
    }

    // URLEncoder form-encodes with + for spaces and %2B for literal pluses, so replacing + only
    // touches spaces. Example: a b+c → a+b%2Bc → a%20b%2Bc.
    private fun String.query(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

    // The same encoding, reachable from PutChunkViaAnswer.
    internal fun query(value: String): String = value.query()

    // caps is replaced only when present as an array, keeping string entries only; it is updated
    // before the rest is parsed, so a body that then fails still updates it.
    private fun groupState(root: JsonObject): ChatGroupState {
        // 响应里带 `caps` 数组时更新能力集。
        (root["caps"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            ?.let { serverCaps = it.toSet() }
        return groupStateOf(root)
    }

    /** 解析群状态体（不处理 `caps`）。 */
    private fun groupStateOf(root: JsonObject): ChatGroupState {
        // When invite is present its code is required; expiry and token are optional.
        val invite = root["invite"] as? JsonObject
        return ChatGroupState(
            group = root.string("group"),
            generation = root.count("generation"),
            me = member(root.obj("me")),
            members = root.array("members").map { (it as? JsonObject ?: throw IllegalArgumentException("member")).let(::member) },
            memberships = root.array("memberships").map { (it as? JsonObject ?: throw IllegalArgumentException("membership")).let(::membership) },
            inviteCode = invite?.string("code"),
            inviteExpiresAt = invite?.countOrNull("expiresAt"),
            inviteToken = invite?.stringOrNull("token"),
            rosterAt = root.count("rosterAt"),
            name = root.stringOrNull("name"),
            ownerLabel = root.stringOrNull("ownerLabel"),
            former = ((root["former"] as? JsonArray) ?: JsonArray(emptyList())).mapNotNull { e ->
                val o = e as? JsonObject ?: return@mapNotNull null
                // former rows that are not objects or lack device or publicSpki are skipped rather
                // than failing the group.
                ChatFormer(
                    o.stringOrNull("device") ?: return@mapNotNull null,
                    o.stringOrNull("publicSpki") ?: return@mapNotNull null,
                    ChatAccounts.parse(o.stringOrNull("account")),
                )
            },
            archived = root.flag("archived"),
            archivedAt = root.countOrNull("archivedAt")?.takeIf { it >= 0 },
            hidden = root.flag("hidden"),
        )
    }

    /** 布尔：**显式 JSON 布尔为权威**；缺失/畸形退 false。 */
    private fun JsonObject.flag(name: String): Boolean =
        (this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: false

    // device and role are required. cameraOk and cameraRevision, when present, must be valid or
    // the member, and so the whole group, fails; person is trimmed and cut to 80 characters.
    private fun member(o: JsonObject): ChatMember = ChatMember(
        o.string("device"), o.string("role"), o.stringOrNull("personName"), o.stringOrNull("publicSpki"),
        phoneName = o.stringOrNull("phoneName"),
        model = o.stringOrNull("model"),
        person = o.stringOrNull("person")?.trim()?.take(80)?.takeIf { it.isNotEmpty() },
        // 负值丢弃。
        seenAgoMs = o.countOrNull("seenAgoMs")?.takeIf { it >= 0 },
        cameraOk = if (o.containsKey("cameraOk")) o.boolean("cameraOk") else null,
        cameraRevision = if (o.containsKey("cameraRevision")) o.revision("cameraRevision") else null,
        // 缺字段 → null。
        keyState = if (o.containsKey("keyState")) o.string("keyState") else null,
        // 坏值降级为 null，不影响成员解析。
        cameraAccess = (o["cameraAccess"] as? JsonObject)?.let { runCatching { cameraAccessWire(it) }.getOrNull() },
        // 坏值整体丢，不影响成员解析。
        local = memberLocal(o["local"]),
        account = ChatAccounts.parse(o.stringOrNull("account")),
    )

    /**
     * 成员自述所在地。形状不对的段整段丢，不抛——它是装饰，坏值丢是降级不是故障。
     */
    private fun memberLocal(e: JsonElement?): MemberLocal? {
        // Anything but an object means no local info.
        val o = e as? JsonObject ?: return null
        // tz must be a non-blank string of at most 64 characters.
        val tz = (o["tz"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf { it.isNotBlank() && it.length <= 64 }
        // 字符串截取为展示名（≤80），空串/非字符串的段整个丢弃。
        val place = (o["place"] as? JsonObject)?.entries?.mapNotNull { (k, v) ->
            val p = (v as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return@mapNotNull null
            val label = p.trim().take(80)
            label.takeIf { it.isNotEmpty() }?.let { k to it }
        }?.toMap()?.takeIf { it.isNotEmpty() }
        // Null when neither part survives.
        return if (tz == null && place == null) null else MemberLocal(tz = tz, place = place)
    }

    // mode must be ALL or SELECTED; allowed must hold distinct strings and be empty under ALL.
    // Example: ALL with [a] throws; SELECTED with [b, a] is returned as [a, b].
    private fun cameraAccessWire(o: JsonObject): CameraAccessWire {
        val mode = o.string("mode")
        require(mode == "ALL" || mode == "SELECTED") { "mode" }
        val entries = o.array("allowed").map {
            (it as? JsonPrimitive)?.takeIf { primitive -> primitive.isString }?.content ?: throw IllegalArgumentException("allowed")
        }
        require(entries.toSet().size == entries.size && (mode == "SELECTED" || entries.isEmpty())) { "allowed" }
        return CameraAccessWire(
            mode = mode,
            allowed = entries.sorted(),
            revision = o.revision("revision"),
        )
    }

    // Returns camera and cameraRevision as a pair; both are required.
    private fun cameraPreference(o: JsonObject) = o.boolean("camera") to o.revision("cameraRevision")

    /** `0..2^53-1` digit string. Missing/malformed/oversized is unusable and never truncates. */
    private fun JsonObject.revision(name: String): Long {
        // Must be an unquoted number. Only digits pass, so -1, 1.0 and 1e3 fail; 9007199254740992
        // fails the max check, and an overlong digit run fails in toLong with
        // NumberFormatException.
        val primitive = (this[name] as? JsonPrimitive)?.takeIf { !it.isString } ?: throw IllegalArgumentException(name)
        val raw = primitive.content
        if (!raw.all(Char::isDigit)) throw IllegalArgumentException(name)
        val value = raw.toLong()
        if (value > MAX_SAFE_INTEGER) throw IllegalArgumentException(name)
        return value
    }

    // group and role are required; a missing latestSeq becomes 0 and both flags default to false.
    private fun membership(o: JsonObject) = ChatMembership(
        o.string("group"), o.string("role"), o.stringOrNull("personName"),
        o.stringOrNull("groupName"), o.countOrNull("latestSeq") ?: 0L, o.stringOrNull("ownerLabel"),
        o.flag("archived"), o.flag("hidden"),
    )

    /**
     * `channel_archived` → 每条都标 `channel_archived`；`pin_limit` → pin 消息标 `pin_limit`，
     * 其余标 `rate_limited`；其他码 → [ChatAnswer.Unavailable]。
     */
    private fun archivedResults(bytes: ByteArray, messages: List<ChatPushMessage>): ChatAnswer<List<ChatPushResult>> =
        when (code(bytes)) {
            "channel_archived" -> ChatAnswer.Value(messages.map {
                // channel_archived marks every message with that error and no seq.
                ChatPushResult(it.id, null, error = "channel_archived")
            })
            "pin_limit" -> ChatAnswer.Value(messages.map {
                // An envelope that fails to decode is treated as not a pin.
                val isPin = runCatching { ChatEnvelope.decodeEnvelope(it.envelope).kind == "pin" }.getOrDefault(false)
                ChatPushResult(it.id, null, error = if (isPin) "pin_limit" else "rate_limited")
            })
            else -> ChatAnswer.Unavailable
        }

    /** Reads the memberships listed in a refusal body; null when they are missing or unreadable. */
    private fun refusalMemberships(bytes: ByteArray): List<ChatMembership>? =
        try {
            // No details, or details without a memberships array, gives null; one bad entry makes
            // the whole list null.
            val details = body(bytes)["details"] as? JsonObject ?: return null
            (details["memberships"] as? JsonArray)?.map { entry ->
                val object_ = entry as? JsonObject
                    ?: throw IllegalArgumentException("membership")
                membership(object_)
            }
        } catch (_: Throwable) {
            null
        }

    /**
     * Decodes push results in request order, checking each result id against its message.
     */
    private fun pushResults(root: JsonObject, messages: List<ChatPushMessage>): List<ChatPushResult> {
        // Results must match the request in count and order: result i carries message i's id.
        val results = root.array("results")
        require(results.size == messages.size) { "results" }
        // Precedence per row: error, then purged true, then duplicate true with its seq, else a
        // plain seq.
        return results.mapIndexed { index, element ->
            val object_ = element as? JsonObject ?: throw IllegalArgumentException("result")
            val id = object_.string("id")
            require(id == messages[index].id) { "order" }
            when {
                "error" in object_.keys -> ChatPushResult(id, null, error = object_.string("error"))
                (object_["purged"] as? JsonPrimitive)?.booleanOrNull == true ->
                    ChatPushResult(id, null, purged = true)
                (object_["duplicate"] as? JsonPrimitive)?.booleanOrNull == true ->
                    ChatPushResult(id, object_.count("seq"), true)
                else -> ChatPushResult(id, object_.count("seq"))
            }
        }
    }

    private fun originalFeedPage(bytes: ByteArray): ChatFeedPage {
        // Bodies over 320 KiB are rejected before scanning.
        require(bytes.size <= MAX_FEED_BYTES)
        val root = originalRoot(bytes)
        return feedPage(root.first, root.second)
    }

    /**
     * Decodes one bounded history response, passing each event the canonical
     * form of its original message envelope.
     */
    private fun originalHistoryPage(bytes: ByteArray): ChatHistoryPage {
        // Bodies over 2 MiB are rejected before scanning.
        require(bytes.size <= MAX_HISTORY_BYTES)
        val (root, originals) = originalRoot(bytes)
        val rawEvents = root.array("events")
        // Unknown kinds are dropped; a non-object row fails the page.
        val events = rawEvents.mapIndexedNotNull { index, element ->
            val object_ = element as? JsonObject ?: throw IllegalArgumentException("event")
            event(object_, originals[index])
        }
        // A history page may carry no roster or entries events.
        require(events.none { event ->
            event is video.pose.app.chat.ChatFeedEvent.Roster || event is video.pose.app.chat.ChatFeedEvent.Entries
        }) { "history.roster" }
        val head = root.count("head")
        val older = root.count("older")
        val more = root.boolean("more")
        // older may be at most head + 1, and must be 0 unless more is true. Example: head 10
        // allows older 11 but not 12; more false with older 3 fails.
        require(older <= head + 1 && (more || older == 0L)) { "history.older" }
        return ChatHistoryPage(
            group = root.stringOrNull("group"),
            events = events,
            head = head,
            older = older,
            more = more,
        )
    }

    // The strict decoder throws on malformed or unmappable bytes instead of substituting
    // characters.
    private fun originalRoot(bytes: ByteArray): Pair<JsonObject, Map<Int, String>> {
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        val originals = HashMap<Int, String>()
        val kinds = HashMap<Int, String>()
        val cursor = Ref.IntRef()
        // The scan walks the whole text, rejecting duplicate keys and deep nesting, and collects
        // raw envelope text and kind per event index.
        originalRootValue(cursor, text, originals, kinds, emptyList(), 0)
        originalRootSpace(cursor, text)
        // The scan must end exactly at the end of the text, so trailing content fails.
        require(cursor.element == text.length)
        // Envelope size limits apply only to events whose kind is message.
        for (index in originals.keys) {
            val envelope = requireNotNull(originals[index])
            if (kinds[index] == "message") ChatEnvelope.wireEnvelopeLimit(envelope)
        }
        // The tree is parsed separately; the scan only checks structure and captures text.
        val root = Json.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalStateException("feed.object")
        // Only message events get a canonical envelope; other indexes are absent, so event()
        // receives null for them.
        val canonical = LinkedHashMap<Int, String>()
        for ((index, envelope) in originals) {
            if (kinds[index] == "message") {
                canonical[index] = requireNotNull(ChatEnvelope.canonicalUnsigned(envelope))
            }
        }
        return root to canonical
    }

    // Recursive scanner that tracks the key path: for events[i].message.envelope it stores the raw
    // text, for events[i].kind the string value. Example path: [events, 3, message, envelope].
    private fun originalRootValue(
        cursor: Ref.IntRef,
        text: String,
        originals: HashMap<Int, String>,
        kinds: HashMap<Int, String>,
        path: List<String>,
        depth: Int,
    ) {
        // Nesting deeper than 32 levels fails.
        require(depth <= 32)
        originalRootSpace(cursor, text)
        require(cursor.element < text.length)
        val start = cursor.element
        when (text[cursor.element]) {
            '{' -> {
                cursor.element++
                originalRootSpace(cursor, text)
                val names = HashSet<String>()
                // An empty object closes at once.
                if (cursor.element < text.length && text[cursor.element] == '}') {
                    cursor.element++
                } else {
                    while (true) {
                        originalRootSpace(cursor, text)
                        val name = originalRootString(cursor, text)
                        // A repeated key in any object fails the whole body.
                        require(names.add(name))
                        originalRootSpace(cursor, text)
                        require(cursor.element < text.length && text[cursor.element++] == ':')
                        originalRootValue(
                            cursor,
                            text,
                            originals,
                            kinds,
                            path + name,
                            depth + 1,
                        )
                        originalRootSpace(cursor, text)
                        require(cursor.element < text.length)
                        // Only a comma or a closing brace may follow a member.
                        when (text[cursor.element++]) {
                            ',' -> Unit
                            '}' -> break
                            else -> throw IllegalArgumentException("Failed requirement.")
                        }
                    }
                }
            }
            '[' -> {
                cursor.element++
                originalRootSpace(cursor, text)
                var index = 0
                if (cursor.element < text.length && text[cursor.element] == ']') {
                    cursor.element++
                } else {
                    while (true) {
                        originalRootValue(
                            cursor,
                            text,
                            originals,
                            kinds,
                            path + index.toString(),
                            depth + 1,
                        )
                        index++
                        originalRootSpace(cursor, text)
                        require(cursor.element < text.length)
                        // Only a comma or a closing bracket may follow an element.
                        when (text[cursor.element++]) {
                            ',' -> Unit
                            ']' -> break
                            else -> throw IllegalArgumentException("Failed requirement.")
                        }
                    }
                }
            }
            '"' -> originalRootString(cursor, text)
            else -> {
                // Numbers, true, false and null are read up to a delimiter without validation; the
                // later tree parse checks them.
                val tokenStart = cursor.element
                while (
                    cursor.element < text.length &&
                    text[cursor.element] !in charArrayOf(',', ']', '}', ' ', '\r', '\n', '\t')
                ) {
                    cursor.element++
                }
                require(cursor.element > tokenStart)
            }
        }
        if (
            path.size == 4 &&
            path[0] == "events" &&
            path[2] == "message" &&
            path[3] == "envelope"
        ) {
            // path[1] must be an array index; if events were an object, checkNotNull would throw.
            originals[checkNotNull(path[1].toIntOrNull())] =
                text.substring(start, cursor.element)
        }
        // A kind that is not a string is not recorded, so that event gets no canonical envelope.
        if (path.size == 3 && path[0] == "events" && path[2] == "kind") {
            (Json.parseToJsonElement(text.substring(start, cursor.element)) as? JsonPrimitive)
                ?.takeIf(JsonPrimitive::isString)
                ?.let { kind ->
                    kinds[checkNotNull(path[1].toIntOrNull())] = kind.content
                }
        }
    }

    private fun originalRootSpace(cursor: Ref.IntRef, text: String) {
        // Only JSON's four whitespace characters are skipped.
        while (cursor.element < text.length && text[cursor.element] in charArrayOf(' ', '\r', '\n', '\t')) {
            cursor.element++
        }
    }

    private fun originalRootString(cursor: Ref.IntRef, text: String): String {
        require(cursor.element < text.length && text[cursor.element] == '"')
        // Finds the closing quote while stepping over each escaped character, then lets the JSON
        // parser decode the escapes. Example: in "a\"b" the quote after the backslash is skipped
        // and the final quote closes the string.
        val start = cursor.element++
        var closed = false
        while (cursor.element < text.length) {
            val value = text[cursor.element++]
            if (value == '"') {
                closed = true
                break
            }
            if (value == '\\') {
                require(cursor.element < text.length)
                cursor.element++
            }
        }
        require(closed)
        // The decoded text must also pass ChatEnvelope.isWellFormedUtf16, or the body fails.
        return (Json.parseToJsonElement(text.substring(start, cursor.element)) as JsonPrimitive)
            .also { require(it.isString) }
            .content
            .also { require(ChatEnvelope.isWellFormedUtf16(it)) }
    }

    // ── Payload decoders ────────────────────────────────────────────────────

    /**
     * The feed page. An event row that is not an object, or a known kind with a
     * malformed body, fails the whole page; unknown kinds are skipped. Video thread
     * rows that fail to decode are skipped and reported by the last flag.
     */
    private fun feedPage(root: JsonObject, originals: Map<Int, String>): ChatFeedPage {
        val group = root.stringOrNull("group")
        val generation = root.countOrNull("generation")
        // A non-object row fails the page; rows of unknown kind become null and are filtered out.
        val events = root.array("events").mapIndexed { index, element ->
            event(element as? JsonObject ?: throw IllegalArgumentException("event"), originals[index])
        }.filterNotNull()
        /** Only a non-string `true` reads as true; anything else, or a missing value, is false. */
        fun flag(name: String): Boolean {
            // A quoted true reads as false here.
            val value = root[name] as? JsonPrimitive ?: return false
            return !value.isString && value.booleanOrNull == true
        }
        /** Null for rows that are not video thread events, else the decoding attempt. */
        fun videoThread(element: JsonElement): Result<VideoThreadEvent>? {
            val row = element as? JsonObject ?: return null
            if ((row["kind"] as? JsonPrimitive)?.content != "videoThread") return null
            // A missing or non-object videoThread body fails the cast inside runCatching and
            // counts as a failed row.
            return runCatching { ThreadWireCodec.event(row["videoThread"] as JsonObject) }
        }
        val threadRows = root["events"] as? JsonArray ?: emptyList<JsonElement>()
        // Rows are decoded twice, once for the decoded events and once to learn whether any
        // failed.
        val videoThreads = threadRows.mapNotNull { videoThread(it)?.getOrNull() }
        val videoThreadsDropped = threadRows.any { videoThread(it)?.isFailure == true }
        // Arguments are positional and must keep ChatFeedPage's order; upTo and more are required.
        return ChatFeedPage(
            group,
            generation,
            events,
            root.count("upTo"),
            root.boolean("more"),
            flag("marks"),
            root.countOrNull("through"),
            flag("library"),
            flag("translations"),
            flag("prefs"),
            flag("calls"),
            flag("runs"),
            (root["presence"] as? JsonObject)?.entries?.mapNotNull { (name, value) ->
                // A null value is kept as null; strings, negatives and non-numbers are skipped.
                val primitive = value as? JsonPrimitive ?: return@mapNotNull null
                // Example: {a: null, b: 5, c: -1, d: "x"} gives {a: null, b: 5}; a non-object
                // presence gives null.
                when {
                    primitive is JsonNull -> name to null
                    primitive.isString -> null
                    else -> primitive.longOrNull?.takeIf { it >= 0 }?.let { name to it }
                }
            }?.toMap(),
            signals(root["signals"]),
            root["captions"]?.let(CaptionsWire::feed),
            videoThreads,
            flag("videoThreadRead"),
            videoThreadsDropped)
    }

    /**
     * Malformed and unknown signal rows are skipped silently; at most
     * [MAX_FEED_SIGNALS] rows are read.
     */
    private fun signals(element: JsonElement?): List<ChatSignal> =
        (element as? JsonArray ?: emptyList<JsonElement>()).take(MAX_FEED_SIGNALS).mapNotNull { cell ->
            val row = cell as? JsonObject ?: return@mapNotNull null
            // Rows need a string from; typing needs nothing else, read needs a non-negative
            // through, and other kinds are dropped.
            val from = (row["from"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                ?: return@mapNotNull null
            when ((row["kind"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content) {
                "typing" -> ChatSignal("typing", from, null)
                "read" -> row.countOrNull("through")?.takeIf { it >= 0 }
                    ?.let { ChatSignal("read", from, it) }
                else -> null
            }
        }

    /**
     * One event, or null for an unknown kind. A known kind with a malformed body
     * throws.
     */
    private fun event(o: JsonObject, originalEnvelope: String?): ChatFeedEvent? {
        // seq is required and non-negative.
        val seq = o.count("seq")
        // live defaults to false when absent, but a present non-boolean throws.
        val live = (o["live"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            ?: if ("live" in o) throw IllegalArgumentException("live") else false
        val ageMs = o.countOrNull("ageMs") ?: 0L
        // Example: 20000 becomes 15000, -5 becomes 0, absent becomes 0.
        val remaining = (o.countOrNull("remainingLiveMs") ?: 0L).coerceIn(0L, MESSAGE_LIVE_MS_MAX)
        return when (o.string("kind")) {
            "entries" -> ChatFeedEvent.Entries(seq, live, ageMs, ChatEntriesWire.change(o.obj("entries")))
            "roster" -> o.obj("roster").let {
                ChatFeedEvent.Roster(seq, live, ageMs, it.string("group"), it.count("generation"),
                    it.string("action"), it.stringOrNull("device"))
            }
            "end" -> o.obj("end").let {
                // The end envelope is stored in canonical form.
                ChatFeedEvent.End(seq, live, ageMs, envelope(it.obj("end")), it.string("sig"))
            }
            "blob" -> o.obj("blob").let {
                ChatFeedEvent.Blob(seq, live, ageMs, it.string("id"), it.count("size"),
                    it.string("mime"))
            }
            "chunk" -> o.obj("chunk").let {
                val chunkId = it.string("id")
                val idx = it.count("idx").toInt()
                // Chunk audio arrives base64-encoded.
                val bytes = fromBase64(it.string("b64"))
                // Audio units per chunk must lie in 1..CHUNK_AUDIO_UNITS_MAX.
                val auCount = it.count("auCount").toInt()
                require(auCount in 1..CHUNK_AUDIO_UNITS_MAX) { "auCount" }
                ChatFeedEvent.Chunk(seq, live, ageMs, chunkId, idx, bytes, auCount,
                    it.string("sig"), remaining, it.countOrNull("captureMs"))
            }
            "message" -> o.obj("message").let {
                // A message event needs the captured original envelope; without one it throws.
                ChatFeedEvent.Message(seq, live, ageMs,
                    requireNotNull(originalEnvelope), it.string("sig"), remaining,
                    (it["authorAccount"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content)
            }
            else -> null
        }
    }

    /**
     * A text-to-speech clip. Mime, size and hash are checked against the decoded
     * bytes; a missing or non-boolean cached flag reads as false.
     */
    private fun ttsClip(root: JsonObject): TtsClip {
        val clipMime = root.string("mime")
        val sha256 = root.string("sha256")
        val size = root.count("size")
        // A quoted true reads as false.
        val cached = (root["cached"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true
        require(clipMime == "audio/mpeg") { "mime" }
        require(ChatEnvelope.isSha256Hex(sha256)) { "sha256" }
        // Size must be 1..262,144 bytes and must equal the decoded length.
        require(size in 1L..262_144L) { "size" }
        val bytes = fromBase64(root.string("b64"))
        require(bytes.size.toLong() == size) { "size" }
        // The hash is recomputed over the decoded bytes and must match.
        require(ChatEnvelope.sha256Hex(bytes) == sha256) { "sha256" }
        return TtsClip(clipMime, sha256, size, bytes, cached)
    }

    private fun voiceInventory(root: JsonObject): ChatVoiceInventory {
        val end = root["end"] as? JsonObject
        // Held indexes come from have when present, else from the idx of each chunks object; one
        // of the two must exist.
        val have = (root["have"] as? JsonArray)?.map { it.count().toInt() }
            ?: root.array("chunks").map {
                ((it as? JsonObject) ?: throw IllegalArgumentException("chunks")).count("idx").toInt()
            }
        // expected comes from the root, else from end.chunks; it may stay null.
        val expected = root.countOrNull("expected")?.toInt() ?: end?.countOrNull("chunks")?.toInt()
        // Explicit missing ranges are inclusive pairs [first, last].
        val missing = (root["missing"] as? JsonArray)?.map {
            val pair = it as? JsonArray ?: throw IllegalArgumentException("missing")
            require(pair.size == 2) { "missing" }
            val first = (pair[0] as? JsonPrimitive)?.longOrNull ?: throw IllegalArgumentException("missing")
            val last = (pair[1] as? JsonPrimitive)?.longOrNull ?: throw IllegalArgumentException("missing")
            first.toInt()..last.toInt()
        } ?: run {
            // Derive the gaps from the chunk indexes that are not held yet.
            val seen = have.toSet()
            val gaps = mutableListOf<IntRange>()
            var start = -1
            // Example: expected 5 with have {0, 2} gives gaps 1..1 and 3..4; with expected null
            // there are no gaps.
            repeat(expected ?: 0) { i ->
                if (i in seen) {
                    if (start >= 0) {
                        gaps += start until i
                        start = -1
                    }
                } else if (start < 0) {
                    start = i
                }
            }
            if (start >= 0) gaps += start until (expected ?: 0)
            gaps
        }
        val endEnvelope = end?.let { endObject ->
            runCatching {
                // The envelope may be nested under end or be the end object itself; a failure
                // leaves it null.
                envelope(endObject["end"] as? JsonObject ?: endObject)
            }.getOrNull()
        }
        return ChatVoiceInventory(
            endEnvelope,
            end?.stringOrNull("sig"),
            expected,
            have,
            missing,
            (root["more"] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull ?: false
        )
    }

    // Throws when canonicalUnsigned returns null.
    private fun envelope(o: JsonObject): String =
        ChatEnvelope.canonicalUnsigned(o.toString()) ?: throw IllegalArgumentException("canonical")
    private fun JsonObject.string(name: String): String =
        (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalArgumentException(name)
    private fun JsonObject.stringOrNull(name: String): String? =
        (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.boolean(name: String): Boolean =
        (get(name) as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull ?: throw IllegalArgumentException(name)
    // Unquoted non-negative whole number; anything else throws.
    private fun JsonObject.count(name: String): Long =
        (get(name) as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull?.takeIf { it >= 0 }
            ?: throw IllegalArgumentException(name)
    // Unlike count, accepts negatives and returns null when missing or mistyped.
    private fun JsonObject.countOrNull(name: String): Long? =
        (get(name) as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
    // Used for have entries: unquoted whole numbers, negatives included.
    private fun JsonElement.count(): Long =
        (this as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull ?: throw IllegalArgumentException("number")
    private fun JsonObject.array(name: String): JsonArray = get(name) as? JsonArray ?: throw IllegalArgumentException(name)
    private fun JsonObject.obj(name: String): JsonObject = get(name) as? JsonObject ?: throw IllegalArgumentException(name)
    // Unscoped push body: live plus the {envelope, sig} list, with no checks.
    private fun pushBody(liveMs: Long, messages: List<ChatPushMessage>): String = buildJsonObject {
        put("live", clampLive(liveMs))
        putJsonArray("messages") {
            messages.forEach {
                add(buildJsonObject {
                    put("envelope", Json.parseToJsonElement(it.envelope))
                    put("sig", it.sig)
                })
            }
        }
    }.toString()
}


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
//   private fun value: JsonObject.boolean(name: String): Boolean
//   private fun countOrNull(value: JsonObject, name: String): Long?
//   private fun array(value: JsonObject, name: String): JsonArray

/** [ChatRemote] over [V2Http]. */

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

/**
 * Production adapter. HTTP 200 on chunk PUT = duplicate. POST .../end answers 200 for a
 * duplicate end, which maps to ChatPut.Duplicate.
 */

/** HTTP implementation of [ChatRemote]. Transport failures are returned as status -1, not thrown. */

/**
 * HTTP 传输层。传输不做安全决定：代码（除可重试的 `rate_limited` /
 * `not_ready` / `pin_limit`）一律折成 [ChatAnswer.Unavailable]，由调用侧停留 /
 * 丢弃 / 拒绝；服务端语义在服务端，客户端不按失败原因选安全动作。
 */
