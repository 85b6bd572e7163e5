package video.pose.app.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

internal class HttpAccountClient(
    private val credential: () -> String?,
    private val lane: HttpReplayManifest.Lane,
    private val outstandingWaitMs: Long,
    private val http: V2Http,
    private val publicHttp: V2Http,
    private val principalHttp: (String) -> V2Http,
) {

    suspend fun addEmail(email: String, code: String): AccountResult<AccountState.Bound> =
        fold(ask("POST", "/account/email/add", Json.encodeToString(AddEmailBody.serializer(), AddEmailBody(email, code))), ::addEmailDecode)

    suspend fun removeEmail(email: String): AccountResult<AccountState.Bound> =
        fold(ask("POST", "/account/email/remove", Json.encodeToString(RemoveEmailBody.serializer(), RemoveEmailBody(email))), ::removeEmailDecode)

    private suspend fun ask(
        method: String,
        path: String,
        body: String?,
        expectedCredential: String? = null,
        anonymous: Boolean = false,
    ): Reply {
        // A blank credential ends the call before the lane is taken; when an expected credential
        // is given, it is checked only after the reply.
        if (!anonymous && expectedCredential == null) {
            val current = credential()
            if (current.isNullOrBlank()) return Reply.Anonymous
        }
        try {
            lane.lock()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            return Reply.Off
        }
        // The lane is released on every path; a failure while holding it yields Off.
        val response = try {
            // If the lane is not idle within outstandingWaitMs, response stays null, and the lane
            // is unlocked before Off is returned.
            val ready = withTimeoutOrNull<Unit>(outstandingWaitMs) {
                lane.idle()
            }
            if (ready == null) {
                null
            } else {
                val client = when {
                    anonymous -> publicHttp
                    expectedCredential == null -> http
                    else -> principalHttp(expectedCredential)
                }
                client.execute(method, path, body, 16384)
            }
        } catch (failure: Throwable) {
            // The original failure is rethrown after unlocking: cancellation and non-Exception
            // throwables propagate, and any other Exception becomes Off.
            try {
                lane.unlock()
                throw failure
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                return Reply.Off
            }
        }
        try {
            lane.unlock()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            return Reply.Off
        }
        if (response == null) return Reply.Off
        // A reply made for a credential that is no longer the current one is dropped.
        if (expectedCredential != null) {
            val unchanged = try {
                credential() == expectedCredential
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                false
            }
            if (!unchanged) return Reply.Off
        }
        if (response.status !in 200..299) return Reply.Status(response.status, response.body)
        return try {
            // A replacement character means the body did not decode cleanly, so it is treated like
            // any other rejected body and gives Off.
            require('\uFFFD' !in response.body)
            HttpReplayManifest.uniqueKeys(response.body)
            Reply.Body(response.body)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            Reply.Off
        }
    }

    private fun <T> fold(reply: Reply, open: (String) -> T): AccountResult<T> = when (reply) {
        is Reply.Body -> try {
            AccountResult.Ok(open(reply.text))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            AccountResult.Unreachable
        }
        is Reply.Status -> if (reply.status >= 500 || reply.status in 300..399) AccountResult.Unreachable else refusal(reply.status, reply.text)
        Reply.Off -> AccountResult.Unreachable
        Reply.Anonymous -> AccountResult.NotEnrolled
    }

    private fun refusal(status: Int, body: String): AccountResult.Refused {
        // A non-JSON body or a missing details object leaves every optional field null.
        val details = runCatching { Json.parseToJsonElement(body).jsonObject["details"] as? JsonObject }.getOrNull()
        return AccountResult.Refused(
            status,
            HttpReplayManifest.code(body),
            details?.get("attemptsLeft")?.positiveInt(),
            details?.get("retryAfterSec")?.positiveInt(),
            details?.get("email")?.shownText(),
            details?.get("googleAccount")?.shownText(),
        )
    }

    // Only a non-blank string field of at most 320 characters is shown.
    private fun JsonElement.shownText(): String? =
        (this as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
            ?.takeIf { it.isNotBlank() && it.length <= 320 }

    /**
     * Zero is accepted, and a number sent as a JSON string gives null.
     */
    private fun JsonElement.positiveInt(): Int? =
        (this as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.intOrNull?.takeIf { it >= 0 }
}
