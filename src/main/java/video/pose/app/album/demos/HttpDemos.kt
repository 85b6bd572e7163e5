package video.pose.app.album.demos

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.album.library.LibraryWire
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

/**
 * Client for the demo catalogue. Every round trip runs on the replay-manifest lane
 * ("pose-demos" unless another is given), one request at a time.
 */
internal class HttpDemos(
    baseUrl: String,
    credential: () -> String,
    /**
     * Re-read before the request is sent and again before its reply is applied. A change
     * anywhere in between withholds the answer.
     */
    private val currentAuthority: () -> DemoAuthority,
    private val lane: HttpReplayManifest.Lane = LANE,
    /** The local clock, used to stamp when a request was sent and its reply received. */
    private val localClock: () -> Long = { System.currentTimeMillis() },
) : DemoCatalogue {

    private val http = V2Http(
        baseUrl = baseUrl,
        credential = credential,
        connectTimeoutMs = 10_000,
        readTimeoutMs = 20_000,
        deadlineMs = 30_000L,
        lane = lane,
    )

    /**
     * @param expectedAccountId the account the caller believes it is creating the demo
     *   under.
     */
    override suspend fun reserve(
        authority: DemoAuthority,
        id: String,
        requestId: String,
        importId: String,
        expectedAccountId: String,
        title: String,
        folderId: String?,
        sourceUrl: String?,
    ): DemoAnswer<DemoEntry.Draft> {
        // Malformed input is refused with 400 before authority or the lane is consulted.
        if (!DemoIds.demo(id) || !DemoIds.demo(requestId) || !DemoIds.importId(importId) ||
            !validFolder(folderId) || !DemoLimits.validTitle(title) ||
            !DemoLimits.validSourceUrl(sourceUrl)
        ) return DemoAnswer.Refused(400, "invalid_demo_request")

        return mutation(authority) { admit ->
            call(
                method = "PUT",
                path = "/demos/${http.query(id)}",
                body = DemoJson.reserveBody(
                    requestId, importId, expectedAccountId, title, folderId, sourceUrl,
                ),
                admit = admit,
                decode = DemoJson::draftAnswer,
            )
        }
    }

    /**
     * Offer a training run as a demo. The run's ids must each be non-empty and free of '/'.
     */
    override suspend fun reserveRun(
        authority: DemoAuthority,
        id: String,
        requestId: String,
        run: DemoRunSource,
        expectedAccountId: String,
        title: String,
        folderId: String?,
    ): DemoAnswer<DemoEntry.Draft> {
        if (!DemoIds.demo(id) || !DemoIds.demo(requestId) || !DemoLimits.validTitle(title) ||
            !validFolder(folderId) ||
            listOf(run.riderId, run.sessionId, run.runId, run.cameraId).any {
                // An empty run id, or one containing '/', refuses the whole request.
                it.isEmpty() || it.contains('/')
            }
        ) return DemoAnswer.Refused(400, "invalid_demo_request")

        return mutation(authority) { admit ->
            call(
                method = "PUT",
                path = "/demos/${http.query(id)}",
                body = DemoJson.reserveRunBody(requestId, run, expectedAccountId, title, folderId),
                admit = admit,
                decode = DemoJson::draftAnswer,
            )
        }
    }

    /** No folder is always valid; otherwise the id must pass the library's check. */
    private fun validFolder(folderId: String?): Boolean =
        folderId == null || LibraryWire.validFolderId(folderId)

    override suspend fun publish(authority: DemoAuthority, id: String): DemoAnswer<DemoEntry.Published> {
        if (!DemoIds.demo(id)) return DemoAnswer.Refused(400, "invalid_demo_request")
        return mutation(authority) { admit ->
            call(
                method = "POST",
                path = "/demos/${http.query(id)}/publish",
                body = DemoJson.publishBody(),
                admit = admit,
                decode = DemoJson::publishedAnswer,
            )
        }
    }

    override suspend fun get(id: String): DemoAnswer<DemoEntry> {
        if (!DemoIds.demo(id)) return DemoAnswer.Refused(400, "invalid_demo_request")
        // Reads skip the authority checks, so their answers are never withheld.
        return call(method = "GET", path = "/demos/${http.query(id)}", body = null, decode = DemoJson::entryAnswer)
    }

    /**
     * Runs [block] only while [captured] is still the current authority; the block gets a
     * check to repeat right before sending, and the answer is withheld if the authority
     * changed meanwhile.
     */
    private suspend fun <T> mutation(
        captured: DemoAuthority,
        block: suspend (admit: () -> Boolean) -> DemoAnswer<T>,
    ): DemoAnswer<T> {
        if (currentAuthority() != captured) return DemoAnswer.Withheld("account_changed")
        // The third check runs after the reply, so an answer that arrives after an account switch
        // is withheld even though the server acted on it.
        return block { currentAuthority() == captured }
            .let { if (currentAuthority() != captured) DemoAnswer.Withheld("account_changed") else it }
    }

    /**
     * Sends one request while holding the lane, after waiting a bounded time for the lane
     * to go idle. [admit], when given, is asked right before sending.
     */
    private suspend fun <T> call(
        method: String,
        path: String,
        body: String?,
        admit: (() -> Boolean)? = null,
        decode: (String) -> Pair<T, Long>,
    ): DemoAnswer<T> {
        // The limit is in UTF-8 bytes, not characters. For example, 5,462 three-byte characters
        // make 16,386 bytes and are refused.
        if (body != null && body.toByteArray(Charsets.UTF_8).size > DemoLimits.MAX_BODY)
            return DemoAnswer.Refused(413, "too_large")
        var sentAtMs = 0L
        val response = try {
            lane.lock()
            try {
                // The lane lock is taken before this wait, so the idle wait and the send happen
                // under one hold. If the lane is not idle within 5,000 ms the call gives up as
                // Unavailable without sending.
                if (withTimeoutOrNull(OUTSTANDING_WAIT_MS) { lane.idle() } == null) return DemoAnswer.Unavailable
                // A caller cancelled during the idle wait stops here, before anything is sent.
                coroutineContext.ensureActive()
                // This is the second of three authority checks made for a mutation. A change seen
                // here means the request is never sent.
                if (admit != null && !admit()) return DemoAnswer.Withheld("account_changed")
                // The send stamp is taken only after admission, so waiting for the lane is not
                // counted as request time.
                sentAtMs = localClock()
                http.execute(
                    method = method,
                    path = path,
                    body = body,
                    successLimit = MAX_RESPONSE_BYTES,
                )
            } finally {
                // Runs on every exit from the inner block, including the early Unavailable and
                // Withheld returns, so the lane is never left locked.
                lane.unlock()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than folded into Unavailable, so a cancelled caller
            // stops instead of seeing a transport failure.
            throw e
        } catch (_: Exception) {
            return DemoAnswer.Unavailable
        }
        val receivedAtLocalMs = localClock()
        // A non-2xx reply whose body decodes as a refusal keeps its own status. A bare 401 becomes
        // "unauthorized", and anything else is treated as transport failure.
        if (response.status !in 200..299) {
            // An explicitly refused body names itself. Anything else is transport.
            val refusal = DemoJson.refusal(response.body)
            return refusal?.let { DemoAnswer.Refused(response.status, it) }
                ?: if (response.status == 401) DemoAnswer.Refused(401, "unauthorized")
                else DemoAnswer.Unavailable
        }
        return try {
            val decoded = decode(response.body)
            DemoAnswer.Ok(decoded.first, sentAtMs, receivedAtLocalMs)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            DemoAnswer.Unavailable
        }
    }

    companion object {
        /**
         * 256 × 1024 = 262,144 bytes.
         */
        const val MAX_RESPONSE_BYTES = 256 * 1024
        const val OUTSTANDING_WAIT_MS = 5_000L
        val LANE = HttpReplayManifest.Lane("pose-demos")
    }
}
