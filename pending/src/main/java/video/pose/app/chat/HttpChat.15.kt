package video.pose.app.chat

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http

/** HTTP implementation of [ChatRemote]. Transport failures are returned as status -1, not thrown. */
class HttpChat(
    private val credential: () -> String,
    private val ttsJson: V2Http,
    private val binary: ChatBinaryHttp,
) : ChatRemote {

    private class Answer(
        val status: Int,
        val body: ByteArray,
        val headers: Map<String, String> = emptyMap(),
    )

    /**
     * A supplier that throws counts as having no credential rather than failing the caller.
     */
    override fun hasCredential(): Boolean = runCatching { credential().isNotBlank() }.getOrDefault(false)

    // --- blobs ------------------------------------------------------------

    override suspend fun putBlob(blobId: String, mime: String, sha256: String, bytes: ByteArray): ChatPut {
        val answer = binaryCall {
            // Responses to an upload are capped at 16384 bytes.
            binary.execute(
                "PUT", "/chat/blobs/" + query(blobId), bytes, mime,
                mapOf("X-Sha256" to sha256), 16 * 1024,
            )
        }
        // Transport failures arrive as -1 and fall through to the plain retry.
        return when (answer.status) {
            201 -> ChatPut.Accepted
            200 -> ChatPut.Duplicate
            400, 409, 413 -> ChatPut.Refused(answer.status, code(answer.body))
            404 -> ChatPut.Retry()
            403 -> ChatPut.Retry(true)
            else -> ChatPut.Retry()
        }
    }

    override suspend fun getBlob(blobId: String): ChatBlobPayload {
        val answer = binaryCall {
            // Blob downloads are capped at 1048576 bytes.
            binary.execute(
                "GET", "/chat/blobs/" + query(blobId), null,
                maxResponseBytes = 1024 * 1024,
            )
        }
        return when (answer.status) {
            200 -> {
                // A blob without a usable content type cannot be delivered; treat it as retryable.
                val mime = answer.headers["content-type"]?.substringBefore(';')?.trim()
                // Parameters after ';' are dropped, so "text/plain; charset=utf-8" is stored as
                // "text/plain".
                if (mime.isNullOrBlank()) ChatBlobPayload.Retry() else ChatBlobPayload.Bytes(answer.body, mime)
            }
            403 -> ChatBlobPayload.Retry(true)
            404 -> ChatBlobPayload.Absent
            else -> ChatBlobPayload.Retry()
        }
    }

    // --- TTS --------------------------------------------------------------

    override suspend fun tts(text: String): ChatAnswer<TtsClip> {
        // The JSON builder escapes quotes and newlines in the spoken text.
        val payload = buildJsonObject { put("text", text) }.toString()
        val answer = jsonCall {
            ttsJson.execute(
                method = "POST", path = "/chat/tts",
                jsonBody = payload,
                maxResponseBytes = 512 * 1024,
            )
        }
        return when (answer.status) {
            200 -> parse { ttsClip(body(answer.body)) }
            // Both 403 and 404 are reported as a group change, not as unavailability.
            403, 404 -> ChatAnswer.GroupChanged()
            else -> ChatAnswer.Unavailable
        }
    }

    // --- one seam for both media endpoints -------------------------------

    /** Adapts the JSON seam's response to the local [Answer] type, encoding the body as UTF-8 bytes. */
    private suspend fun jsonCall(
        block: suspend () -> V2Http.Response,
    ): Answer = try {
        val r = block()
        Answer(r.status, r.body.toByteArray(Charsets.UTF_8))
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation moving up instead of turning a cancelled call
        // into a status -1 retry.
        throw e
    } catch (e: Exception) {
        // Any transport failure is "no response"; cancellation is rethrown above.
        Answer(-1, ByteArray(0))
    }

    /** Adapts the binary seam's response to the local [Answer] type, keeping body and headers. */
    private suspend fun binaryCall(
        block: suspend () -> video.pose.app.chat.ChatBinaryHttp.BinaryResponse,
    ): Answer = try {
        val r = block()
        Answer(r.status, r.body, r.headers)
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation moving up instead of turning a cancelled call
        // into a status -1 retry.
        throw e
    } catch (e: Exception) {
        // Any transport failure is "no response"; cancellation is rethrown above.
        Answer(-1, ByteArray(0))
    }

}
