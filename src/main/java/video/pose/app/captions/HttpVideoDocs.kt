package video.pose.app.captions

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

/**
 * Transport for the video docs: a dedicated [V2Http] lane with
 * configurable timeouts and the [VideoDocsWire] codec on the boundary.
 *
 * Classification:
 *  - a 2xx whose body will not parse → [VideoDocsFetch.Unreadable];
 *  - 503 `docs_unconfigured`/`translation_unconfigured` →
 *    [VideoDocsFetch.Unconfigured];
 *  - 400/404, or a request that cannot be encoded →
 *    [VideoDocsFetch.Rejected];
 *  - any other status, a lane that does not go idle in time and every
 *    transport fault → [VideoDocsFetch.Transient].
 *
 * Tolerated disagreements of a successful decode are reported.
 */
class HttpVideoDocs(
    baseUrl: String,
    credential: () -> String,
    connectTimeoutMs: Int = 5_000,
    readTimeoutMs: Int = 20_000,
    deadlineMs: Long = 25_000,
) : VideoDocsRemote {

    private val http = V2Http(
        baseUrl = baseUrl,
        credential = credential,
        connectTimeoutMs = connectTimeoutMs,
        readTimeoutMs = readTimeoutMs,
        deadlineMs = deadlineMs,
        lane = LANE,
    )

    override suspend fun query(video: CaptionVideo, lang: String?): VideoDocsFetch =
        call("/docs/query") { VideoDocsWire.encodeQuery(video, lang) }

    override suspend fun generate(video: CaptionVideo, lang: String?): VideoDocsFetch =
        call("/docs/generate") { VideoDocsWire.encodeGenerate(video, lang) }

    /**
     * Encodes the request, then holds the lane's lock while waiting for the
     * lane to go idle; a lane still busy after [OUTSTANDING_WAIT_MS] yields
     * [VideoDocsFetch.Transient] without sending anything.
     */
    private suspend fun call(path: String, encode: () -> String): VideoDocsFetch {
        // Encoding runs before the lane lock is taken, so a request that cannot be encoded never
        // waits on or occupies the shared lane.
        val body = try {
            encode()
        } catch (_: Exception) {
            return VideoDocsFetch.Rejected // structurally unsendable = poison
        }
        val answer = try {
            val lane = LANE
            lane.lock()
            try {
                // A null here means the lane stayed busy for OUTSTANDING_WAIT_MS; nothing has been
                // sent, so the question can be asked again later.
                withTimeoutOrNull(OUTSTANDING_WAIT_MS) { LANE.idle() }
                    ?: return VideoDocsFetch.Transient // busy lane holds the ask
                // Stops a caller cancelled during the wait from starting the POST.
                currentCoroutineContext().ensureActive()
                http.execute(
                    "POST",
                    path,
                    body,
                    successLimit = 2 * 1024 * 1024,
                    errorLimit = 16 * 1024,
                )
            } finally {
                // The lock is released in every outcome: the early Transient return, cancellation
                // and transport errors.
                lane.unlock()
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the general catch, which would otherwise turn it
            // into Transient and hide it from the caller.
            throw cancelled
        } catch (_: Exception) {
            return VideoDocsFetch.Transient
        }
        return when (answer.status) {
            in 200..299 -> {
                val violations = ArrayList<String>()
                try {
                    val decoded = VideoDocsFetch.Answer(
                        VideoDocsWire.decodeAnswer(answer.body, violations),
                    )
                    if (violations.isNotEmpty()) {
                        // The log line gives the full count but only the first 8 violations.
                        report("$path tolerated ${violations.size}: ${violations.take(8).joinToString(" ")}")
                    }
                    decoded
                } catch (readMe: Exception) {
                    // Only the body length, the exception type and the
                    // failing path are reported, never the payload itself.
                    val at = (readMe as? VideoDocsDecodeException)?.path ?: "?"
                    report(
                        "$path unreadable ${answer.status} bytes=${answer.body.length} ${readMe.javaClass.simpleName} at $at",
                    )
                    VideoDocsFetch.Unreadable
                }
            }
            // Only a 503 whose body code is in OFF_CODES counts as unconfigured; any other 503
            // falls through to Transient.
            503 if VideoDocsWire.decodeCode(answer.body) in OFF_CODES ->
                VideoDocsFetch.Unconfigured(VideoDocsWire.decodeCode(answer.body) ?: "docs_unconfigured")
            400, 404 -> VideoDocsFetch.Rejected
            else -> VideoDocsFetch.Transient // other 503s, 429, 401/403: it stays queued
        }
    }

    companion object {
        const val LANE_NAME = "pose-video-docs"

        const val LOG_TAG = "PoseVideoDocs"

        /** How long a question waits for its lane to go idle. */
        const val OUTSTANDING_WAIT_MS = 5_000L

        /** 503 codes that mark the service as unconfigured. */
        val OFF_CODES = setOf("docs_unconfigured", "translation_unconfigured")

        /**
         * LANE lives in the companion, so every instance shares one lane and its lock.
         */
        val LANE = HttpReplayManifest.Lane(LANE_NAME)

        /** The diagnostic sink, writing to logcat; replaceable. */
        internal var report: (String) -> Unit = { line ->
            runCatching { Log.w(LOG_TAG, line) }
        }
    }
}
