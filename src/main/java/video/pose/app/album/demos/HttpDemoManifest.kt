package video.pose.app.album.demos

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.core.interval.RunKey
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayManifestWire
import video.pose.core.media.ReplayRun

/**
 * The HTTP [DemoManifestSource]. It fetches a demo's manifest page over one
 * authenticated GET and runs on a [HttpReplayManifest.Lane], so a fetch queues
 * behind one already in flight on the same lane rather than racing it.
 *
 * [admit] is the owner gate: it is checked under the lane before the request
 * and again after it, because the owner can change while this call waits.
 */
class HttpDemoManifest(
  baseUrl: String,
  credential: () -> String?,
  private val mediaHost: String,
  private val elapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
  /**
   * The lane every manifest fetch runs on. Defaults to the shared [LANE];
   * callers may inject another lane.
   */
  private val lane: HttpReplayManifest.Lane = LANE,
) : DemoManifestSource {
  private val http =
    V2Http(baseUrl, { credential().orEmpty() }, 15_000, 30_000, 30_000L, lane = lane)

  override suspend fun page(demoId: String, after: String?, admit: () -> Boolean): DemoManifestResult {
    if (!DemoIds.demo(demoId)) return DemoManifestResult.Failed("invalid_demo")
    val query = http.query(demoId)
    val afterClause = after?.let { "?after=${http.query(it)}" } ?: ""
    val path = "/demos/$query/manifest$afterClause"
    var started = 0L
    val wire =
      try {
        lane.lock()
        try {
          // Wait a bounded time for the lane to go idle; null means it did not.
          val observed = withTimeoutOrNull(OUTSTANDING_WAIT_MS) { lane.idle() }
          if (observed == null) {
            // Admission-busy (another fetch is still in flight), not a media failure.
            return DemoManifestResult.Failed("outstanding")
          }
          // A caller cancelled during the idle wait stops here without sending a request.
          coroutineContext.ensureActive()
          if (!admit()) return DemoManifestResult.Failed("stale")
          // Taken after admission, immediately before the request, so lane waiting is not counted
          // from this start time.
          started = elapsedMs()
          http.execute("GET", path, body = null, successLimit = MAX_BODY_BYTES)
        } finally {
          // Runs on every exit, including the "outstanding" and "stale" returns and request
          // failures, so the lane is never left locked.
          lane.unlock()
        }
      } catch (cancelled: CancellationException) {
        // Rethrown before the generic catch so cancellation propagates instead of being reported
        // as "unreachable".
        throw cancelled
      } catch (_: Exception) {
        return DemoManifestResult.Failed("unreachable")
      }
    // A stale success is dropped before the status is classified.
    if (!admit()) return DemoManifestResult.Failed("stale")
    return when {
      // 404 is a tombstone, not a failure, so it is matched before the 2xx range check.
      wire.status == 404 -> DemoManifestResult.Tombstone
      wire.status !in 200..299 -> DemoManifestResult.Failed("HTTP ${wire.status}")
      else ->
        try {
          val (run, composition) = peekIdentity(wire.body, demoId) ?: return DemoManifestResult.Failed("identity")
          val page: ReplayManifestPage =
            if (composition) ReplayManifestWire.decodeComposition(wire.body, run, mediaHost, startedAtElapsedMs = started)
            else ReplayManifestWire.decode(wire.body, run, mediaHost, startedAtElapsedMs = started)
          DemoManifestResult.Page(page)
        } catch (cancelled: CancellationException) {
          throw cancelled
        } catch (_: Exception) {
          DemoManifestResult.Failed("invalid")
        }
    }
  }

  /**
   * An identity peek before full decode, so a schema-'5' composition takes its
   * own decode path and a tree with duplicate keys or a mismatched identity is
   * rejected before decode. Returns the addressed run and whether the tree is a
   * composition; null means the tree cannot be addressed at all.
   */
  private fun peekIdentity(body: String, demoId: String): Pair<ReplayRun, Boolean>? =
    try {
      // Duplicate keys are rejected before parsing, so the identity fields read below have a
      // single value.
      HttpReplayManifest.uniqueKeys(body)
      val root = Json.parseToJsonElement(body) as? JsonObject ?: return null
      // The version must be a JSON number; a quoted "5" or "3" is treated as a string and
      // rejected.
      val version = (root["v"] as? JsonPrimitive)?.takeUnless { it.isString }?.content
      val composition =
        when (version) {
          "5" -> {
            require(stringField(root, "compositionId") == demoId) { "compositionId" }
            true
          }
          "3" -> {
            // A schema-3 tree carrying compositionId is rejected rather than decoded as a plain
            // run.
            require(!root.containsKey("compositionId")) { "compositionId" }
            false
          }
          else -> throw IllegalArgumentException("v")
        }
      ReplayRun(
        owner = stringField(root, "owner"),
        key = RunKey(sessionId = stringField(root, "sessionId"), runId = stringField(root, "runId")),
      ) to composition
    } catch (_: Throwable) {
      // Any parse, duplicate-key or field failure becomes null, which page() reports as
      // "identity".
      null
    }

  private fun stringField(root: JsonObject, name: String): String {
    val element = root[name] as? JsonPrimitive
    // Numbers, booleans and JSON null are rejected, as well as absent fields.
    return if (element == null || !element.isString) throw IllegalArgumentException(name) else element.content
  }

  companion object {
    /** Bounds the wait for the lane to go idle before a fetch. */
    const val OUTSTANDING_WAIT_MS = 5_000L
    /** Upper bound on a manifest response body (3 MiB). */
    const val MAX_BODY_BYTES = 3 * 1024 * 1024
    /** Shared across every default-constructed manifest source in the process. */
    val LANE = HttpReplayManifest.Lane("pose-demo-manifest")
  }
}
