package video.pose.app.summary

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.core.cloud.PoseApiConnection

/**
 * [SummaryChatRemote] and [ChannelFactsRemote] over HTTP: JSON envelopes
 * through the shared [V2Http] client under [LANE], plus a streamed send on
 * `/summary/chat/send` read as server-sent events, all bearer-authenticated.
 * Failures fold into [ChatFetch]; cancellation propagates.
 */
class HttpSummaryChat(
  baseUrl: String,
  private val credential: () -> String,
  private val connectionFactory: (URL) -> HttpURLConnection = PoseApiConnection::open,
  private val io: CoroutineDispatcher = Dispatchers.IO,
  private val connectTimeoutMs: Int = 10_000,
  private val streamReadTimeoutMs: Int = 30_000,
  private val streamDeadlineMs: Long = 135_000L,
) : SummaryChatRemote, ChannelFactsRemote {
  companion object {
    /**
     * Serializes the plain request-response envelopes; the streamed send
     * does not take it.
     */
    val LANE = HttpReplayManifest.Lane("pose-summary-chat")

    /**
     * How long a plain envelope waits for [LANE] to go idle before it
     * gives up as [ChatFetch.Transient].
     */
    const val OUTSTANDING_WAIT_MS = 5_000L
  }

  /**
   * Trailing slashes are dropped so `root + path` has no double slash.
   */
  private val root = baseUrl.trimEnd('/')

  private val http = V2Http(
    baseUrl,
    credential,
    connectTimeoutMs,
    20_000,
    25_000L,
    connectionFactory,
    LANE,
  )

  override suspend fun query(group: String, before: String?, limit: Int) =
    call("/summary/chat/query", { SummaryChatWire.encodeQuery(group, before, limit) }) {
      SummaryChatWire.decodeThread(it)
    }

  override suspend fun send(request: ChatSend, onEvent: suspend (ChatEvent) -> Unit): ChatFetch<Unit> {
    // A body that cannot serialize is `Rejected` before any connection opens.
    val body = try {
      SummaryChatWire.encodeSend(request)
    } catch (_: Exception) {
      return ChatFetch.Rejected
    }
    return stream("/summary/chat/send", body, onEvent)
  }

  override suspend fun clear(group: String) =
    call("/summary/chat/clear", { SummaryChatWire.encodeGroup(group) }) {}

  override suspend fun undo(group: String, actionId: String) =
    call("/summary/chat/undo", { SummaryChatWire.encodeUndo(group, actionId) }) {
      SummaryChatWire.decodeUndo(it)
    }

  override suspend fun versions(
    group: String,
    dayStartMs: Long,
    before: String?,
  ) = call("/summary/versions", { SummaryChatWire.encodeVersions(group, dayStartMs, before) }) {
    SummaryChatWire.decodeVersions(it)
  }

  override suspend fun restore(
    group: String,
    dayStartMs: Long,
    version: Long,
    baseVersion: Long,
  ) = call(
    "/summary/versions/restore",
    { SummaryChatWire.encodeRestore(group, dayStartMs, version, baseVersion) },
  ) { SummaryChatWire.decodeWrite(it) }

  override suspend fun facts(group: String): ChatFetch<List<ChannelFact>> {
    // A group that yields no path is `Rejected` without any request.
    val path = ChannelFactsWire.path(group) ?: return ChatFetch.Rejected
    // GET carries no body, so the encoder yields null.
    return call(path, { null }, method = "GET") { ChannelFactsWire.decodeFacts(it) }
  }

  override suspend fun deleteFact(group: String, id: String): ChatFetch<Unit> {
    val path = ChannelFactsWire.path(group, id) ?: return ChatFetch.Rejected
    return call(path, { null }, method = "DELETE") {}
  }

  override suspend fun restoreFact(group: String, id: String): ChatFetch<Unit> {
    val path = ChannelFactsWire.path(group, id, true) ?: return ChatFetch.Rejected
    // A POST needs a body, so an empty JSON object is sent.
    return call(path, { "{}" }) {}
  }

  /**
   * One buffered request-response under [LANE]. A body that cannot be
   * encoded is `Rejected`; a lane that stays busy past
   * [OUTSTANDING_WAIT_MS], a transport failure or an undecodable 2xx body
   * is `Transient`; other statuses go through [refusal].
   */
  private suspend fun <T> call(
    path: String,
    encode: () -> String?,
    method: String = "POST",
    decode: (String) -> T,
  ): ChatFetch<T> {
    val body = try {
      encode()
    } catch (_: Exception) {
      return ChatFetch.Rejected
    }
    val response = try {
      LANE.lock()
      try {
        // Returning here still runs the `finally`, so the lane is unlocked on every path.
        if (withTimeoutOrNull(OUTSTANDING_WAIT_MS) { LANE.idle() } == null) return ChatFetch.Transient
        // A request is not started once the caller is cancelled.
        coroutineContext.ensureActive()
        http.execute(method, path, body, 1_048_576, 16_384)
      } finally {
        LANE.unlock()
      }
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      return ChatFetch.Transient
    }
    return if (response.status in 200..299) {
      try {
        ChatFetch.Answer(decode(response.body))
      } catch (_: Exception) {
        ChatFetch.Transient
      }
    } else {
      refusal(response.status, response.body)
    }
  }

  /**
   * The streamed send. [read] runs on [io] and pushes decoded events into
   * a channel that this body relays to [onEvent] in order; the terminal
   * outcome arrives as the channel's [Ended] close cause. The whole run is
   * bounded by [streamDeadlineMs], and leaving the scope disconnects the
   * connection.
   */
  private suspend fun stream(
    path: String,
    body: String,
    onEvent: suspend (ChatEvent) -> Unit,
  ): ChatFetch<Unit> {
    val connection = try {
      // A malformed URL or a failing factory is `Transient` before any coroutine starts.
      connectionFactory(URL(root + path))
    } catch (_: Exception) {
      return ChatFetch.Transient
    }
    // Unlimited capacity lets the blocking reader `trySend` without ever waiting on a slow
    // `onEvent`.
    val events = Channel<ChatEvent>(Channel.UNLIMITED)
    val result = withTimeoutOrNull(streamDeadlineMs) {
      coroutineScope {
        // Disconnects once cancelled, which unblocks a read parked on the socket.
        val closer = launch {
          try {
            awaitCancellation()
          } finally {
            // This may run after `read` already disconnected; any failure here is ignored.
            runCatching { connection.disconnect() }
          }
        }
        val reader = launch(io) {
          try {
            events.close(Ended(read(connection, body, events)))
          } catch (failure: Throwable) {
            // Cancellation is passed on unchanged so the relay loop rethrows it. Any other
            // failure, including the `require` on a blank credential, ends the stream as
            // `Transient`.
            events.close(if (failure is CancellationException) failure else Ended(ChatFetch.Transient))
          }
        }
        // Used only if the loop ends without an `Ended` cause.
        var outcome: ChatFetch<Unit> = ChatFetch.Transient
        try {
          for (event in events) onEvent(event)
        } catch (ended: Ended) {
          outcome = ended.outcome
        }
        reader.join()
        // The closer waits forever, so `coroutineScope` returns only after this cancel. The cancel
        // also disconnects, which is harmless after `read` has already disconnected.
        closer.cancel()
        outcome
      }
    }
    // A null result means the deadline fired. The scope was then cancelled, and the closer's
    // disconnect unblocked any parked read.
    return result ?: ChatFetch.Transient
  }

  /**
   * The streamed body: send the request, validate the reply shape, and
   * push decoded events to [events]. `readTimeout` is per read, so a
   * stream that keeps events flowing may run as long as it needs.
   */
  private fun read(
    connection: HttpURLConnection,
    body: String,
    events: Channel<ChatEvent>,
  ): ChatFetch<Unit> {
    val bearer = credential()
    // This throws `IllegalArgumentException`, not `IOException`, so it passes these catches. The
    // `finally` still disconnects, and the reader folds it to `Transient`.
    require(bearer.isNotBlank()) { "missing device credential" }
    // A 3xx is not followed, so it reaches `refusal` and becomes `Transient`.
    connection.instanceFollowRedirects = false
    connection.connectTimeout = connectTimeoutMs
    connection.readTimeout = streamReadTimeoutMs
    connection.requestMethod = "POST"
    connection.useCaches = false
    connection.setRequestProperty("Authorization", "Bearer $bearer")
    connection.setRequestProperty("Accept", "text/event-stream")
    connection.setRequestProperty("Content-Type", "application/json")
    connection.setRequestProperty(
      "X-Pose-Control-Protocol",
      "recording-intervals-v4",
    )
    connection.doOutput = true
    return try {
      connection.outputStream.use { it.write(body.toByteArray()) }
      val status = connection.responseCode
      if (status !in 200..299) {
        // The error body is read only up to 16 KiB.
        val reply = connection.errorStream.use { stream ->
          if (stream == null) "" else {
            val out = ByteArrayOutputStream()
            val part = ByteArray(4096)
            while (out.size() < 16_384) {
              val read = stream.read(part)
              if (read < 0) break
              out.write(part, 0, read)
            }
            String(out.toByteArray())
          }
        }
        return refusal(status, reply)
      }
      // A 2xx that is not an event stream is not an answer.
      val kind = connection.contentType?.orEmpty().orEmpty()
      if (!kind.startsWith("text/event-stream")) return ChatFetch.Transient
      connection.inputStream.bufferedReader().use { reader ->
        SseReader(reader).forEach { name, data ->
          // An event that fails to decode is skipped, not fatal.
          val event = try {
            SummaryChatWire.decodeEvent(name, data)
          } catch (_: Exception) {
            null
          }
          // The `true` returned for `Done` or `Error` ends `forEach`, and the body ends as an
          // `Answer`.
          if (event != null) events.trySend(event)
          // Stop reading at the terminal event.
          event is ChatEvent.Done || event is ChatEvent.Error
        }
      }
      ChatFetch.Answer(Unit)
    } catch (_: SocketTimeoutException) {
      ChatFetch.NoResponse
    } catch (_: IOException) {
      ChatFetch.Transient
    } finally {
      connection.disconnect()
    }
  }

  /**
   * The stream's terminal outcome, carried out of the reader as the
   * channel's close cause. Stack-free: it is the body finishing, not an
   * error.
   */
  private class Ended(val outcome: ChatFetch<Unit>) : Exception() {
    /**
     * Skipping stack capture keeps the per-stream close cause cheap.
     */
    override fun fillInStackTrace(): Throwable = this
  }

  /**
   * Folds a non-2xx status into [ChatFetch]. A 503 is `Disabled` only when
   * the body carries the unconfigured code; otherwise it is `Transient`.
   */
  private fun <T> refusal(status: Int, body: String): ChatFetch<T> = when (status) {
    400, 403, 404 -> ChatFetch.Rejected
    409 -> SummaryChatWire.decodeConflict(body)
    429 -> ChatFetch.TooMany
    // Any other 503 body, including one that fails to carry the code, stays `Transient`.
    503 -> if (SummaryChatWire.decodeCode(body) == "summary_chat_unconfigured") ChatFetch.Disabled else ChatFetch.Transient
    else -> ChatFetch.Transient
  }
}
