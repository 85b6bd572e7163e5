/*
 * Client for a review-creation admission endpoint: it reserves an admission, accepts an import
 * assertion for it, or resolves a run key into a receipt. Each public call checks its inputs,
 * builds a JSON body and hands it to ask. ask checks that the caller's principal and bearer are
 * still current, builds a V2Http client, locks the shared replay lane, waits for the lane to go
 * idle, posts, unlocks, and checks currency again before decoding. The companion decoders demand
 * exact key sets and typed values, so a malformed response becomes Unknown rather than an
 * exception. Outcomes come back as Ok, Refused, Stale or Unknown, and coroutine cancellation
 * always propagates.
 */
package video.pose.app.album.review

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.chat.state.AccountCommitFence
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.core.cloud.PoseApiConnection

internal class ReviewCreationHttp(
    private val baseUrl: String,
    private val credential: () -> String?,
    private val currentPrincipal: () -> ReviewPrincipal,
    private val lane: HttpReplayManifest.Lane = HttpReplayManifest.Lane("pose-review-creation"),
    private val deadlineMs: Long = 15_000,
    allowLoopback: Boolean = false,
    private val connection: (URL) -> HttpURLConnection = PoseApiConnection::open,
) : ReviewCreationRemote {
    init {
        val uri = URI(baseUrl)
        require(
            uri.userInfo == null && uri.rawQuery == null && uri.fragment == null &&
                (uri.scheme == "https" && HttpReplayManifest.approved(uri.host) ||
                    allowLoopback && uri.scheme == "http" && uri.host == "127.0.0.1"),
        )
    }

    override suspend fun reserve(
        scope: ReviewChannelScope,
        kind: String,
        purpose: String?,
        sessionId: String?,
    ): ReviewCreationAnswer<ReviewCreationAdmission> {
        // Only two combinations pass: a recording with purpose "recording" and a session id, or a
        // review import with purpose "normal-review" and no session id. Anything else throws to
        // the caller before any network work.
        require(kind == "recording" && purpose == "recording" && sessionId != null || kind == "review_import" && purpose == "normal-review" && sessionId == null)
        val body = buildJsonObject {
            put("v", 1)
            put("kind", kind)
            put("purpose", purpose)
            put("expectedPrincipal", ReviewCreationWire.principal(scope.principal))
            put("channel", buildJsonObject {
                put("channelId", scope.channelId)
                put("generation", scope.generation)
            })
            // sessionId is written as an explicit JSON null so the key is present in every body.
            put("sessionId", sessionId?.let { JsonPrimitive(it) } ?: JsonNull)
        }
        // An empty suffix posts to the bare "/review/creation-admissions" path.
        return ask("", body, scope.principal) { root ->
            shape(root, "v", "admission")
            require(number(root, "v") == 1L)
            val item = obj(root, "admission")
            shape(item, "receiptId", "kind", "purpose", "key", "importId", "creator", "channel")
            val creator = obj(item, "creator")
            shape(creator, "deviceId", "accountId", "bindingVersion")
            val channel = obj(item, "channel")
            shape(channel, "channelId", "generation")
            // Device, account and binding version come from the server, but identityEpoch is
            // copied from the caller's principal because the response carries none. A JSON null
            // importId decodes to null.
            val decoded = ReviewCreationAdmission(
                id(item, "receiptId"),
                text(item, "kind"),
                text(item, "purpose"),
                readKey(obj(item, "key")),
                if (item["importId"] == JsonNull) null else id(item, "importId"),
                ReviewPrincipal(
                    id(creator, "deviceId"),
                    id(creator, "accountId"),
                    positive(creator, "bindingVersion"),
                    scope.principal.identityEpoch,
                ),
                id(channel, "channelId"),
                positive(channel, "generation"),
            )
            // The server must echo the requested scope, kind and purpose, and for recordings the
            // key's session. A mismatch throws inside decode, and ask turns that into Unknown.
            require(
                decoded.matches(scope) && decoded.kind == kind && decoded.purpose == purpose &&
                    (sessionId == null || decoded.key.sessionId == sessionId),
            )
            decoded
        }
    }

    override suspend fun accept(
        admission: ReviewCreationAdmission,
        assertion: JsonObject,
        attempt: ReviewPrincipal,
    ): ReviewCreationAnswer<ReviewCreationReceipt> {
        // Only review imports can be accepted, and only by the same device, account and binding
        // version that created the admission; identityEpoch is not compared.
        require(admission.kind == "review_import" && sameBinding(attempt, admission.creator))
        // The assertion must equal the one rebuilt from the admission and its import digest
        // exactly.
        require(assertion == ReviewCreationWire.assertion(admission, ReviewCreationWire.importDigest(admission)))
        val body = buildJsonObject {
            put("v", 1)
            put("expectedPrincipal", ReviewCreationWire.principal(attempt))
            put("assertion", assertion)
        }
        return ask("/accept", body, attempt) { root ->
            decodeReceipt(root).also {
                // The receipt must echo every admission field, and its creationDigest must equal
                // the import digest.
                require(matches(it, admission, ReviewCreationWire.importDigest(admission)))
            }
        }
    }

    override suspend fun resolve(
        key: ReviewRunKey,
        attempt: ReviewPrincipal,
    ): ReviewCreationAnswer<ReviewCreationReceipt> {
        val body = buildJsonObject {
            put("v", 1)
            put("key", ReviewCreationWire.key(key))
        }
        // The receipt is taken only if its key equals the one asked for.
        return ask("/resolve", body, attempt) { root ->
            decodeReceipt(root).also { require(it.key == key) }
        }
    }

    private suspend fun <T> ask(
        suffix: String,
        body: JsonObject,
        attempt: ReviewPrincipal,
        decode: (JsonObject) -> T,
    ): ReviewCreationAnswer<T> {
        // Throws IllegalStateException if this thread holds the AccountCommitFence monitor, since
        // the rest of the method suspends and waits on network I/O.
        check(!Thread.holdsLock(AccountCommitFence.monitor))
        val bearer = try {
            // A changed principal gives Stale before anything is sent. A null or blank credential,
            // or an exception from either provider, gives Unknown.
            if (currentPrincipal() != attempt) return ReviewCreationAnswer.Stale
            credential()?.takeIf { it.isNotBlank() } ?: return ReviewCreationAnswer.Unknown
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return ReviewCreationAnswer.Unknown
        }
        val payload = body.toString()
        // The body is capped at 16 KiB of UTF-8; a larger one throws to the caller instead of
        // becoming an answer.
        require(payload.toByteArray(Charsets.UTF_8).size <= 16 * 1024)
        // The lane is locked only once the client is built. If building or locking throws, the
        // answer is Unknown while the caller is still current, else Stale.
        val http = try {
            V2Http(
                baseUrl,
                {
                    // V2Http asks this supplier for the bearer and fails it if the principal or
                    // credential has changed since this call began.
                    check(askCurrent(attempt, bearer))
                    bearer
                },
                connectTimeoutMs = 5_000,
                readTimeoutMs = 10_000,
                deadlineMs = deadlineMs,
                connectionFactory = connection,
                lane = lane,
            ).also { lane.lock() }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return if (askCurrent(attempt, bearer)) ReviewCreationAnswer.Unknown else ReviewCreationAnswer.Stale
        }
        // Waits up to two seconds for the lane to drain before sending.
        val early: ReviewCreationAnswer<T>? = try {
            // A timeout while draining gives Unknown. The early answer still goes through release,
            // so the lane is unlocked.
            if (withTimeoutOrNull(2_000) { lane.idle() } == null) {
                ReviewCreationAnswer.Unknown
            } else {
                // This throws if the coroutine was cancelled during the wait; the catch below
                // unlocks the lane and then rethrows it.
                coroutineContext.ensureActive()
                if (askCurrent(attempt, bearer)) null else ReviewCreationAnswer.Stale
            }
        } catch (error: Throwable) {
            return unlockAndFail(error, attempt, bearer)
        }
        if (early != null) return release(early, attempt, bearer)
        val response = try {
            http.execute("POST", "/review/creation-admissions$suffix", payload, 16 * 1024)
        } catch (error: Throwable) {
            return unlockAndFail(error, attempt, bearer)
        }
        // Unlocking comes before any status handling, so the lane is freed on every path after the
        // send.
        try {
            lane.unlock()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return if (askCurrent(attempt, bearer)) ReviewCreationAnswer.Unknown else ReviewCreationAnswer.Stale
        }
        if (!askCurrent(attempt, bearer)) return ReviewCreationAnswer.Stale
        // For example, 409 becomes Refused(409, code parsed from the body), while 429, 503 or any
        // other non-2xx status becomes Unknown.
        if (response.status !in 200..299) {
            return if (response.status in 400..499 && response.status != 429) {
                ReviewCreationAnswer.Refused(response.status, HttpReplayManifest.code(response.body))
            } else {
                ReviewCreationAnswer.Unknown
            }
        }
        return try {
            // Any exception from HttpReplayManifest.uniqueKeys, JSON parsing or the decoder gives
            // Unknown.
            HttpReplayManifest.uniqueKeys(response.body)
            val decoded = decode(checkNotNull(Json.parseToJsonElement(response.body) as? JsonObject) { "object" })
            // Currency is checked again after decoding, so a principal switch during the request
            // yields Stale even on success.
            if (askCurrent(attempt, bearer)) ReviewCreationAnswer.Ok(decoded) else ReviewCreationAnswer.Stale
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            ReviewCreationAnswer.Unknown
        }
    }

    /**
     * Unlocks the lane and passes the answer through. If unlocking fails, the answer is Unknown or
     * Stale depending on currency.
     */
    private fun <T> release(
        result: ReviewCreationAnswer<T>,
        attempt: ReviewPrincipal,
        bearer: String,
    ): ReviewCreationAnswer<T> = try {
        lane.unlock()
        result
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        if (askCurrent(attempt, bearer)) ReviewCreationAnswer.Unknown else ReviewCreationAnswer.Stale
    }

    /**
     * Unlocks the lane, then rethrows the original error so a catch can sort it. Cancellation
     * propagates and other Exceptions map to Unknown or Stale. Non-Exception throwables escape,
     * and an exception from unlock is sorted in place of the original.
     */
    private fun <T> unlockAndFail(
        error: Throwable,
        attempt: ReviewPrincipal,
        bearer: String,
    ): ReviewCreationAnswer<T> = try {
        lane.unlock()
        throw error
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        if (askCurrent(attempt, bearer)) ReviewCreationAnswer.Unknown else ReviewCreationAnswer.Stale
    }

    /**
     * True only when both the principal and the credential are unchanged. A provider exception
     * counts as not current.
     */
    private fun askCurrent(attempt: ReviewPrincipal, bearer: String): Boolean = try {
        currentPrincipal() == attempt && credential() == bearer
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        false
    }

    companion object {
        /**
         * identityEpoch is left out, so principals differing only by epoch still match.
         */
        internal fun sameBinding(a: ReviewPrincipal, b: ReviewPrincipal) =
            a.deviceId == b.deviceId && a.accountId == b.accountId && a.bindingVersion == b.bindingVersion

        /**
         * Every receipt identity field must equal the admission's, and creationDigest must equal
         * the supplied digest.
         */
        internal fun matches(r: ReviewCreationReceipt, a: ReviewCreationAdmission, digest: String) =
            r.receiptId == a.receiptId && r.kind == a.kind && r.key == a.key &&
                r.creationDigest == digest &&
                r.creatorAccountId == a.creator.accountId &&
                r.creatorDeviceId == a.creator.deviceId &&
                r.creatorBindingVersion == a.creator.bindingVersion &&
                r.channelId == a.channelId && r.generation == a.generation

        internal fun decodeReceipt(root: JsonObject): ReviewCreationReceipt {
            shape(root, "v", "receipt")
            require(number(root, "v") == 1L)
            val receipt = obj(root, "receipt")
            shape(
                receipt,
                "receiptId",
                "kind",
                "key",
                "creationDigest",
                "creatorAccountId",
                "creatorDeviceId",
                "creatorBindingVersion",
                "channelId",
                "generation",
                "evidenceDigest",
            )
            // kind is limited to the two values that reserve accepts.
            val decoded = ReviewCreationReceipt(
                id(receipt, "receiptId"),
                text(receipt, "kind").also { require(it in setOf("recording", "review_import")) },
                readKey(obj(receipt, "key")),
                hash(receipt, "creationDigest"),
                id(receipt, "creatorAccountId"),
                id(receipt, "creatorDeviceId"),
                positive(receipt, "creatorBindingVersion"),
                id(receipt, "channelId"),
                positive(receipt, "generation"),
                hash(receipt, "evidenceDigest"),
            )
            // A receiptId is "rca_" followed by 32 lowercase hex characters.
            require(Regex("rca_[0-9a-f]{32}").matches(decoded.receiptId))
            return decoded
        }

        /**
         * The object's key set must equal the given keys exactly, so any extra or missing field
         * fails.
         */
        private fun shape(o: JsonObject, vararg keys: String) = require(o.keys == keys.toSet())
        private fun obj(o: JsonObject, k: String) = checkNotNull(o[k] as? JsonObject) { k }
        /**
         * Only JSON strings pass; numbers, booleans and null fail with the key as the message.
         */
        private fun text(o: JsonObject, k: String) =
            checkNotNull((o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content) { k }

        /**
         * The text must also pass reviewId.
         */
        private fun id(o: JsonObject, k: String) = text(o, k).also { require(reviewId(it)) }
        /**
         * Must be exactly 64 lowercase hex characters.
         */
        private fun hash(o: JsonObject, k: String) =
            text(o, k).also { require(Regex("[0-9a-f]{64}").matches(it)) }

        /**
         * Only a non-string primitive that parses as Long passes; "1" in quotes, 1.5 or null all
         * fail.
         */
        private fun number(o: JsonObject, k: String) =
            checkNotNull((o[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull) { k }

        /**
         * The range runs from 1 to 2^53−1 (9007199254740991), the largest integer a double holds
         * exactly.
         */
        private fun positive(o: JsonObject, k: String) =
            number(o, k).also { require(it in 1..((1L shl 53) - 1)) }

        /**
         * A run key needs exactly riderId, sessionId and runId, each validated as an id.
         */
        private fun readKey(o: JsonObject): ReviewRunKey {
            shape(o, "riderId", "sessionId", "runId")
            return ReviewRunKey(id(o, "riderId"), id(o, "sessionId"), id(o, "runId"))
        }
    }
}
