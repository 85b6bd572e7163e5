/*
 * Sends speech transcript query, retry and again requests, plus a principal check, over an HTTP
 * client, and maps each outcome to a result value. Every request takes the shared lane lock and
 * waits up to OUTSTANDING_WAIT_MS for the lane to go idle. It checks that the reader lifetime is
 * still current before sending, after the wait and after the response. For again, it also checks
 * that the principal binding is still current. A stale check yields Abandoned, an encoding failure
 * yields Rejected before anything is sent, and transport failures yield Transient, while
 * cancellation propagates.
 */
package video.pose.app.speech

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

/**
 * The lambdas are read on every check, so a lifetime or principal change made elsewhere during a
 * request is seen by the next check.
 */
class HttpSpeechTranscripts(
    baseUrl: String,
    private val credential: () -> String?,
    private val currentLifetime: () -> SpeechReaderLifetime?,
    connectTimeoutMs: Int = 5_000,
    readTimeoutMs: Int = 15_000,
    deadlineMs: Long = 20_000L,
    private val currentPrincipal: () -> SpeechPrincipal? = { null },
) : SpeechRemote, SpeechPrincipalVerifier {

    override suspend fun query(
        sources: List<SpeechSource>,
        lifetime: SpeechReaderLifetime,
    ): SpeechFetch {
        val body = try {
            SpeechTranscriptsWire.encodeQuery(sources)
        } catch (_: Exception) {
            // A source that cannot be encoded is reported as Rejected without taking the lane or
            // contacting the server.
            return SpeechFetch.Rejected
        }
        return call("/speech/transcripts/query", body, lifetime) {
            SpeechTranscriptsWire.decodeItems(it, sources)
        }
    }

    override suspend fun retry(
        source: SpeechSource,
        lifetime: SpeechReaderLifetime,
    ): SpeechFetch {
        val body = try {
            SpeechTranscriptsWire.encodeRetry(source)
        } catch (_: Exception) {
            return SpeechFetch.Rejected
        }
        return call("/speech/transcripts/retry", body, lifetime) {
            listOf(SpeechTranscriptsWire.decodeRetry(it, source))
        }
    }

    override suspend fun verifyPrincipal(
        lifetime: SpeechReaderLifetime,
    ): SpeechPrincipalVerification {
        // Checking before locking avoids waiting on the lane for a lifetime that is already gone.
        if (currentLifetime() != lifetime) return SpeechPrincipalVerification.Abandoned
        val response: V2Http.Response? = try {
            LANE.lock()
            try {
                // Wait for outstanding work on the shared lane before asking for the principal.
                val outstanding = withTimeoutOrNull(OUTSTANDING_WAIT_MS) { LANE.idle() }
                // A null result, such as from a wait that ran out, leaves response null, which
                // becomes Transient below.
                if (outstanding == null) {
                    null
                } else {
                    // Throws if the coroutine was cancelled during the idle wait, and the catch
                    // below rethrows it.
                    currentCoroutineContext().ensureActive()
                    if (currentLifetime() != lifetime) {
                        null
                    } else {
                        http.execute(
                            method = "GET",
                            path = "/account/principal",
                            body = null,
                            successLimit = PRINCIPAL_MAX_BYTES,
                            errorLimit = 16_384,
                        )
                    }
                }
            } finally {
                // Runs on every exit, including early returns inside call, so the lane lock is
                // never left held.
                LANE.unlock()
            }
        } catch (error: CancellationException) {
            // Caught ahead of the general Exception clause so that cancellation is never reported
            // as Transient.
            throw error
        } catch (_: Exception) {
            // A transport failure only counts as Transient while the lifetime is still current;
            // otherwise the result no longer matters.
            return if (currentLifetime() == lifetime) {
                SpeechPrincipalVerification.Transient
            } else {
                SpeechPrincipalVerification.Abandoned
            }
        }
        if (currentLifetime() != lifetime) return SpeechPrincipalVerification.Abandoned
        val verified = response ?: return SpeechPrincipalVerification.Transient
        // Checked before the 2xx test. For example, a 403 gives Refused while a 500 falls through
        // to Transient.
        if (verified.status in UNAVAILABLE_STATUSES) {
            return SpeechPrincipalVerification.Refused("principal_unavailable")
        }
        if (verified.status !in 200..299) return SpeechPrincipalVerification.Transient
        val principal = try {
            SpeechTranscriptsWire.decodePrincipal(verified.body)
        } catch (_: Exception) {
            return SpeechPrincipalVerification.Refused("principal_invalid")
        }
        // A decoded principal that does not match the lifetime is refused rather than returned.
        if (!principal.matches(lifetime)) {
            return SpeechPrincipalVerification.Refused("principal_mismatch")
        }
        return SpeechPrincipalVerification.Verified(principal, lifetime)
    }

    override suspend fun again(attempt: SpeechRecognitionAttempt): SpeechFetch {
        val body = try {
            SpeechTranscriptsWire.encodeAgain(
                attempt.source,
                attempt.requestId,
                attempt.principal,
            )
        } catch (_: Exception) {
            return SpeechFetch.Rejected
        }
        // Passing the attempt's principal as the binding makes the request abandon if the current
        // principal changes to a different one.
        return call("/speech/transcripts/again", body, attempt.lifetime, attempt.principal) {
            listOf(SpeechTranscriptsWire.decodeRetry(it, attempt.source))
        }
    }

    // The client is given the same LANE that the methods here lock and wait on.
    private val http = V2Http(
        baseUrl = baseUrl,
        credential = { credential().orEmpty() },
        connectTimeoutMs = connectTimeoutMs,
        readTimeoutMs = readTimeoutMs,
        deadlineMs = deadlineMs,
        lane = LANE,
    )

    // Holds when there is no binding, when no principal is current, or when both are equal. For
    // example, binding A with current B gives false.
    private fun bindingCurrent(binding: SpeechPrincipal?): Boolean =
        binding == null || currentPrincipal().let { it == null || it == binding }

    private suspend fun call(
        path: String,
        body: String,
        lifetime: SpeechReaderLifetime,
        binding: SpeechPrincipal? = null,
        decode: (String) -> List<SpeechItem>,
    ): SpeechFetch {
        // Also stops before locking when a bound principal is already stale.
        if (currentLifetime() != lifetime || !bindingCurrent(binding)) {
            return SpeechFetch.Abandoned
        }
        val answer = try {
            LANE.lock()
            try {
                // Wait for outstanding work on the shared lane before sending the request.
                val outstanding = withTimeoutOrNull(OUTSTANDING_WAIT_MS) { LANE.idle() }
                if (outstanding == null) {
                    return SpeechFetch.Transient
                }
                currentCoroutineContext().ensureActive()
                if (currentLifetime() != lifetime || !bindingCurrent(binding)) {
                    return SpeechFetch.Abandoned
                }
                // Success bodies are capped at 2,097,152 bytes and error bodies at 16,384.
                http.execute("POST", path, body, 2_097_152, 16_384)
            } finally {
                LANE.unlock()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return SpeechFetch.Transient
        }
        // The lifetime or principal may have changed while the request was in flight, so a late
        // answer is dropped.
        if (currentLifetime() != lifetime || !bindingCurrent(binding)) {
            return SpeechFetch.Abandoned
        }
        return when {
            // A 2xx body that fails to decode is treated as Transient, not Rejected.
            answer.status in 200..299 -> try {
                SpeechFetch.Items(decode(answer.body))
            } catch (_: Exception) {
                SpeechFetch.Transient
            }
            // A 503 only becomes Unconfigured when its body's code is speech_unconfigured; any
            // other 503 ends as Transient.
            answer.status == 503 &&
                SpeechTranscriptsWire.decodeCode(answer.body) == "speech_unconfigured" ->
                SpeechFetch.Unconfigured
            answer.status == 400 || answer.status == 413 -> SpeechFetch.Rejected
            answer.status in UNAVAILABLE_STATUSES -> SpeechFetch.Unavailable
            else -> SpeechFetch.Transient
        }
    }

    companion object {
        const val LANE_NAME = "pose-speech-transcripts"
        const val PRINCIPAL_MAX_BYTES = 8_192
        const val OUTSTANDING_WAIT_MS = 5_000L
        private val UNAVAILABLE_STATUSES = setOf(401, 403, 404, 410)
        /**
         * Because LANE lives in the companion, every instance shares one lane and one lock.
         */
        val LANE = HttpReplayManifest.Lane(LANE_NAME)
    }
}
