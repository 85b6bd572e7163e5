/*
 * Publishes a demo from a recorded run in two steps: a PUT reserves a freshly minted id with the
 * body from reserveBody, then a POST publishes that id. Both requests go through call, which holds
 * the shared demo lane lock and compares the authority captured at the start with the current one,
 * dropping the reply if it changed. Replies are parsed into Answer values and mapped onto Result,
 * where failures, mismatches and unreadable bodies become Unavailable.
 */
package video.pose.app.album.demos

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import video.pose.app.interval.V2Http

/** Publishes a demo built from a recorded run: reserves it with PUT, then publishes it with POST. */
class DemoFromRun(
    baseUrl: String,
    credential: () -> String,
    private val currentAuthority: () -> DemoAuthority,
    private val mint: () -> String = DemoIds::mint,
) {
    /**
     * Refused carries either a local code or one parsed from an error body; Unavailable covers
     * transport failures, authority changes and replies that don't match the request.
     */
    sealed interface Result {
        data class Published(val demoId: String, val title: String) : Result

        data class Refused(val code: String) : Result

        data object Unavailable : Result
    }

    /**
     * Parsed server reply passed from call back to publish; null from call stands for no usable
     * reply.
     */
    sealed interface Answer {
        data class Demo(val id: String, val status: String, val title: String) : Answer

        data class Refused(val code: String) : Answer
    }

    private val http =
        V2Http(
            baseUrl,
            credential,
            10_000,
            20_000,
            30_000L,
            lane = HttpDemos.LANE,
        )

    suspend fun publish(
        run: DemoRunSource,
        title: String,
        folderId: String? = null,
    ): Result {
        val authority = currentAuthority()
        if (authority.account.isEmpty()) return Result.Refused("unauthorized")
        // The title is trimmed before it is checked, so "  Jump  " is both validated and sent as
        // "Jump".
        val cleanTitle = title.trim().takeIf(DemoLimits::validTitle) ?: return Result.Refused("invalid_demo_request")
        if (folderId != null && !FOLDER.matches(folderId)) return Result.Refused("invalid_demo_request")

        val id = mint()
        // The path uses id, while the body's requestId comes from a second mint() call, so the two
        // values differ.
        val reserve = call("PUT", "/demos/${http.query(id)}", reserveBody(mint(), authority.account, cleanTitle, folderId, run), authority)
        when (reserve) {
            null -> return Result.Unavailable
            is Answer.Refused -> return Result.Refused(reserve.code)
            is Answer.Demo -> if (reserve.id != id) return Result.Unavailable
        }
        val published = call("POST", "/demos/${http.query(id)}/publish", DemoJson.publishBody(), authority)
        return when (published) {
            null -> Result.Unavailable
            is Answer.Refused -> Result.Refused(published.code)
            is Answer.Demo -> if (id == published.id && published.status == "PUBLISHED") {
                Result.Published(id, published.title)
            } else {
                Result.Unavailable
            }
        }
    }

    // Runs one request on the shared demo lane; null when it fails or the authority changed meanwhile.
    private suspend fun call(
        method: String,
        path: String,
        body: String,
        authority: DemoAuthority,
    ): Answer? {
        val response =
            try {
                val lane = HttpDemos.LANE
                lane.lock()
                try {
                    // Checked under the lock, so no request is sent once the account has switched.
                    if (currentAuthority() != authority) return null
                    http.execute(method, path, body, HttpDemos.MAX_RESPONSE_BYTES)
                } finally {
                    lane.unlock()
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so that the generic catch below does not turn it into a
                // null result.
                throw c
            } catch (_: Exception) {
                return null
            }
        // Checked again because the authority can change while the request is in flight.
        if (currentAuthority() != authority) return null
        if (response.status !in 200..299) return DemoJson.refusal(response.body)?.let(Answer::Refused)
        return demoAnswer(response.body)
    }

    companion object {
        /**
         * Anchored, so "fld_0123456789abcdef" passes, while uppercase hex or trailing characters
         * fail.
         */
        private val FOLDER = Regex("^(cat|fld)_[0-9a-f]{16}$")

        fun reserveBody(
            requestId: String,
            account: String,
            title: String,
            folderId: String?,
            run: DemoRunSource,
        ): String =
            buildJsonObject {
                put("v", "demo-v1")
                put("requestId", requestId)
                put("expectedAccountId", account)
                put("title", title)
                // Null keys are written explicitly, so they are present in the JSON rather than
                // omitted.
                put("sourceUrl", JsonNull)
                if (folderId == null) {
                    put("folderId", JsonNull)
                } else {
                    put("folderId", folderId)
                }
                put(
                    "source",
                    buildJsonObject {
                        put("kind", "run")
                        put("riderId", run.riderId)
                        put("sessionId", run.sessionId)
                        put("runId", run.runId)
                        put("cameraId", run.cameraId)
                    },
                )
            }.toString()

        /**
         * Bad JSON, a wrong version, a missing or non-object demo, or an invalid id all throw
         * inside runCatching and yield null, which publish reports as Unavailable.
         */
        internal fun demoAnswer(text: String): Answer? =
            runCatching {
                val body = DemoJson.body(text)
                require(DemoJson.string(body, "v") == "demo-v1")
                val demo = body.getValue("demo") as JsonObject
                val id = DemoJson.string(demo, "id")
                require(DemoIds.demo(id))
                Answer.Demo(id, DemoJson.string(demo, "status"), DemoJson.string(demo, "title"))
            }.getOrNull()
    }
}
