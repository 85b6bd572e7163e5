package video.pose.app.chat

import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.text.Charsets
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.core.crypto.CanonicalJson

class HttpChat(
    private val credential: () -> String,
    private val boundRoot: String,
    private val boundLane: Executor,
    private val json: V2Http,
    private val binary: ChatBinaryHttp,
    private val liveBinary: ChatBinaryHttp,
    private val withdrawJson: V2Http,
) : ChatRemote {

    private class Answer(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    override suspend fun pushMessagesBound(
        context: ChatDispatchContext,
        liveMs: Long,
        messages: List<ChatPushMessage>,
    ): ChatAnswer<List<ChatPushResult>> {
        /**
         * An empty batch or an unadmitted context fails here without a request, unlike
         * pushWithdraws, which returns an empty result for an empty batch.
         */
        if (messages.isEmpty() || !context.admitted()) return ChatAnswer.Unavailable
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

        val principal = context.principal
        if (principal.deviceId.isBlank() || principal.accountId.isBlank()) return ChatAnswer.Unavailable
        // Versions must be positive and below 2^53, the JSON safe-integer range.
        if (principal.bindingVersion !in 1L until 9007199254740992L) return ChatAnswer.Unavailable
        if (context.generation !in 1L until 9007199254740992L) return ChatAnswer.Unavailable

        val header = Base64.getUrlEncoder().withoutPadding().encodeToString(
            CanonicalJson.encodeBytes(
                buildJsonObject {
                    put("accountId", principal.accountId)
                    put("bindingVersion", principal.bindingVersion)
                    put("deviceId", principal.deviceId)
                },
            ),
        )
        /**
         * The header is base64url without padding, so 4096 characters bounds it before any request
         * is made.
         */
        if (header.length > 4096) return ChatAnswer.Unavailable

        val payload = try {
            // The body is capped at 245760 UTF-8 bytes; a failed require is caught below and
            // becomes Unavailable.
            boundPushBody(context, liveMs, messages).also { require(it.toByteArray(Charsets.UTF_8).size <= 245760) }
        } catch (e: Exception) {
            return ChatAnswer.Unavailable
        }

        val transport = V2Http(
            boundRoot,
            {
                // Checked each time the transport asks for the token, so a dropped context or a
                // changed credential makes the call throw instead of sending the old token.
                check(current())
                token
            },
            5000,
            30000,
            40000L,
            lane = boundLane,
            headers = mapOf("X-Pose-Chat-Principal" to header),
            bound = true,
        )
        val answer = jsonCall { transport.execute("POST", "/chat/messages", payload, 64 * 1024) }
        /**
         * A 409 counts as archived only while the push is still current; a stale answer falls
         * through to Unavailable.
         */
        if (current() && answer.status == 409) return archivedResults(answer.body, messages)
        if (current() && answer.status == 200) {
            return parse {
                HttpReplayManifest.uniqueKeys(String(answer.body, Charsets.UTF_8))
                val root = body(answer.body)
                require(setOf("group", "results") == root.keys && string(root, "group") == context.group)
                val rows = array(root, "results")
                rows.forEach { row ->
                    val value = (row as? JsonObject) ?: error("result")
                    // Markers are checked in order: error wins over purged, and purged wins over
                    // duplicate. Each row must have exactly that key set.
                    val keys = when {
                        value.containsKey("error") -> setOf("id", "error")
                        value.containsKey("purged") -> setOf("id", "purged")
                        value.containsKey("duplicate") -> setOf("id", "seq", "duplicate")
                        else -> setOf("id", "seq")
                    }
                    require(value.keys == keys)
                    // The value must be a JSON boolean true; the string "true" is rejected.
                    if (value.containsKey("purged")) require((value["purged"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true)
                    if (value.containsKey("duplicate")) require((value["duplicate"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true)
                }
                val results = pushResults(root, messages)
                require(validBoundResults(messages, results))
                // Checked again after parsing, so results are dropped if the context or the
                // credential changed meanwhile.
                require(current())
                results
            }
        }
        return ChatAnswer.Unavailable
    }

    override suspend fun pushWithdraws(messages: List<ChatPushMessage>): ChatAnswer<List<ChatPushResult>> {
        if (messages.isEmpty()) return ChatAnswer.Value(emptyList())
        val payload = pushBody(0L, messages)
        val answer = jsonCall { withdrawJson.execute("POST", "/chat/messages", payload, 64 * 1024) }
        return when (answer.status) {
            200 -> parse { pushResults(body(answer.body), messages) }
            in setOf(403, 404) -> ChatAnswer.GroupChanged()
            409 -> archivedResults(answer.body, messages)
            else -> ChatAnswer.Unavailable
        }
    }

    internal fun feedRxHeaders(): Map<String, String> =
        (PttMetricsHub.shared.takeRxHeader()?.let { mapOf("X-Pose-Ptt-Rx" to it) } ?: emptyMap()) + VIDEO_THREADS_FEED_HEADER

    override suspend fun putChunk(id: String, idx: Int, bytes: ByteArray, auCount: Int, sig: String, liveMs: Long): ChatPut =
        putChunkVia(binary, id, idx, bytes, auCount, sig, liveMs)

    // Same as putChunk, over the live binary lane.
    override suspend fun putChunkLive(id: String, idx: Int, bytes: ByteArray, auCount: Int, sig: String, liveMs: Long): ChatPut =
        putChunkVia(liveBinary, id, idx, bytes, auCount, sig, liveMs)
}
