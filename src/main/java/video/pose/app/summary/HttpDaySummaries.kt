package video.pose.app.summary

import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

/**
 * Non-streaming day-summary transport. One-shot POSTs:
 * `/query` + `/generate` (answers), `/list` + `/days` + `/settings`
 * (reads), `/delete` (forget). Every request serializes through the
 * shared retry lane.
 * Strict fail-closed classification: only a decodable
 * `summary_unconfigured` 503 is Unconfigured; a decodable
 * `unknown_summary_day` 404 is Gone; another 503 or an undecodable
 * success body is Transient; 409/429 and the other codes map to their
 * outcomes.
 */
class HttpDaySummaries(
    baseUrl: String,
    credential: () -> String?,
    connectTimeoutMs: Int = 5_000,
    readTimeoutMs: Int = 20_000,
    deadlineMs: Long = 25_000,
) : DaySummariesRemote {
    private val http = V2Http(
        baseUrl = baseUrl,
        credential = { credential().orEmpty() },
        connectTimeoutMs = connectTimeoutMs,
        readTimeoutMs = readTimeoutMs,
        deadlineMs = deadlineMs,
        lane = LANE,
    )

    override suspend fun query(group: String, day: SummaryDay, lang: String?): DaySummariesFetch<DaySummariesAnswer> =
        call("/summary/query", { DaySummariesWire.encodeQuery(group, day, lang) }) {
            DaySummariesWire.decodeAnswer(it)
        }

    override suspend fun generate(
        group: String,
        day: SummaryDay,
        lang: String?,
        baseVersion: Long?,
    ): DaySummariesFetch<DaySummariesAnswer> =
        call("/summary/generate", { DaySummariesWire.encodeGenerate(group, day, lang, baseVersion) }) {
            DaySummariesWire.decodeAnswer(it)
        }

    override suspend fun list(
        group: String,
        lang: String?,
        before: Long?,
        limit: Int,
        timeZone: String?,
    ): DaySummariesFetch<DaySummaryList> =
        call("/summary/list", { DaySummariesWire.encodeList(group, lang, before, limit, timeZone) }) {
            DaySummariesWire.decodeList(it)
        }

    override suspend fun days(group: String, days: List<LocalDate>, timeZone: String?): DaySummariesFetch<DaySummaryDays> =
        call("/summary/days", { DaySummariesWire.encodeDays(group, days, timeZone) }) {
            DaySummariesWire.decodeDays(it)
        }

    override suspend fun settings(group: String, auto: Boolean, timeZone: String?): DaySummariesFetch<DaySummaryDays> =
        call("/summary/settings", { DaySummariesWire.encodeSettings(group, auto, timeZone.orEmpty()) }) {
            // The response is decoded through the days path.
            DaySummariesWire.decodeDays(it)
        }

    override suspend fun delete(group: String, dayStartMs: Long): DaySummariesFetch<Boolean> =
        call("/summary/delete", { DaySummariesWire.encodeDelete(group, dayStartMs) }) {
            DaySummariesWire.decodeDeleted(it)
        }

    private suspend fun <T> call(
        path: String,
        encode: () -> String,
        decode: (String) -> T,
    ): DaySummariesFetch<T> {
        // Encoding runs before the lock is taken, so a payload that fails to encode never holds
        // the lane.
        val body = try {
            encode()
        } catch (_: Exception) {
            // A payload that cannot be encoded is a local rejection.
            return DaySummariesFetch.Rejected
        }
        // Hold the lane for the whole post and wait (bounded) for it to go
        // idle first; the lane is always released afterwards.
        val response = try {
            // The lock is taken before the idle wait, so the wait and the post happen under one
            // hold. The early Transient return below still passes through the finally unlock.
            LANE.lock()
            try {
                // If the lane is still busy after 5 s, the call returns Transient instead of
                // blocking. withTimeoutOrNull turns its timeout into null, so that case never
                // reaches the cancellation rethrow.
                withTimeoutOrNull(OUTSTANDING_WAIT_MS) { LANE.idle() }
                    ?: return DaySummariesFetch.Transient
                // If the caller was cancelled during the idle wait, this throws before any request
                // is sent.
                coroutineContext.ensureActive()
                // Response and error body limits.
                http.execute("POST", path, body, 524_288, 16 * 1024)
            } finally {
                LANE.unlock()
            }
        } catch (e: CancellationException) {
            // This must come before the catch-all below, or cancelling the caller would be
            // reported as Transient.
            throw e
        } catch (_: Exception) {
            return DaySummariesFetch.Transient
        }
        return when (response.status) {
            in 200..299 -> try {
                // A 2xx body that fails to decode is Transient, never an Answer.
                DaySummariesFetch.Answer(decode(response.body))
            } catch (_: Exception) {
                DaySummariesFetch.Transient
            }
            // Any 409 code other than summary_version_changed maps to TooLittle, including an
            // undecodable body.
            409 ->
                when (DaySummariesWire.decodeCode(response.body)) {
                    "summary_version_changed" -> DaySummariesFetch.Moved
                    else -> DaySummariesFetch.TooLittle
                }
            429 -> DaySummariesFetch.TooMany
            503 ->
                when (DaySummariesWire.decodeCode(response.body)) {
                    UNCONFIGURED -> DaySummariesFetch.Unconfigured(UNCONFIGURED)
                    else -> DaySummariesFetch.Transient
                }
            // Only the exact unknown_summary_day code maps to Gone.
            404 ->
                when (DaySummariesWire.decodeCode(response.body)) {
                    // No summary can exist for this day.
                    "unknown_summary_day" -> DaySummariesFetch.Gone
                    // Any other 404 is a rejection.
                    else -> DaySummariesFetch.Rejected
                }
            400, 403 -> DaySummariesFetch.Rejected
            // Any other reply is an unrecognized code: transient, never a
            // decoded result.
            else -> DaySummariesFetch.Transient
        }
    }

    /**
     * The companion holds a single LANE, so every instance posts through the same lane whatever
     * its base URL.
     */
    companion object {
        /** Accepted unconfigured code. */
        const val UNCONFIGURED = "summary_unconfigured"

        /** The retry lane's stable name. */
        const val LANE_NAME = "pose-day-summary"

        // Bounded wait for the lane to go idle before each POST (never forever).
        const val OUTSTANDING_WAIT_MS = 5_000L

        // The shared retry lane.
        val LANE = HttpReplayManifest.Lane(LANE_NAME)
    }
}
