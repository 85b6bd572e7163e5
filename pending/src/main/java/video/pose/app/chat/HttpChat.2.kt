package video.pose.app.chat

import java.time.ZoneId
import java.util.concurrent.Executor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http

/**
 * The default lanes are the companion pools, so every instance built with defaults shares the same
 * thread caps.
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

    private class Answer(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    private val boundRoot: String = baseUrl

    private val boundLane = lane

    private val json = V2Http(baseUrl, credential, 10_000, 30_000, 40_000L, lane = lane)
    private val feedJson = V2Http(
        baseUrl,
        credential,
        10_000,
        40_000,
        response = 45_000L,
        lane = lane,
        retryPosts = true,
        noFollow = true,
    )
    // The response deadline equals the read timeout, so a slow speech request fails within 2.5
    // seconds rather than holding the lane.
    private val ttsJson = V2Http(baseUrl, credential, 1_500, 2_500, TTS_DEADLINE_MS, lane = lane)
    private val binary = ChatBinaryHttp(baseUrl, credential, mediaLane)
    private val liveBinary =
        ChatBinaryHttp(
            baseUrl,
            credential,
            liveLane,
            connectTimeoutMs = 3_000,
            readTimeoutMs = 5_000,
            responseDeadlineMs = LIVE_PUT_DEADLINE_MS,
        )

    private val withdrawJson =
        V2Http(
            baseUrl,
            credential,
            5_000,
            15_000,
            response = 20_000L,
            lane = withdrawLane,
        )

    @Volatile
    private var serverCaps: Set<String> = emptySet()

    override suspend fun group(): ChatAnswer<ChatGroupState> {
        val answer = jsonCall { json.execute("GET", "/chat/group", null, MAX_GROUP_BYTES) }
        return when (answer.status) {
            200 -> parse { groupState(body(answer.body)) }
            404, 403 ->
                ChatAnswer.GroupChanged(refusalMemberships(answer.body))
            else -> ChatAnswer.Unavailable
        }
    }

    override suspend fun select(group: String): ChatAnswer<ChatGroupState> {
        val payload = buildJsonObject { put("group", group) }.toString()
        val answer = jsonCall { json.execute("POST", "/chat/select", payload, MAX_GROUP_BYTES) }
        return when (answer.status) {
            200 -> parse { groupState(body(answer.body)) }
            403 -> ChatAnswer.GroupChanged(refusalMemberships(answer.body))
            // Unlike 403, a 404 here carries no memberships from the body.
            404 -> ChatAnswer.GroupChanged()
            else -> ChatAnswer.Unavailable
        }
    }

    override suspend fun invite(rotate: Boolean): ChatAnswer<ChatGroupState> {
        val payload = if (rotate) buildJsonObject { put("rotate", true) }.toString() else "{}"
        val invite = jsonCall { json.execute("POST", "/chat/invite", payload, MAX_GROUP_BYTES) }
        return when (invite.status) {
            200 -> {
                // Re-read the group and attach the invite URL from the invite response.
                val group = group()
                // The invite itself succeeded, but if the re-read fails, that failure is returned
                // and the new invite URL is dropped.
                if (group is ChatAnswer.Value) {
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
            // Only the channel_archived code maps a conflict to GroupChanged; any other 409 is
            // Unavailable.
            409 ->
                if (code(invite.body) == "channel_archived") {
                    ChatAnswer.GroupChanged(reason = "channel_archived")
                } else {
                    ChatAnswer.Unavailable
                }
            else -> ChatAnswer.Unavailable
        }
    }

    companion object {
        private const val TRANSPORT = -1
        /**
         * 2^53 - 1, the largest integer a double holds exactly.
         */
        const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L

        const val MAX_WAIT_MS = 25_000L

        const val LIVE_PUT_DEADLINE_MS = 6_000L

        const val TTS_DEADLINE_MS = 2_500L
        const val MAX_HISTORY_PAGE = 100
        private const val MAX_ALL_ROUNDS = 50
        private const val MAX_GROUP_BYTES = 128 * 1024
        private const val MAX_SIGNALS = 64
        private const val MAX_TTS_BYTES = 512 * 1024
        private const val MAX_SMALL_BODY_BYTES = 16 * 1024
        private const val MAX_PUSH_ANSWER_BYTES = 64 * 1024
        private const val MAX_VOICE_STATE_BYTES = 64 * 1024
        private const val MAX_HISTORY_BYTES = 2 * 1024 * 1024

        private const val MAX_PUSH_BODY_BYTES = 240 * 1024
        /**
         * 240 KiB + 64 KiB + 16 KiB = 320 KiB (327,680 bytes), enough for a push body plus voice
         * state with some headroom.
         */
        private const val MAX_FEED_BYTES = MAX_PUSH_BODY_BYTES + MAX_VOICE_STATE_BYTES + 16 * 1024

        @Volatile
        var onSignedOut: () -> Unit = {}
        /**
         * Core size 0 with a SynchronousQueue means no task ever waits in a queue. A fifth
         * concurrent call is rejected by AbortPolicy instead of waiting. Idle threads exit after
         * 30 seconds, and daemon threads never keep the JVM alive.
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
         * With at most one thread, a second withdraw submitted while one is running is rejected.
         * Because withdraws run on their own pool, a saturated general lane cannot reject them.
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
    }
}
