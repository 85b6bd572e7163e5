package video.pose.app.album.threads

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import video.pose.app.album.annotation.annotationPrincipalHeaders
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.app.speech.SpeechPrincipal

/**
 * The [VideoThreadsRemote] seam bound to the [V2Http] transport.
 *
 * It carries request bytes and returns classified answers, with no retries
 * and no polling. A transport failure, an undecodable success body or an
 * unrecognized status is [ThreadAnswer.Unreachable]; a 4xx (other than 401,
 * 408 and 425) that decodes to a refusal is [ThreadAnswer.Refused].
 */
class HttpVideoThreads(
    baseUrl: String,
    credential: () -> String,
    internal val connectionFactory: ((URL) -> HttpURLConnection)? = null,
) : VideoThreadsRemote {

    private val lane = HttpReplayManifest.Lane("pose-video-threads")

    /**
     * Both branches build the same transport; the factory is passed only when one was supplied.
     */
    private val http =
        if (connectionFactory != null) {
            V2Http(
                baseUrl = baseUrl,
                credential = credential,
                connectTimeoutMs = 5000,
                readTimeoutMs = 15000,
                deadlineMs = 20000L,
                connectionFactory = connectionFactory,
                lane = lane,
            )
        } else {
            V2Http(
                baseUrl = baseUrl,
                credential = credential,
                connectTimeoutMs = 5000,
                readTimeoutMs = 15000,
                deadlineMs = 20000L,
                lane = lane,
            )
        }

    private suspend fun <T> call(
        p: SpeechPrincipal,
        method: String,
        path: String,
        body: String?,
        decode: (String) -> T,
    ): ThreadAnswer<T> {
        val answer =
            try {
                http.execute(method, path, body, successLimit = MAX_BODY, headers = annotationPrincipalHeaders(p))
            } catch (ce: CancellationException) {
                // Cancellation is rethrown before the generic catch so a cancelled coroutine stops
                // instead of being reported as an unreachable service; reordering these catches
                // would swallow it.
                throw ce
            } catch (_: Exception) {
                // Any other failure means the service could not be reached.
                return ThreadAnswer.Unreachable()
            }
        return classify(answer.status, answer.body, decode)
    }

    override suspend fun thread(
        p: SpeechPrincipal,
        key: VideoKey,
        scope: ThreadScope?,
        section: Section,
        beforeOrdinal: Long?,
        through: Long?,
        limit: Int,
    ): ThreadAnswer<ThreadPage> = call(p, "GET", threadPath(key, scope, section, beforeOrdinal, through, limit), null, ThreadWireCodec::page)

    override suspend fun item(
        p: SpeechPrincipal,
        key: VideoKey,
        scope: ThreadScope?,
        ref: ThreadRef,
    ): ThreadAnswer<ItemEnvelope> = call(p, "GET", itemPath(key, scope, ref), null, ThreadWireCodec::envelope)

    override suspend fun cards(
        p: SpeechPrincipal,
        scope: ThreadScope,
        after: Long,
        through: Long,
        snapshot: Boolean,
        limit: Int,
    ): ThreadAnswer<CardsPage> = call(p, "GET", cardsPath("/chat/video-threads", scope, after, through, snapshot, limit), null, ThreadWireCodec::cards)

    override suspend fun patch(
        p: SpeechPrincipal,
        body: String,
    ): ThreadAnswer<ItemEnvelope> = call(p, "PATCH", "/recordings/thread/items", body, ThreadWireCodec::envelope)

    override suspend fun delete(
        p: SpeechPrincipal,
        body: String,
    ): ThreadAnswer<ItemEnvelope> = call(p, "DELETE", "/recordings/thread/items", body, ThreadWireCodec::envelope)

    override suspend fun read(
        p: SpeechPrincipal,
        body: String,
    ): ThreadAnswer<ReadAnswer> = call(p, "POST", "/chat/video-threads/read", body, ThreadWireCodec::read)

    override suspend fun readState(
        p: SpeechPrincipal,
        scope: ThreadScope,
        after: Long,
        through: Long,
        snapshot: Boolean,
        limit: Int,
    ): ThreadAnswer<ReadStatePage> = call(p, "GET", cardsPath("/chat/video-threads/read-state", scope, after, through, snapshot, limit), null, ThreadWireCodec::readState)

    override suspend fun readAll(
        p: SpeechPrincipal,
        body: String,
    ): ThreadAnswer<ReadAllAnswer> = call(p, "POST", "/chat/video-threads/read-all", body, ThreadWireCodec::readAll)

    /**
     * cardsPath drops the leading "&" of the scope query because it opens the list. Example:
     * account "a", group "g", generation 3, after 0, through 10, limit 50 gives
     * "/chat/video-threads?account=a&group=g&generation=3&after=0&through=10&limit=50";
     * "&snapshot=1" is appended only when snapshot is true.
     */
    companion object {
        // 512 * 1024 = 524288 bytes, passed to every call as the response size cap.
        const val MAX_BODY = 512 * 1024

        // URLEncoder form-encodes a space as "+", so it is rewritten to "%20"; a literal "+" was
        // already encoded as "%2B" and is unaffected. Example: "a b" becomes "a%20b".
        private fun urlEncode(v: String): String = URLEncoder.encode(v, "UTF-8").replace("+", "%20")

        private fun keyQuery(k: VideoKey): String =
            "rider=${urlEncode(k.riderId)}&session=${urlEncode(k.sessionId)}&run=${urlEncode(k.runId)}"

        // The result starts with "&" so it can follow keyQuery directly; a null scope adds nothing
        // to the query.
        private fun scopeQuery(s: ThreadScope?): String =
            if (s == null) "" else "&account=${urlEncode(s.accountId)}&group=${urlEncode(s.group)}&generation=${s.generation}"

        /** `GET /recordings/thread` query. */
        internal fun threadPath(
            key: VideoKey,
            scope: ThreadScope?,
            section: Section,
            beforeOrdinal: Long?,
            through: Long?,
            limit: Int,
        ): String {
            // Optional bounds are omitted entirely when null instead of being sent empty.
            val before = beforeOrdinal?.let { "&beforeOrdinal=$it" } ?: ""
            val thru = through?.let { "&through=$it" } ?: ""
            return "/recordings/thread?${keyQuery(key)}${scopeQuery(scope)}&section=${section.wire}$before$thru&limit=$limit"
        }

        /** `GET /recordings/thread/item` query. */
        internal fun itemPath(
            key: VideoKey,
            scope: ThreadScope?,
            ref: ThreadRef,
        ): String =
            "/recordings/thread/item?${keyQuery(key)}${scopeQuery(scope)}&kind=${ref.kind.wire}&id=${urlEncode(ref.id)}"

        /** The credit GETs (`/chat/video-threads[/read-state]`); the scope query opens the parameter list. */
        internal fun cardsPath(
            route: String,
            scope: ThreadScope,
            after: Long,
            through: Long,
            snapshot: Boolean,
            limit: Int,
        ): String =
            "$route?${scopeQuery(scope).drop(1)}&after=$after&through=$through&limit=$limit" +
                if (snapshot) "&snapshot=1" else ""

        /** The shared status classification. */
        internal fun <T> classify(
            status: Int,
            body: String,
            decode: (String) -> T,
        ): ThreadAnswer<T> =
            when {
                // A 2xx whose body fails to decode is unreachable, not an error thrown to the
                // caller.
                status in 200..299 ->
                    runCatching { decode(body) }
                        .fold({ ThreadAnswer.Ok(it) }, { ThreadAnswer.Unreachable() })
                // Only 429 carries a value (30_000L), unlike every other unreachable case.
                status == 429 -> ThreadAnswer.Unreachable(30_000L)
                // These statuses are checked before the 4xx range so they never decode as a
                // refusal and always count as unreachable.
                status == 401 || status == 408 || status == 425 -> ThreadAnswer.Unreachable()
                // A 4xx body that does not decode as a refusal is treated as unreachable rather
                // than refused.
                status in 400..499 -> {
                    val r = ThreadWireCodec.refusal(status, body)
                    if (r != null) ThreadAnswer.Refused(r) else ThreadAnswer.Unreachable()
                }
                else -> ThreadAnswer.Unreachable()
            }
    }
}
