/*
 * Fetches pages of recorded runs from an HTTP album service, and looks up which cameras
 * contributed to one run. Each page call builds a query from the fixed limit, the opaque cursor
 * and a channel. It waits for the shared lane to go idle, sends the request, maps status and body
 * to a RunListAnswer, and logs one line. A decoded page goes to the observer hooks in a fixed
 * order. Its next cursor is stored in cursorChannels with the channel used, so the call that
 * continues with that cursor stays on the same channel.
 */
package video.pose.app.album

import android.util.Log
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import video.pose.app.album.threads.VIDEO_THREADS_HEADER
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.core.album.AlbumRunListPage
import video.pose.core.album.AlbumRunListPort
import video.pose.core.album.AlbumRunListWire
import video.pose.core.album.RunListAnswer
import video.pose.core.cloud.PoseApiConnection

/**
 * The [AlbumRunListPort] backed by `GET /recordings/runs`. Opaque cursors are held in memory
 * only, together with the channel of the page that issued them.
 *
 *  - `2xx` decodes through [AlbumRunListWire]; a page with a `next` cursor means more runs
 *    exist.
 *  - `400 invalid_cursor` maps to [RunListAnswer.InvalidCursor].
 *  - `503 album_index_not_ready` maps to [RunListAnswer.NotReady].
 *  - anything else is [RunListAnswer.Unreachable].
 *
 * Only https to an approved host, or http to numeric loopback when allowed, is accepted.
 * Requests share [lane] with other callers and give up when it stays busy for
 * [outstandingWaitMs].
 */
class HttpAlbumRunList(
    baseUrl: String,
    credential: () -> String?,
    connectTimeoutMs: Int = 15_000,
    readTimeoutMs: Int = 30_000,
    deadlineMs: Long = 30_000L,
    allowLoopback: Boolean = false,
    private val lane: HttpReplayManifest.Lane = LANE,
    private val outstandingWaitMs: Long = 2_000L,
    private val limit: Int = AlbumRunListWire.DEFAULT_LIMIT,
    connection: (URL) -> HttpURLConnection =
        { PoseApiConnection.open(it) },
    private val onAuthentication: suspend (Boolean) -> Unit = {},
    private val onPage: (AlbumRunListPage) -> Unit = {},
    // Hooks for the app-owned current channel and for follow-up work on decoded pages.
    private val channel: () -> String? = { null },
    private val onChannelPage: suspend (String, AlbumRunListPage) -> Unit = { _, _ -> },
    private val onLastPage: (String?) -> Unit = {},
    private val prepareFirstPage: suspend (AlbumRunListPage) -> Unit = {},
) : AlbumRunListPort {

    // Page calls and lookups both go through this one client, built once in init.
    private val http: V2Http

    // App-owned channel captured from the successful response page that issued each opaque
    // cursor.
    private val cursorChannels = ConcurrentHashMap<String, String>()

    init {
        val origin = URI(baseUrl)
        require(
            origin.userInfo == null && origin.rawQuery == null && origin.fragment == null &&
                (origin.scheme == "https" &&
                    HttpReplayManifest.approved(origin.host) ||
                    allowLoopback && origin.scheme == "http" && origin.host == "127.0.0.1"
                    )
        )
        // The limit is checked once here, so every query sends a value between 1 and MAX_LIMIT.
        require(limit in 1..AlbumRunListWire.MAX_LIMIT)
        // A null credential becomes an empty string on each request, and these headers plus
        // VIDEO_THREADS_HEADER go out with every call.
        http = V2Http(
            baseUrl,
            { credential().orEmpty() },
            connectTimeoutMs,
            readTimeoutMs,
            deadlineMs,
            connection,
            lane,
            extraHeaders = mapOf(
                "X-Pose-Album-Lifecycle" to "v1",
                "X-Pose-Media" to "v1",
                "X-Pose-File-Import" to "v1",
                "X-Pose-Poster" to "v1",
                "X-Pose-Run-Ordinal" to "v1",
                "X-Pose-Frames" to "v1",
            ) + VIDEO_THREADS_HEADER,
        )
    }

    // after is null for the first page; otherwise it is a cursor taken from an earlier page's
    // next.
    override suspend fun page(after: String?): RunListAnswer {
        // The current channel, or null when it is unavailable or malformed.
        fun now(): String? = runCatching { channel() }
            .getOrNull()
            ?.takeIf { CHANNEL.matches(it) }
        // A continued walk keeps the channel recorded with its cursor.
        val walkChannel = if (after == null) now()
            else (cursorChannels.remove(after) ?: now().orEmpty()).ifEmpty { null }
        // A first page uses the current channel. A known cursor removes its entry and uses the
        // stored channel; a stored empty string means the walk had no channel, so none is sent. A
        // cursor not in the map falls back to the current channel. With limit 20, cursor c1 and
        // stored channel main, the query is limit=20&after=c1&channel=main, with each value passed
        // through http.query.
        val query = buildString {
            append("limit=").append(limit)
            if (after != null) append("&after=").append(http.query(after))
            if (walkChannel != null) append("&channel=").append(http.query(walkChannel))
        }
        val started = System.nanoTime()
        val first = after == null
        val response = try {
            // The lock is taken before the idle wait and the request, and the finally releases it
            // on every path, including the early busy return. If the lane is still busy after
            // outstandingWaitMs, nothing is sent and the answer is Unreachable.
            lane.lock()
            try {
                if (withTimeoutOrNull(outstandingWaitMs) { lane.idle() } == null) {
                    logPage(first, null, started, "lane_busy")
                    return RunListAnswer.Unreachable
                }
                http.execute("GET", "/recordings/runs?$query", null, AlbumRunListWire.MAX_BODY_BYTES)
            } finally {
                lane.unlock()
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is logged and rethrown so the coroutine still ends as cancelled. Any
            // other transport failure becomes Unreachable and is logged by exception class name
            // only.
            logPage(first, null, started, "cancelled")
            throw cancelled
        } catch (failure: Exception) {
            logPage(first, null, started, "transport:" + failure.javaClass.simpleName)
            return RunListAnswer.Unreachable
        }
        // The error code is read only from non-2xx bodies.
        val code = if (response.status in 200..299) {
            null
        } else {
            HttpReplayManifest.code(response.body)
        }
        // Failed authentication is reported here, before decoding. Success is reported only from
        // decodeAnswer, once a page is accepted.
        if (response.status == 401) onAuthentication(false)
        // A one-slot holder that decodeAnswer fills with the reason a 2xx body was refused; it is
        // used only for the log.
        val refusal = arrayOfNulls<String>(1)
        val answer = decodeAnswer(response, code, after, walkChannel, refusal)
        val outcome = when (answer) {
            is RunListAnswer.Page ->
                "page items=${answer.page.items.size} more=${answer.page.next != null}"
            is RunListAnswer.NotReady -> "not_ready"
            RunListAnswer.InvalidCursor -> "invalid_cursor"
            // An Unreachable answer with a 2xx status means the body was refused, for example
            // refused:body:IllegalArgumentException. Otherwise only a code in KNOWN_CODES is
            // appended: 429 with rate_limited logs status:rate_limited, and an unknown code logs
            // just status.
            RunListAnswer.Unreachable ->
                if (response.status in 200..299) {
                    "refused:" + (refusal[0] ?: "?")
                } else {
                    "status" + (code?.takeIf { it in KNOWN_CODES }
                        ?.let { ":$it" }
                        ?: "")
                }
        }
        logPage(first, response.status, started, outcome)
        return answer
    }

    // The two known error codes are checked first, and any other non-2xx status is Unreachable. A
    // 2xx body must pass the body checks and decoding before any hook runs.
    private suspend fun decodeAnswer(
        response: V2Http.Response,
        code: String?,
        after: String?,
        walkChannel: String?,
        refusal: Array<String?>,
    ): RunListAnswer {
        // stage records which step was running when a failure occurred, so the refusal reads body,
        // decode or observe.
        var stage = "body"
        if (response.status == 400 && code == "invalid_cursor")
            return RunListAnswer.InvalidCursor
        if (response.status == 503 && code == "album_index_not_ready")
            return RunListAnswer.NotReady()
        if (response.status !in 200..299) return RunListAnswer.Unreachable
        try {
            // Refuse bodies carrying replacement characters.
            require('\uFFFD' !in response.body)
            // An exception from uniqueKeys, like a replacement character failing the require
            // above, counts as a body refusal.
            HttpReplayManifest.uniqueKeys(response.body)
            stage = "decode"
            val decoded = AlbumRunListWire.decode(response.body)
            stage = "observe"
            // Observer failures never refuse the page.
            runCatching { onPage(decoded) }
            // The hooks run in order: onPage for every page, prepareFirstPage only for a first
            // page, then onChannelPage when a channel was used. Their exceptions are swallowed,
            // but cancellation from the suspending hooks is rethrown.
            if (after == null) {
                try {
                    prepareFirstPage(decoded)
                } catch (observed: CancellationException) {
                    throw observed
                } catch (ignored: Exception) {
                }
            }
            if (walkChannel != null) {
                try {
                    onChannelPage(walkChannel, decoded)
                } catch (observed: CancellationException) {
                    throw observed
                } catch (ignored: Exception) {
                }
            }
            // A page without next ends the walk and reports its channel to onLastPage. Otherwise
            // the cursor is stored, with an empty string for no channel, since ConcurrentHashMap
            // rejects null values.
            if (decoded.next == null) {
                runCatching { onLastPage(walkChannel) }
            } else {
                // Keep this memory bounded.
                if (cursorChannels.size > 64) cursorChannels.clear()
                // Once the map holds more than 64 entries it is emptied before the new cursor is
                // stored. Older cursors then fall back to the current channel.
                cursorChannels[decoded.next] = walkChannel.orEmpty()
            }
            val result = RunListAnswer.Page(decoded)
            // Success is reported only after every hook and the cursor bookkeeping have run.
            onAuthentication(true)
            return result
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            // Only short alphabetic decode reasons are kept for the log.
            val reason = throwable.message?.takeIf {
                stage == "decode" &&
                    throwable.javaClass == IllegalArgumentException::class.java &&
                    REASON.matches(it)
            }
            // The message is kept only for a plain IllegalArgumentException raised during decode,
            // and only if it is 1 to 24 letters.
            refusal[0] = stage + ":" + throwable.javaClass.simpleName +
                reason?.let { ":$it" }.orEmpty()
            return RunListAnswer.Unreachable
        }
    }

    // A logging failure is swallowed, so it never changes the answer. status is logged as - when
    // no response arrived.
    private fun logPage(first: Boolean, status: Int?, started: Long, outcome: String) {
        runCatching {
            Log.i(
                LOG_TAG,
                "runs_page first=" + first + " status=" + (status ?: "-") +
                    " ms=" + ((System.nanoTime() - started) / 1_000_000) +
                    " outcome=" + outcome,
            )
        }
    }

    // Looks up the cameras that contributed to one run; the answer must echo the requested
    // session and run.
    suspend fun one(
        channel: String,
        sessionId: String,
        runId: String,
    ): RunLookup {
        // Invalid input returns Missing without sending a request. Unlike the page pattern, this
        // channel pattern also allows a colon.
        if (!LOOKUP_CHANNEL.matches(channel) || sessionId.isEmpty() || runId.isEmpty()) {
            return RunLookup.Missing
        }
        val query = buildString {
            append("channel=").append(http.query(channel))
                .append("&sessionId=").append(http.query(sessionId))
                .append("&runId=").append(http.query(runId))
        }
        val response = try {
            lane.lock()
            try {
                // A busy lane or a transport failure returns Unreachable with no log line, and the
                // body is capped at 262_144 bytes.
                if (withTimeoutOrNull(outstandingWaitMs) { lane.idle() } == null) {
                    return RunLookup.Unreachable
                }
                http.execute("GET", "/recordings/run?$query", null, 262_144)
            } finally {
                lane.unlock()
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (ignored: Exception) {
            return RunLookup.Unreachable
        }
        // Only 404 means the run does not exist; every other non-2xx status is Unreachable.
        if (response.status == 404) return RunLookup.Missing
        if (response.status !in 200..299) return RunLookup.Unreachable

        // A missing or non-primitive field fails the cast, and a non-string primitive fails the
        // require; both end as Unreachable below.
        fun text(o: JsonObject, k: String): String {
            val primitive = o[k] as JsonPrimitive
            require(primitive.isString)
            return primitive.content
        }

        return try {
            val item = (Json.parseToJsonElement(response.body) as JsonObject)["item"] as JsonObject
            // The answer must echo the requested session and run, otherwise the lookup is
            // Unreachable.
            require(
                text(item, "sessionId") == sessionId &&
                    text(item, "runId") == runId,
            )
            // Each contribution must be an object with a string cameraId. Empty ids are dropped
            // and duplicates removed in first-seen order, so a, b, a and an empty id yield a, b.
            val cameras = (item["contributions"] as JsonArray).map {
                text(it as JsonObject, "cameraId")
            }
            RunLookup.Found(cameras.filter { it.isNotEmpty() }.distinct())
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (ignored: Exception) {
            RunLookup.Unreachable
        }
    }

    companion object {
        const val LOG_TAG = "PoseMedia"

        // Error codes logged verbatim; anything else collapses to the bare status.
        private val KNOWN_CODES = setOf(
            "invalid_cursor", "album_index_not_ready", "unauthorized", "forbidden",
            "not_found", "rate_limited",
        )
        /**
         * Limits the decode messages kept in the log to 1 to 24 ASCII letters.
         */
        private val REASON = Regex("""[A-Za-z]{1,24}""")
        /**
         * The lane used by instances constructed without one.
         */
        val LANE = HttpReplayManifest.Lane("pose-album-runs")
        val LOOKUP_LANE = HttpReplayManifest.Lane("pose-album-run-lookup")
        /**
         * A current channel that does not match this pattern is treated as absent, so no channel
         * parameter is sent.
         */
        private val CHANNEL = Regex("[A-Za-z0-9_.-]{1,128}")
        private val LOOKUP_CHANNEL = Regex("[A-Za-z0-9_.:-]{1,128}")
    }
}
