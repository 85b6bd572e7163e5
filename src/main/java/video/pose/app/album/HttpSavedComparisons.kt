/*
 * Adapts the saved-comparisons port to HTTP through one V2Http client that has fixed timeouts and
 * a named replay lane. Each call builds a request and sends it with the annotation headers plus
 * the v1 marker. The wire codec then turns a success body into the port's types. Coroutine
 * cancellation is rethrown, while other request exceptions become null.
 */
package video.pose.app.album

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import video.pose.app.account.AccountContinuityReceipt
import video.pose.app.album.annotation.annotationRequestHeaders
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

/**
 * Live HTTP adapter for saved comparisons, scoped by account.
 * Transport failures yield null; a push answered with 400/413/422 marks every op refused.
 */
class HttpSavedComparisons(
    baseUrl: String,
    credential: () -> String,
) : SavedComparisonsPort {
    private val lane = HttpReplayManifest.Lane("pose-saved-comparisons")
    /**
     * The 20-second overall deadline equals the 5,000 ms connect timeout plus the 15,000 ms read
     * timeout.
     */
    private val http = V2Http(
        baseUrl, credential, connectTimeoutMs = 5_000, readTimeoutMs = 15_000,
        deadlineMs = 20L * 1000, lane = lane,
    )

    override suspend fun push(ops: List<PushOp>, account: String): List<PushResult>? {
        val response = try {
            val body = SavedComparisonWire.pushRequest(ops, account)
            http.execute(
                "POST", "/saved-comparisons", body, MAX_BODY_BYTES,
                headers = annotationRequestHeaders() + ("X-Pose-Annotations" to "v1"),
            )
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so without this rethrow the broader
            // catch below would swallow cancellation.
            throw e
        } catch (e: Exception) {
            return null
        }
        // Checked before the 2xx test so these statuses give a per-op answer instead of null; a
        // 413, for example, gives each op the reason http_413.
        if (response.status in setOf(400, 413, 422)) {
            return ops.map { op ->
                PushResult(op.requestId, "refused", reason = "http_${response.status}")
            }
        }
        if (response.status !in 200..299) return null
        // Decoding errors caught here also become null, the same as a failed transport.
        return runCatching {
            SavedComparisonWireCodec.decodePushAnswer(response.body, account)
        }.getOrNull()
    }

    override suspend fun pull(after: Long, account: String): FeedPage? {
        val response = try {
            http.execute(
                "GET", "/" + SavedComparisonWire.pullPath(after, account), null,
                MAX_BODY_BYTES,
                headers = annotationRequestHeaders() + ("X-Pose-Annotations" to "v1"),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        if (response.status !in 200..299) return null
        return runCatching {
            SavedComparisonWireCodec.decodeFeed(response.body, account)
        }.getOrNull()
    }

    override suspend fun continuity(
        receiptId: String,
        account: String,
    ): AccountContinuityReceipt? {
        // Both values are URL-encoded, so an account or receipt containing & or = cannot alter the
        // query.
        val query = "account=" +
            URLEncoder.encode(account, "UTF-8") +
            "&continuity=" +
            URLEncoder.encode(receiptId, "UTF-8")
        val response = try {
            http.execute(
                "GET",
                "/saved-comparisons?$query",
                null,
                4096,
                headers = annotationRequestHeaders() + ("X-Pose-Annotations" to "v1"),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        // Only an exact 200 is accepted here, not the whole 2xx range. Decoding is not wrapped in
        // runCatching, so decoder exceptions reach the caller.
        if (response.status != 200) return null
        return SavedComparisonWireCodec.decodeContinuity(response.body, account, receiptId)
    }

    private companion object {
        /**
         * A 64 KiB response cap for push and pull; continuity passes its own 4096-byte limit.
         */
        const val MAX_BODY_BYTES = 65_536
    }
}
