/*
 * Posts one voiceover translation query and turns every outcome into a TalkTranslationsFetch. The
 * body is encoded first, then the shared lane lock is held while waiting for the lane to go idle
 * and while the request runs. A 2xx body is decoded into a single-entry map keyed by the source
 * key, 404 becomes Off, and any other status, encode, transport or decode error becomes Transient;
 * only cancellation escapes.
 */
package video.pose.app.speech

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

/**
 * Thin HTTP adapter for `POST /speech/translations/query`.
 *
 * Requests are serialized on [LANE]; any failure other than cancellation is
 * reported as [TalkTranslationsFetch.Transient].
 */
class HttpVoiceoverTranslations(
    baseUrl: String,
    credential: () -> String?,
    connectTimeoutMs: Int = 5_000,
    readTimeoutMs: Int = 15_000,
    deadlineMs: Long = 20_000L,
) : VoiceoverTranslationsRemote {

    private val http = V2Http(
        baseUrl = baseUrl,
        credential = { credential().orEmpty() },
        connectTimeoutMs = connectTimeoutMs,
        readTimeoutMs = readTimeoutMs,
        deadlineMs = deadlineMs,
        lane = LANE,
    )

    override suspend fun query(
        source: SpeechSource.Voiceover,
        lang: String,
    ): TalkTranslationsFetch {
        val body = try {
            VoiceoverTranslationsWire.encodeQuery(source, lang)
        } catch (e: Exception) {
            return TalkTranslationsFetch.Transient
        }
        val response = try {
            LANE.lock()
            try {
                // Wait a bounded time for outstanding lane work to drain.
                withTimeoutOrNull(OUTSTANDING_WAIT_MS) { LANE.idle() }
                    ?: return TalkTranslationsFetch.Transient
                // Checks cancellation after the idle wait so that a cancelled caller never starts
                // the POST.
                coroutineContext.ensureActive()
                http.execute(
                    method = "POST",
                    path = "/speech/translations/query",
                    body = body,
                    successLimit = 65_536,
                    errorLimit = 4_096,
                )
            } finally {
                // Runs on every exit from the locked block, including the early Transient return
                // when the idle wait times out.
                LANE.unlock()
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so that cancellation propagates instead of being
            // reported as Transient.
            throw e
        } catch (e: Exception) {
            return TalkTranslationsFetch.Transient
        }
        val status = response.status
        return when {
            status in 200..299 -> try {
                TalkTranslationsFetch.Items(
                    mapOf(source.key to VoiceoverTranslationsWire.decodeOne(response.body, source))
                )
            } catch (e: Exception) {
                TalkTranslationsFetch.Transient
            }
            status == 404 -> TalkTranslationsFetch.Off
            else -> TalkTranslationsFetch.Transient
        }
    }

    companion object {
        val LANE = HttpReplayManifest.Lane("pose-voiceover-translations")
        const val OUTSTANDING_WAIT_MS = 5_000L
    }
}
