/*
 * Talks to the support chat, chat-action and dictation endpoints of a server over HTTP POST and
 * turns each exchange into an answer, a refusal with a server code, or a transient failure.
 * One-shot requests go through raw, or dictate for audio, both of which hold the shared lane and
 * send through a V2Http client; call and action then decode the body by status. Sending a message
 * instead opens its own connection and reads server-sent events. A reader coroutine feeds those
 * events into a channel that the calling coroutine drains into onEvent. A companion closer
 * coroutine disconnects the socket when the stream's scope is cancelled.
 */
package video.pose.app.support

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.app.summary.SseReader
import video.pose.core.cloud.PoseApiConnection

class HttpSupportChat(
    baseUrl: String,
    private val credential: () -> String,
    private val connectionFactory: (URL) -> HttpURLConnection = { PoseApiConnection.open(it) },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val connectTimeoutMs: Int = 10_000,
    private val streamReadTimeoutMs: Int = 35_000,
    private val streamDeadlineMs: Long = 135_000,
) : SupportRemote, ChatActionsRemote, DictationRemote {

    // Trailing slashes are trimmed so that joining a path such as "/support/send" never yields a
    // double slash; a base ending in "/v2/" becomes "/v2".
    private val root = baseUrl.trimEnd('/')
    // One-shot requests get a fixed 20 s read timeout and a 25 s overall deadline, independent of
    // the streaming timeouts, and run on LANE.
    private val http = V2Http(
        baseUrl = baseUrl,
        credential = credential,
        connectTimeoutMs = connectTimeoutMs,
        readTimeoutMs = 20_000,
        deadlineMs = 25_000,
        connectionFactory = connectionFactory,
        lane = LANE,
    )

    override suspend fun query(before: String?, limit: Int): SupportFetch<SupportPage> =
        call("/support/query", { SupportWire.encodeQuery(before, limit) }, SupportWire::decodePage)

    override suspend fun send(
        text: String,
        lang: String,
        client: SupportClient,
        onEvent: suspend (SupportEvent) -> Unit,
    ): SupportFetch<Unit> = run {
        // Unlike call, where an encoding failure becomes Transient, a message that cannot be
        // encoded is refused locally as 400 "invalid_request" and nothing is sent.
        val body = try {
            SupportWire.encodeSend(text, lang, client)
        } catch (_: Exception) {
            return@run SupportFetch.Refused(400, "invalid_request")
        }
        stream("/support/send", body, onEvent)
    }

    override suspend fun stop(turn: String): SupportFetch<Unit> =
        call("/support/stop", { SupportWire.encodeStop(turn) }) { }

    override suspend fun clear(): SupportFetch<Unit> =
        call("/support/clear", SupportWire::encodeEmpty) { }

    override suspend fun draft(
        email: String?,
        attachLogs: Boolean,
        logs: String?,
        lang: String?,
    ): SupportFetch<EscalateDraft> = call(
        "/support/escalate/draft",
        { SupportWire.encodeDraft(email, attachLogs, logs, lang) },
        SupportWire::decodeDraft,
    )

    override suspend fun sendEscalation(draftId: String, sha: String?): SupportFetch<String> =
        call(
            "/support/escalate/send",
            { SupportWire.encodeEscalationSend(draftId, sha) },
            SupportWire::decodeEscalationState,
        )

    override suspend fun confirm(actionId: String, capability: String): ActionAnswer =
        action("/chat/actions/confirm") { ActionWire.encodeConfirm(actionId, capability) }

    override suspend fun cancel(actionId: String): ActionAnswer =
        action("/chat/actions/cancel") { ActionWire.encodeCancel(actionId) }

    override suspend fun result(
        actionId: String,
        ok: Boolean,
        code: String?,
        undo: Boolean,
    ): ActionAnswer = action("/chat/actions/result") { ActionWire.encodeResult(actionId, ok, code, undo) }

    override suspend fun dictate(ogg: ByteArray): DictateResult {
        val answer = try {
            LANE.lock()
            try {
                // If the lane stays busy for OUTSTANDING_WAIT_MS, the audio is never sent; the
                // finally below still releases the lock.
                if (withTimeoutOrNull(OUTSTANDING_WAIT_MS) { LANE.idle() } == null) {
                    return DictateResult.Transient
                }
                http.execute(
                    method = "POST",
                    path = "/speech/dictate",
                    successLimit = 1_048_576,
                    errorLimit = 16_384,
                    bytes = ogg,
                    contentType = "audio/ogg",
                )
            } finally {
                LANE.unlock()
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that a cancelled caller is not reported as a transient
            // failure by the catch-all below.
            throw cancelled
        } catch (_: Exception) {
            return DictateResult.Transient
        }
        // Dictation allows up to 1 MiB of success body and 16 KiB of error body, the same limits
        // as raw.
        return if (answer.status in 200..299) {
            // A malformed success body is transient.
            val text = try {
                SupportWire.decodeDictation(answer.body)
            } catch (_: Exception) {
                return DictateResult.Transient
            }
            DictateResult.Text(text)
        } else {
            DictateResult.Refused(answer.status, SupportWire.decodeCode(answer.body))
        }
    }

    private suspend fun action(path: String, body: () -> String): ActionAnswer {
        // The card is decoded before the status is checked, so a refusal can still carry a card.
        val answer = raw(path, body) ?: return ActionAnswer.Transient
        val card = ActionWire.decodeAnswer(answer.body)
        return if (answer.status in 200..299) {
            // A 2xx reply without a decodable card counts as transient.
            if (card != null) ActionAnswer.Card(card) else ActionAnswer.Transient
        } else {
            // When the error body has no code, the status is used instead; for example, 409 yields
            // "http_409".
            ActionAnswer.Refused(answer.status, ActionWire.decodeCode(answer.body) ?: "http_${answer.status}", card = card)
        }
    }

    private suspend fun <T> call(path: String, body: () -> String, decode: (String) -> T): SupportFetch<T> {
        val answer = raw(path, body) ?: return SupportFetch.Transient
        // A 2xx body that the decoder rejects is treated as transient rather than refused.
        return if (answer.status in 200..299) {
            try {
                SupportFetch.Answer(decode(answer.body))
            } catch (_: Exception) {
                SupportFetch.Transient
            }
        } else {
            SupportFetch.Refused(answer.status, SupportWire.decodeCode(answer.body))
        }
    }

    // A body that fails to encode is reported like any other failure to reach the server.
    private suspend fun raw(path: String, body: () -> String): V2Http.Response? {
        val bytes = try {
            body()
        } catch (_: Exception) {
            return null
        }
        return try {
            // The lock is held across both the idle wait and the request, and it is released on
            // every path, including timeout, early return and exception.
            LANE.lock()
            try {
                if (withTimeoutOrNull(OUTSTANDING_WAIT_MS) { LANE.idle() } == null) {
                    return null
                }
                http.execute(
                    method = "POST",
                    path = path,
                    body = bytes,
                    successLimit = 1_048_576,
                    errorLimit = 16_384,
                )
            } finally {
                LANE.unlock()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            null
        }
    }

    // Posts the body and hands each server-sent event to onEvent until the stream
    // ends or the deadline passes.
    private suspend fun stream(
        path: String,
        body: String,
        onEvent: suspend (SupportEvent) -> Unit,
    ): SupportFetch<Unit> {
        val connection = try {
            // Failing to create the connection counts as transient before any coroutine starts.
            connectionFactory(URL("$root$path"))
        } catch (_: Exception) {
            return SupportFetch.Transient
        }
        val events = Channel<SupportEvent>(Channel.UNLIMITED)
        // The deadline covers the whole exchange. When it expires, the scope is cancelled, the
        // closer disconnects the socket, and the null result becomes Transient.
        return withTimeoutOrNull(streamDeadlineMs) {
            coroutineScope {
                // The closer severs the connection once this scope is cancelled, which
                // unblocks a read waiting on the socket; the reader turns whatever
                // the read ends with into an outcome.
                val closer = launch {
                    try {
                        awaitCancellation()
                    } finally {
                        runCatching { connection.disconnect() }
                    }
                }
                val reader = launch(io) {
                    try {
                        events.close(Ended(read(connection, body, events)))
                    } catch (failure: Throwable) {
                        // A cancellation closes the stream like anything else would:
                        // a consumer iterating it has to end, or it never returns and
                        // the closer it is joining on is never cancelled.
                        events.close(
                            if (failure is CancellationException) failure
                            else Ended(SupportFetch.Transient),
                        )
                    }
                }
                // This default applies only if the loop finishes without an Ended being thrown. If
                // onEvent throws, the exception leaves the scope and cancels both children.
                var outcome: SupportFetch<Unit> = SupportFetch.Transient
                try {
                    for (event in events) onEvent(event)
                } catch (ended: Ended) {
                    outcome = ended.outcome
                }
                // The reader is joined before the closer is cancelled, so the closer's disconnect
                // happens only after reading has finished.
                reader.join()
                closer.cancel()
                outcome
            }
        } ?: SupportFetch.Transient
    }

    private fun read(
        connection: HttpURLConnection,
        body: String,
        events: Channel<SupportEvent>,
    ): SupportFetch<Unit> {
        // A blank credential makes require throw IllegalArgumentException; the reader's catch-all
        // turns that into Transient.
        val key = credential()
        require(key.isNotBlank()) { "missing device credential" }
        // Redirects are not followed, so a 3xx status falls into the refusal branch.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = connectTimeoutMs
        // The read timeout limits each wait for data, not the whole stream; streamDeadlineMs in
        // stream limits the total.
        connection.readTimeout = streamReadTimeoutMs
        connection.requestMethod = "POST"
        connection.useCaches = false
        connection.setRequestProperty("Authorization", "Bearer $key")
        connection.setRequestProperty("Accept", "text/event-stream")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("X-Pose-Control-Protocol", "recording-intervals-v4")
        connection.doOutput = true
        return try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            if (status !in 200..299) {
                val errorBody = connection.errorStream?.use { stream ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(4096)
                    // The size is checked before each 4096-byte read, so the limit can be exceeded
                    // by one chunk. At 16,000 bytes, one more full read gives 20,096.
                    while (buffer.size() < 16_384) {
                        val read = stream.read(chunk)
                        if (read < 0) break
                        buffer.write(chunk, 0, read)
                    }
                    buffer.toString(Charsets.UTF_8.name())
                }
                // A missing error stream is decoded as an empty string.
                return SupportFetch.Refused(status, SupportWire.decodeCode(errorBody.orEmpty()))
            }
            // A 2xx reply that is not an event stream counts as transient.
            if (!(connection.contentType.orEmpty()).startsWith("text/event-stream")) {
                return SupportFetch.Transient
            }
            val reader = BufferedReader(
                InputStreamReader(connection.inputStream, Charsets.UTF_8),
            )
            reader.use {
                SseReader(it).forEach { event, data ->
                    val decoded = try {
                        SupportWire.decodeEvent(event, data)
                    } catch (_: Exception) {
                        null
                    }
                    decoded?.let { events.trySend(it) } // capacity is unbounded
                    // The lambda yields true only after a Done or Error event.
                    decoded is SupportEvent.Done || decoded is SupportEvent.Error
                }
            }
            // The stream counts as answered once the reader finishes, even if no Done event
            // arrived.
            SupportFetch.Answer(Unit)
        } catch (_: IOException) {
            // Only IOException is mapped here; any other exception reaches the reader's catch-all
            // in stream and also ends as Transient.
            SupportFetch.Transient
        } finally {
            // The connection is closed on every path out of read, independently of the closer in
            // stream.
            connection.disconnect()
        }
    }

    // Carries the reader's outcome through the event channel; it needs no stack trace.
    private class Ended(val outcome: SupportFetch<Unit>) : Exception() {
        /**
         * Returning this skips capturing the stack, which makes Ended cheap to construct once per
         * stream.
         */
        override fun fillInStackTrace(): Throwable = this
    }

    companion object {
        /**
         * This is the maximum time, in milliseconds, that raw and dictate wait for the lane to go
         * idle before giving up.
         */
        const val OUTSTANDING_WAIT_MS = 5_000L

        // Every request here takes this lane and waits for it to go idle before being sent.
        val LANE = HttpReplayManifest.Lane("pose-support-chat")
    }
}
