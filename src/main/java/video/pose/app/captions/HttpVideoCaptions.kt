package video.pose.app.captions

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

/**
 * The default [VideoCaptionsRemote], riding the v2 HTTP machinery on its own
 * [HttpReplayManifest.Lane] ([LANE_NAME]), which serialises the calls. A failing
 * call is mapped to a [CaptionFetch] outcome instead of a fake caption list.
 */
class HttpVideoCaptions(
    baseUrl: String,
    credential: () -> String,
    connectTimeoutMs: Int = 5_000,
    readTimeoutMs: Int = 15_000,
    deadlineMs: Long = 20_000L,
) : VideoCaptionsRemote {

    // Client-local credential authority, with the captions lane as executor.
    private val http = V2Http(
        baseUrl,
        credential,
        connectTimeoutMs,
        readTimeoutMs,
        deadlineMs,
        lane = LANE,
    )

    override suspend fun query(video: CaptionVideo, lang: String?): CaptionFetch =
        call("/captions/query") { VideoCaptionsWire.encodeQuery(video, lang) }

    override suspend fun generate(video: CaptionVideo, lang: String?): CaptionFetch =
        call("/captions/generate") { VideoCaptionsWire.encodeGenerate(video, lang) }

    override suspend fun translate(video: CaptionVideo, lang: String?): CaptionFetch =
        call("/captions/translate") { VideoCaptionsWire.encodeTranslate(video, lang) }

    private suspend fun call(path: String, encode: () -> String): CaptionFetch {
        val body = try {
            encode()
        } catch (e: Exception) {
            // Input that cannot be encoded gets the same outcome as a 400/404, and it never takes
            // the lane.
            return CaptionFetch.Rejected
        }
        // Calls are serialised on the lane; each waits (bounded) for the lane to
        // go idle before posting, and gives up as transient when it does not.
        val resp = try {
            LANE.lock()
            try {
                // Returning here still runs the finally, so the lock is always released.
                withTimeoutOrNull(OUTSTANDING_WAIT_MS) { LANE.idle() } ?: return CaptionFetch.Transient
                // A caller cancelled during the idle wait stops here before anything is posted.
                coroutineContext.ensureActive()
                http.execute("POST", path, body, 2_097_152, 16_384)
            } finally {
                LANE.unlock()
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so it reaches the caller instead of being reported as a
            // Transient outcome by the catch below.
            throw ce
        } catch (e: Exception) {
            return CaptionFetch.Transient
        }
        // An off-state `503` is a definitive feature status, not a retriable outage.
        return when {
            resp.status in 200..299 -> try {
                CaptionFetch.Answer(VideoCaptionsWire.decodeAnswer(resp.body))
            } catch (e: Exception) {
                CaptionFetch.Transient
            }
            // A 503 whose body code is not in OFF_CODES falls through to Transient.
            resp.status == 503 && VideoCaptionsWire.decodeCode(resp.body) in OFF_CODES ->
                CaptionFetch.Unconfigured(
                    VideoCaptionsWire.decodeCode(resp.body) ?: "captions_unconfigured",
                )
            resp.status == 400 || resp.status == 404 -> CaptionFetch.Rejected
            else -> CaptionFetch.Transient
        }
    }

    companion object {
        const val LANE_NAME = "pose-video-captions"

        /** Bounded wait for the lane to go idle before a call is posted. */
        const val OUTSTANDING_WAIT_MS = 5_000L

        /** The body-level "feature is off" codes carried on a `503` that is NOT a
         *  retriable service-unhealthy outage. */
        val OFF_CODES = setOf("captions_unconfigured", "translation_unconfigured")

        /**
         * Held in the companion, so one lane and its lock serialise calls across every instance,
         * not just this one.
         */
        val LANE = HttpReplayManifest.Lane(LANE_NAME)
    }
}
