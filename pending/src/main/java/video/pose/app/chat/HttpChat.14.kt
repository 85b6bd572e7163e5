package video.pose.app.chat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http

/**
 * Production adapter. HTTP 200 on chunk PUT = duplicate. POST .../end answers 200 for a
 * duplicate end, which maps to ChatPut.Duplicate.
 */
class HttpChat(
    private val json: V2Http,
    private val binary: ChatBinaryHttp
) : ChatRemote {

    private class Answer(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())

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
                path = "/chat/voice/${query(messageId)}/$idx",
                payload = frames,
                headers = mapOf(
                    "x-pose-au-count" to auCount.toString(),
                    "x-pose-chunk-signature" to signature,
                    "x-pose-live-ms" to ptsEpochMs.toString()
                )
            )
        }
        return when {
            answer.status == 201 -> ChatPut.Accepted
            answer.status == 200 -> ChatPut.Duplicate
            // Only the chat_quota code makes a 413 retryable; any other 413 code is a final
            // refusal.
            answer.status == 413 -> if (code(answer.body) == "chat_quota") ChatPut.Retry(status = 413, code = "chat_quota") else ChatPut.Refused(413, code(answer.body))
            answer.status in setOf(400, 409) -> ChatPut.Refused(answer.status, code(answer.body))
            // Only unknown_message makes a 404 final; any other 404 code is retried.
            answer.status == 404 -> if (code(answer.body) == "unknown_message") ChatPut.Refused(404, "unknown_message") else ChatPut.Retry(status = 404, code = code(answer.body))
            // A 403 is retried with groupChanged set, so the caller can react to membership
            // changes first.
            answer.status == 403 -> ChatPut.Retry(groupChanged = true, status = 403, code = code(answer.body))
            else -> ChatPut.Retry(status = answer.status, code = code(answer.body))
        }
    }

    // Accepted AU counts on download are 1..50; anything else is retried.
    override suspend fun getChunk(id: String, idx: Int): ChatPayload {
        val answer = binaryCall {
            binary.execute(
                method = "GET",
                path = "/chat/voice/${query(id)}/$idx",
                payload = null,
                maximumResponse = 4096
            )
        }
        return when (answer.status) {
            200 -> {
                // A missing header, a non-numeric value or a value outside the range all yield
                // null and lead to Retry.
                val auCount = answer.headers["x-pose-au-count"]?.toIntOrNull()?.takeIf { it in 1..50 }
                val signature = answer.headers["x-pose-chunk-signature"]
                // A blank signature is treated as missing, so the bytes are not returned.
                if (auCount == null || signature.isNullOrBlank()) ChatPayload.Retry() else ChatPayload.Bytes(answer.body, auCount, signature)
            }
            404 -> ChatPayload.Absent
            403 -> ChatPayload.Retry(groupChanged = true)
            else -> ChatPayload.Retry()
        }
    }

    override suspend fun voiceState(id: String, from: Int): ChatAnswer<ChatVoiceInventory> {
        val answer = jsonCall {
            json.execute(
                method = "GET",
                path = "/chat/voice/${query(id)}?from=${from.coerceAtLeast(0)}",
                payload = null,
                maximumResponse = 64 * 1024
            )
        }
        return when (answer.status) {
            200 -> parse { voiceInventory(body(answer.body)) }
            // A 404 is a valid answer meaning no inventory, not an outage.
            404 -> ChatAnswer.Value(ChatVoiceInventory.ABSENT)
            403 -> ChatAnswer.GroupChanged()
            else -> ChatAnswer.Unavailable
        }
    }

    override suspend fun putEnd(id: String, endJson: String, endSig: String): ChatPut {
        val payload = buildJsonObject {
            // endJson is embedded as parsed JSON rather than as a string; malformed input throws
            // here, before any request is sent.
            put("end", Json.parseToJsonElement(endJson))
            put("sig", endSig)
            // Sender metrics ride with the end; omitted when the sender recorded none.
            PttMetricsHub.shared.senderSummary(id)?.let { put("metrics", it) }
        }.toString()
        val answer = jsonCall {
            json.execute(
                method = "POST",
                path = "/chat/voice/${query(id)}/end",
                payload = payload,
                maximumResponse = 16 * 1024
            )
        }
        return when (answer.status) {
            201 -> ChatPut.Accepted
            200 -> ChatPut.Duplicate
            // end_incomplete is retryable; every other 409 code is final.
            409 -> if (code(answer.body) == "end_incomplete") ChatPut.Retry(status = 409, code = "end_incomplete") else ChatPut.Refused(409, code(answer.body))
            // Other 404 codes retry without a status or code attached.
            404 -> if (code(answer.body) == "unknown_message") ChatPut.Refused(404, "unknown_message") else ChatPut.Retry()
            400 -> ChatPut.Refused(400, code(answer.body))
            403 -> ChatPut.Retry(groupChanged = true)
            else -> ChatPut.Retry()
        }
    }

}
