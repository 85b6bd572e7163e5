package video.pose.app.summary

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.interval.V2Http

/**
 * Share lifecycle client for a day summary. Requests run on
 * HttpDaySummaries.LANE, so they never overlap that client's requests.
 */
class HttpSummaryShare(
    baseUrl: String,
    credential: () -> String?,
    connectTimeoutMs: Int = 5000,
    readTimeoutMs: Int = 20_000,
    deadlineMs: Long = 25_000,
) : SummaryShareRemote {
    private val http = V2Http(
        baseUrl, { credential().orEmpty() },
        connectTimeoutMs, readTimeoutMs, deadlineMs,
        lane = HttpDaySummaries.LANE,
    )

    override suspend fun share(group: String, dayStartMs: Long): SummaryShareFetch<SummaryShareLink> =
        call("/summary/share", group, dayStartMs, SummaryShareWire::decodeShare)

    override suspend fun status(group: String, dayStartMs: Long): SummaryShareFetch<SummaryShareStatus> =
        call("/summary/share/status", group, dayStartMs, SummaryShareWire::decodeStatus)

    override suspend fun stop(group: String, dayStartMs: Long): SummaryShareFetch<Boolean> =
        call("/summary/share/stop", group, dayStartMs, SummaryShareWire::decodeStop)

    private suspend fun <T> call(
        path: String,
        group: String,
        dayStartMs: Long,
        decode: (String) -> T,
    ): SummaryShareFetch<T> {
        // An unencodable group or day fails before the lane is taken, so no request is sent.
        val body = try {
            SummaryShareWire.encode(group, dayStartMs)
        } catch (_: Exception) {
            return SummaryShareFetch.Failed
        }
        val answer = try {
            val lane = HttpDaySummaries.LANE
            // Held from the idle wait through the request so no other lane user can start in
            // between.
            lane.lock()
            try {
                // Wait up to 5 s for the lane to go idle; give up if it does not.
                withTimeoutOrNull(HttpDaySummaries.OUTSTANDING_WAIT_MS) { HttpDaySummaries.LANE.idle() } ?: return SummaryShareFetch.Failed
                // Skip the request if the caller was cancelled meanwhile.
                coroutineContext.ensureActive()
                http.execute("POST", path, body, MAX_RESPONSE_BYTES, MAX_RESPONSE_BYTES, replayable = false)
            } finally {
                // Released in finally so the early return on idle timeout, a thrown error or
                // cancellation never leaves the lane locked.
                lane.unlock()
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation, including from ensureActive, propagates instead of being
            // reported as Failed by the catch below.
            throw e
        } catch (_: Exception) {
            return SummaryShareFetch.Failed
        }
        return when {
            // A 2xx body that fails to decode counts as Failed rather than throwing to the caller.
            answer.status in 200..299 -> try {
                SummaryShareFetch.Answer(decode(answer.body))
            } catch (_: Exception) {
                SummaryShareFetch.Failed
            }
            // 409 with code no_summary means there is no summary to share yet.
            answer.status == 409 &&
                SummaryShareWire.decodeCode(answer.body) == "no_summary" -> SummaryShareFetch.NoSummary
            else -> SummaryShareFetch.Failed
        }
    }

    private companion object {
        // Response size limit for every share request.
        const val MAX_RESPONSE_BYTES = 16_384
    }
}
