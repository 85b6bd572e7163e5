/*
 * Implements library pull and push over HTTP. Each method checks its arguments first and answers
 * Refused(400, "invalid") without any request when they fail. Otherwise it sends the request
 * through this instance's V2Http client via call. call rethrows cancellation and turns transport
 * errors, undecodable 2xx bodies and statuses outside 2xx and 4xx into Unavailable. A 4xx becomes
 * Refused with a code read from the body.
 */
package video.pose.app.album.library

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

/** [LibraryPort] over HTTP, running on its own `pose-library` lane. */
class HttpLibrary(
    baseUrl: String,
    credential: () -> String?,
) : LibraryPort {
    private val lane = HttpReplayManifest.Lane("pose-library")
    private val http =
        V2Http(baseUrl = baseUrl, credential = { credential().orEmpty() }, connectTimeoutMs = 10_000, readTimeoutMs = 20_000, deadlineMs = 30_000L, lane = lane)

    /**
     * after must be non-negative; for example, a valid scope with after 0 sends GET on the scope
     * path with ?after=0 and decodes the page for that scope.
     */
    override suspend fun pull(scope: String, after: Long): LibraryAnswer<LibraryPage> =
        if (!LibraryWire.validScope(scope) || after < 0) {
            LibraryAnswer.Refused(400, "invalid")
        } else {
            call("GET", "/library/${http.query(scope)}?after=$after", null) {
                LibraryJson.page(it, scope)
            }
        }

    /**
     * Empty batches and batches larger than LibraryWire.OPS_MAX never reach the network.
     */
    override suspend fun push(scope: String, ops: List<LibraryOp>): LibraryAnswer<LibraryOpsAnswer> =
        if (!LibraryWire.validScope(scope) || ops.isEmpty() || ops.size > LibraryWire.OPS_MAX) {
            LibraryAnswer.Refused(400, "invalid")
        } else {
            call("POST", "/library/${http.query(scope)}/ops", LibraryJson.opsBody(ops), LibraryJson::opsAnswer)
        }

    private suspend fun <T> call(
        method: String,
        path: String,
        body: String?,
        decode: (String) -> T,
    ): LibraryAnswer<T> {
        val response =
            try {
                http.execute(method, path, body, MAX_RESPONSE_BYTES)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                return LibraryAnswer.Unavailable
            }
        return when (response.status) {
            in 200..299 ->
                try {
                    LibraryAnswer.Ok(decode(response.body))
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    // A 2xx body that fails to decode reads as unavailable.
                    LibraryAnswer.Unavailable
                }

            in 400..499 -> {
                // A 401 whose body carries no valid code still counts as a refusal.
                val code =
                    runCatching { refusal(response.body) }.getOrNull()
                        ?: if (response.status == 401) "unauthorized" else return LibraryAnswer.Unavailable
                // Only reached with a code; for example, a 404 whose body is {} returns
                // Unavailable early from the elvis.
                LibraryAnswer.Refused(response.status, code)
            }

            else -> LibraryAnswer.Unavailable
        }
    }

    /**
     * Non-object JSON gives null, malformed JSON throws into the caller's runCatching, and the
     * code must be 1 to 64 lowercase letters, digits or underscores.
     */
    private fun refusal(text: String): String? {
        val root = Json.parseToJsonElement(text).let { it as? JsonObject } ?: return null
        return (root["code"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.takeIf {
            Regex("^[a-z0-9_]{1,64}$").matches(it)
        }
    }

    private companion object {
        /**
         * Response cap passed to execute: 4 MiB, that is 4 × 1024 × 1024 bytes.
         */
        const val MAX_RESPONSE_BYTES = 4_194_304
    }
}
