package video.pose.app.interval

import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import video.pose.app.album.RecordFolders
import video.pose.core.interval.V2BackendException
import video.pose.core.replication.StateBackend
import video.pose.core.replication.StateObject
import video.pose.core.replication.StateObjectKey
import video.pose.core.replication.StateSnapshotPage

/** HTTP implementation of [StateBackend] against the v2 state store. */
class HttpV2StateBackend(
  baseUrl: String,
  credential: () -> String,
  internal val connectTimeoutMs: Int = 15_000,
  internal val readTimeoutMs: Int = 30_000,
  private val countdownProtocol: Boolean = false,
  stageE: Boolean = false,
  /** Resolves the intended channel of a run plan. Identity is (session, run). */
  private val runChannel: suspend (sessionId: String, runId: String) -> String? = { _, _ -> null },
  /** Resolves the run's current session folder on this device. */
  private val runFolder: suspend (sessionId: String, runId: String) -> String? = { _, _ -> null },
  /** True when the run started as a demo run. */
  private val runDemo: suspend (sessionId: String, runId: String) -> Boolean = { _, _ -> false },
) : StateBackend {
  private val http = V2Http(
    baseUrl, credential, connectTimeoutMs, readTimeoutMs,
    countdownProtocol = countdownProtocol,
    // With stageE every exchange carries the camera-authority protocol token.
    extraHeaders = if (stageE) mapOf("X-Pose-Camera-Protocol" to "camera-authority-v1") else emptyMap(),
  )
  // PUT bodies carry every field, with nulls written explicitly.
  private val json = Json { encodeDefaults = true; explicitNulls = true }
  private fun query(value: String): String = http.query(value)

  private suspend fun request(method: String, path: String, body: String? = null, responseLimit: Int = 4 * 1024 * 1024, headers: Map<String, String> = emptyMap()): String? =
    answer(method, path, body, responseLimit, headers)?.body
  private suspend fun answer(method: String, path: String, body: String? = null, responseLimit: Int = 4 * 1024 * 1024, headers: Map<String, String> = emptyMap()): V2Http.Response? {
    val response = http.execute(method, path, body, responseLimit, headers = headers)
    // Every reply, error statuses included, must name this protocol version. The check runs before
    // any status handling, so a peer speaking another protocol never surfaces its own error.
    if (response.protocolVersion != "recording-intervals-v4") {
      throw notControlServer()
    }
    // A 304 to a snapshot GET carrying If-None-Match is passed through as is,
    // without the countdown-header requirement below.
    if (response.status == 304 && method == "GET"
      && path.startsWith("/state/objects?") && IF_NONE_MATCH in headers) return response
    if (countdownProtocol) {
      // Any 2xx must confirm the countdown protocol, otherwise the peer is not
      // a control server that understands it.
      val countShort = response.status in 200..299 && response.countdownProtocol != "countdown-short-v1"
      if (countShort) throw notControlServer()
    }
    // A 404 from the single-object read means "no record".
    if (method == "GET" && path.startsWith("/state/object?") && response.status == 404) return null
    // A 409 with code "channel_archived" to a request naming a run channel is
    // surfaced as its own exception so the caller can retry without the channel.
    if (response.status == 409 && RUN_CHANNEL_HEADER in headers) {
      // An unparsable body or a missing code yields null, and the 409 then falls to the generic
      // error below.
      val code = runCatching {
        json.parseToJsonElement(response.body).jsonObject["code"]?.jsonPrimitive?.content
      }.getOrNull()
      if (code == "channel_archived") throw V2StateArchivedChannel(V2Http.toBackendException(response))
    }

    if (response.status !in 200..299) throw V2Http.toBackendException(response)
    return response
  }


  // The peer's own status is discarded here, and the failure always reports status 0.
  private fun notControlServer(): V2BackendException =
    V2BackendException(0, "client_invalid_response")

  override suspend fun put(update: StateObject): StateObject {
    val body = json.encodeToString(StateObject.serializer(), update)
    val headers = channelHeader(update)
    val response = try {
      request("PUT", "/state/objects", body, responseLimit = 512 * 1024, headers = headers)
    } catch (refused: V2StateArchivedChannel) {
      // Without run headers the refusal passes through; otherwise the plan is
      // sent again with only the demo destination headers.
      if (headers.isEmpty()) throw refused.refusal
      // Only the demo headers survive, so a non-demo plan is resent with no headers. With no
      // channel header, a second 409 cannot raise the archived exception again.
      val reroute = headers.filterKeys {
        it == RUN_DESTINATION_HEADER || it == RUN_DEMO_FOLDER_HEADER
      }
      request("PUT", "/state/objects", body, responseLimit = 512 * 1024, headers = reroute)
    }
    val echoed = response ?: throw IllegalStateException("PUT returned no state object")
    return json.decodeFromString(StateObject.serializer(), echoed)
  }

  /** Run headers for a run plan; every other object kind gets none. A failure
   *  to resolve the channel, or the folder of a non-demo run, only drops that
   *  header instead of failing the upload. */
  private suspend fun channelHeader(update: StateObject): Map<String, String> {
    // The objectId of a run plan is a JSON object with sessionId and runId. A parse failure or a
    // missing key sends no headers.
    if (update.key.kind != "rider_plan") return emptyMap()
    val ids = try {
      val payload = json.parseToJsonElement(update.key.objectId).jsonObject
      payload.getValue("sessionId").jsonPrimitive.content to payload.getValue("runId").jsonPrimitive.content
    } catch (e: Exception) {
      return emptyMap()
    }
    // Unlike the channel and folder lookups, a failure here propagates to the caller.
    val demo = runDemo(ids.first, ids.second)
    val channel = try {
      runChannel(ids.first, ids.second)?.takeIf { CHANNEL.matches(it) }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      null
    }
    if (demo) {
      // A demo run always carries the demo destination, with its folder if valid.
      val folder = runFolder(ids.first, ids.second)?.takeIf { RecordFolders.valid(it) }
      return runHeaders(channel, folder, demo = true)
    }
    // The folder is advisory: a failure to read it must not fail the upload,
    // and an invalid id is never sent.
    val folder = try {
      runFolder(ids.first, ids.second)?.takeIf { RecordFolders.valid(it) }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      null
    }
    return runHeaders(channel, folder, demo = false)
  }

  override suspend fun snapshot(cursor: String?, limit: Int): StateSnapshotPage =
    snapshot(cursor, limit, null)

  override suspend fun snapshot(cursor: String?, limit: Int, ifNoneMatch: String?): StateSnapshotPage {
    // Out-of-range limits fail before any request is made.
    require(limit in 1..128)
    val cursorQuery = cursor?.let { "&cursor=" + query(it) } ?: ""
    val path = "/state/objects?limit=$limit$cursorQuery"
    val headers = buildMap {
      put(PEERS_ONLY_HEADER, "1")
      if (ifNoneMatch != null) put(IF_NONE_MATCH, ifNoneMatch)
    }
    // The body is null only for a single-object 404, which this path never triggers.
    val response = answer("GET", path, headers = headers) ?: throw IllegalStateException("snapshot returned no page")
    if (response.status == 304) {
      // No body; the prior page stands. A 304 with a different tag than the one
      // sent is rejected.
      if (response.etag != null && response.etag != ifNoneMatch) throw notControlServer()
      // The page reports the tag that was sent, so the caller keeps using it.
      return StateSnapshotPage(emptyList(), null, tag = ifNoneMatch, notModified = true)
    }
    val page = json.decodeFromString(StateSnapshotPage.serializer(), response.body)
    // Only a tag of modest length is kept.
    val receivedTag = response.etag?.takeIf { it.length <= 256 }
    return page.copy(tag = receivedTag)
  }

  override suspend fun get(key: StateObjectKey): StateObject? {
    val path = "/state/object?writerDeviceId=${query(key.writerDeviceId)}&kind=${query(key.kind)}&objectId=${query(key.objectId)}"
    val response = request("GET", path, responseLimit = 512 * 1024)
    // A 404, or a body of JSON null, both give null.
    return response?.let { json.decodeFromString(StateObject.serializer().nullable, it) }
  }

  companion object {
    /**
     * A resolved channel outside 1 to 128 of these characters is dropped rather than sent.
     */
    private val CHANNEL = Regex("[A-Za-z0-9_.-]{1,128}")

    private const val IF_NONE_MATCH = "If-None-Match"
    const val PEERS_ONLY_HEADER = "X-Pose-State-Peers-Only"
    const val RUN_CHANNEL_HEADER = "X-Pose-Run-Channel"
    const val RUN_DEMO_FOLDER_HEADER = "X-Pose-Run-Demo-Folder"
    const val RUN_DESTINATION_HEADER = "X-Pose-Run-Destination"
    const val RUN_FOLDER_HEADER = "X-Pose-Run-Folder"

    /**
     * Example: channel null, folder "f", demo false gives an empty map. Demo true with no channel
     * or folder gives only the destination "demo". A non-demo folder is sent only alongside a
     * channel.
     */
    fun runHeaders(channel: String?, folder: String?, demo: Boolean): Map<String, String> = buildMap {
      if (channel != null) put(RUN_CHANNEL_HEADER, channel)
      if (demo) {
        put(RUN_DESTINATION_HEADER, "demo")
        if (folder != null) put(RUN_DEMO_FOLDER_HEADER, folder)
      } else if (channel != null && folder != null) {
        put(RUN_FOLDER_HEADER, folder)
      }
    }
  }
}
