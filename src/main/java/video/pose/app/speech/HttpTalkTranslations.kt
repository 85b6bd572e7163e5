/*
 * Sends a translation query for a group, language and id list to the talk translations endpoint
 * and maps the outcome onto a TalkTranslationsFetch. Encoding, taking the shared lane lock,
 * waiting for the lane to go idle and the HTTP call run in that order. A 2xx reply decodes into
 * Items and a 404 becomes Off. Cancellation is rethrown, and other failures, timeouts and statuses
 * become Transient.
 */
package video.pose.app.speech

import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

/** The [TalkTranslationsRemote] client. */
class HttpTalkTranslations(
    baseUrl: String,
    credential: () -> String?,
    connectTimeoutMs: Int = 5_000,
    readTimeoutMs: Int = 15_000,
    deadlineMs: Long = 20_000L,
) : TalkTranslationsRemote {

    private val http = V2Http(
        baseUrl, { credential().orEmpty() }, connectTimeoutMs, readTimeoutMs, deadlineMs,
        lane = LANE,
    )

    override suspend fun query(group: String, lang: String, ids: List<String>): TalkTranslationsFetch {
        val body = try {
            TalkTranslationsWire.encodeQuery(group, lang, ids)
        } catch (_: Exception) {
            return TalkTranslationsFetch.Transient
        }
        // The request runs with the lane held; any failure other than cancellation is transient.
        val reply = try {
            LANE.lock()
            try {
                // Waits at most OUTSTANDING_WAIT_MS for the lane to report idle; on timeout
                // withTimeoutOrNull yields null, so no request is sent and the query ends as
                // Transient.
                val quiesced = withTimeoutOrNull(OUTSTANDING_WAIT_MS) { LANE.idle() } != null
                if (quiesced) {
                    // Checks for cancellation after the wait and before the request starts.
                    coroutineContext.ensureActive()
                    http.execute("POST", "/talk/translations/query", body, 524_288,
                        4_096, replayable = false)
                } else {
                    null
                }
            } finally {
                LANE.unlock()
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into a Transient result.
            throw e
        } catch (_: Exception) {
            return TalkTranslationsFetch.Transient
        }
        if (reply == null) return TalkTranslationsFetch.Transient
        return if (reply.status in 200..299) {
            try {
                TalkTranslationsFetch.Items(TalkTranslationsWire.decodeItems(reply.body, ids))
            } catch (_: Exception) {
                TalkTranslationsFetch.Transient
            }
        } else if (reply.status == 404) {
            TalkTranslationsFetch.Off
        } else {
            TalkTranslationsFetch.Transient
        }
    }

    companion object {
        /** How long a query waits for the lane to go idle before giving up. */
        const val OUTSTANDING_WAIT_MS = 5_000L

        /**
         * Held in the companion object, so every instance locks the same lane.
         */
        val LANE = HttpReplayManifest.Lane("pose-talk-translations")
    }
}
