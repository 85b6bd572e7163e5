/*
 * Issues review requests for a channel scope and checks each response strictly before returning it
 * as a ReviewAnswer. list, manifest and locations build routes and bodies, then all go through
 * ask, which checks scope and credential, holds the shared lane, and re-checks both after the
 * response, so a change of scope or credential mid-flight yields Stale. Each decoder throws on any
 * unexpected field, type or value, and ask turns that into Invalid. A ReviewMediaPage from
 * manifest carries the output binding and token that locations reuses. invalidateRefusedPrincipal
 * drops an admission under the account commit fence.
 */
package video.pose.app.album.review

import video.pose.app.chat.state.AccountCommitFence
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.core.album.ServerDateQuality
import video.pose.core.cloud.PoseApiConnection
import video.pose.core.crypto.CanonicalJson
import video.pose.core.interval.IntervalStatus
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestWire
import video.pose.core.media.ReplayMediaState

/**
 * Runs [invalidate] only while [admission] still belongs to the refused principal and is still the current one.
 */
public fun invalidateRefusedPrincipal(refused: ReviewChannelScope, admission: ReviewAdmission?, current: () -> ReviewAdmission?, invalidate: () -> Unit): Boolean {
    // Holding the fence monitor makes the ownership check and the invalidation one step for other
    // code that locks it. The result is true only when invalidate ran, and a throwing current
    // lookup counts as a mismatch.
    synchronized(AccountCommitFence.monitor) {
        return (admission?.let { candidate -> candidate.principal == refused.principal && runCatching(current).getOrNull() == candidate } == true).also { invalidate.takeIf { _ -> it }?.invoke() }
    }
}

/** Review list, manifest and location requests against the channel review API. */
public class HttpReview(
    private val baseUrl: String,
    private val credential: () -> String?,
    private val currentScope: () -> ReviewChannelScope,
    private val mediaHost: String,
    private val elapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val lane: HttpReplayManifest.Lane = LANE,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
    private val deadlineMs: Long = 30_000,
    private val outstandingWaitMs: Long = 2_000,
    allowLoopback: Boolean = false,
    private val connection: (URL) -> HttpURLConnection = PoseApiConnection::open,
    private val principalGuardRequired: Boolean = false,
    private val admission: () -> ReviewAdmission? = { null },
    private val onPrincipalRefused: (ReviewChannelScope, ReviewAdmission?) -> Unit = { _, _ -> },
) {
    init {
        val uri = URI(baseUrl)
        require(
            uri.userInfo == null && uri.rawQuery == null && uri.fragment == null &&
                (
                    uri.scheme == "https" && HttpReplayManifest.approved(uri.host) ||
                        allowLoopback && uri.scheme == "http" && uri.host == "127.0.0.1"
                    )
        )
        require(HttpReplayManifest.approved(mediaHost))
    }

    /** Whether [scope] is still the current review scope; a failing lookup counts as not current. */
    public fun current(scope: ReviewChannelScope): Boolean =
        runCatching { currentScope() == scope }.getOrDefault(false)

    // Fetches one page of review runs, and a cursor from another scope answers Stale without a
    // request. For channel c1, generation 3, limit 50 and cursor wire abc the route is
    // /review/runs?group=c1&generation=3&limit=50&after=abc. The body is capped at LIST_BYTES.
    public suspend fun list(
        scope: ReviewChannelScope,
        cursor: ReviewListCursor? = null,
        limit: Int = 50,
    ): ReviewAnswer<ReviewListPage> {
        require(limit in 1..100)
        if (cursor != null && cursor.scope != scope) return ReviewAnswer.Stale
        val after = cursor?.let { "&after=${encode(it.wire)}" }.orEmpty()
        val route = "/review/runs?${query(scope)}&limit=$limit$after"
        return ask(scope, "GET", route, limit = LIST_BYTES) { response, _ ->
            decodeList(scope, cursor, response.body)
        }
    }

    // Fetches one manifest page for a camera's run video: either Pending for a composition not yet
    // built, or a Ready page bound to a verified output. A cursor whose output belongs to another
    // scope or key answers Stale before any request.
    public suspend fun manifest(
        scope: ReviewChannelScope,
        key: ReviewVideoKey,
        cursor: ReviewMediaCursor? = null,
    ): ReviewAnswer<ReviewMediaPage> {
        if (cursor != null && (cursor.output.scope != scope || cursor.output.key != key))
            return ReviewAnswer.Stale
        val after = cursor?.let { "&after=${encode(it.wire)}" }.orEmpty()
        val path = "${route(key)}/manifest?${query(scope)}&camera=${encode(key.cameraId)}$after"
        // Continuation tokens are explicit resource handles, not cookies.
        return ask(scope, "GET", path, outputToken = cursor?.output?.outputToken, limit = 1024 * 1024) { response, limitedAt ->
            val root = objectOf(response.body)
            // Only manifest version 5 is accepted, and it must describe the session and run that
            // were asked for.
            require(integer(root, "v") == 5L)
            require(text(root, "sessionId") == key.run.sessionId && text(root, "runId") == key.run.runId)
            val owner = id(root, "owner")
            val target = reviewTarget(owner, key)
            val page = ReplayManifestWire.decodeComposition(response.body, target, mediaHost, limitedAt)
            // The bound is 2^53 − 1, above which integers stop being exact as double-precision
            // JSON numbers.
            require(page.coverageVersion <= 9_007_199_254_740_991L)
            val compositionId = if (root["compositionId"] == JsonNull) null else id(root, "compositionId")
            // A null compositionId is accepted only as an untouched first page: no cursor, no
            // output header, the camera as its own owner, pending status and media, and no next,
            // bounds or segments.
            if (compositionId == null) {
                require(
                    cursor == null && response.reviewOutput == null && target.owner == key.cameraId &&
                        page.status == IntervalStatus.PENDING_TIME &&
                        page.mediaState == ReplayMediaState.PENDING && page.next == null &&
                        page.bounds.isEmpty() && page.segments.isEmpty()
                )
                return@ask ReviewAnswer.Pending(ReviewPending(key, page))
            }
            // With a composition present, the page must be complete and ended, and the response
            // must carry an output token that passes the opaque check.
            require(
                page.mediaState == ReplayMediaState.COMPLETE &&
                    page.status == IntervalStatus.ENDED
            )
            val outputToken = requireNotNull(response.reviewOutput)
            opaque(outputToken)
            // Continuation must belong to the exact verified composition it came from.
            cursor?.output?.let {
                require(
                    it.outputToken == outputToken && it.target == target &&
                        it.compositionId == compositionId && it.coverageVersion == page.coverageVersion
                )
            }
            // Parts must continue the previous page's sequence numbers per track. The cursor wire
            // 0:a:b gives a for track 1 and b for every other track, and a first page counts as
            // 0:0. So after cursor 0:7:3, track 1 must start at seq 8 and other tracks at 4.
            // addExact throws on overflow, which ends as Invalid.
            val previous = cursor?.let { position(it.wire) } ?: (0L to 0L)
            page.segments.flatMap { it.parts }.groupBy { it.trackId }.forEach { (track, parts) ->
                val first = parts.first().seq
                val before = if (track == 1) previous.first else previous.second
                require(first == Math.addExact(before, 1L))
            }
            // Every init and part URL must still be unexpired by the injected clock at decode
            // time.
            require(page.segments.all { segment ->
                (segment.tracks.map { it.init } + segment.parts.map { it.asset }).all { it.urlDeadlineElapsedMs > elapsedMs() }
            })
            // Continuation pages reuse the cursor's binding, so the binding stays the one made on
            // the first page.
            val output = cursor?.output ?: ReviewOutputBinding(
                scope, key, target, compositionId, page.coverageVersion, outputToken,
            )
            ReviewAnswer.Ready(ReviewMediaPage(
                page, output,
                page.next?.let { ReviewMediaCursor(output, it) },
            ))
        }
    }

    // Resolves download locations for up to 16 distinct assets of a verified manifest page,
    // reusing that page's scope, key and output token.
    public suspend fun locations(
        source: ReviewMediaPage,
        assetIds: List<String>,
    ): ReviewAnswer<ReviewLocations> {
        require(assetIds.size in 1..16 && assetIds.distinct().size == assetIds.size)
        val expected = assets(source).associateBy(ReplayAsset::assetId)
        // Any id that is not among the page's track init and part assets answers Invalid before
        // any request.
        if (assetIds.any { it !in expected }) return ReviewAnswer.Invalid
        val output = source.output
        val request = buildJsonObject {
            put("v", 1)
            put("group", output.scope.channelId)
            put("generation", output.scope.generation)
            put("camera", output.key.cameraId)
            put("assetIds", JsonArray(assetIds.map(::JsonPrimitive)))
        }.toString()
        // The serialized request is limited to 16_384 UTF-8 bytes.
        if (request.encodeToByteArray().size > 16_384) return ReviewAnswer.Invalid
        return ask(output.scope, "POST", "${route(output.key)}/locations", request, output.outputToken, LOCATION_BYTES) { response, limitedAt ->
            val root = objectOf(response.body)
            // A body with version 5, the version manifest accepts, answers Invalid instead of
            // being decoded as locations.
            if (integer(root, "v") == 5L) return@ask ReviewAnswer.Invalid
            fields(root, "v", "outputId", "outputVersion", "urlTtlMs", "assets")
            // The response must name the same composition and echo the output token the page was
            // bound to.
            require(integer(root, "v") == 1L && id(root, "outputId") == output.compositionId)
            require(response.reviewOutput == output.outputToken)
            val outputVersion = id(root, "outputVersion")
            val ttl = decimal(root, "urlTtlMs")
            // The TTL must lie in 120_001..86_400_000 ms, and 120_000 ms of it is held back.
            // limitedAt is the clock reading taken before the request was sent, so the deadline
            // errs early. With limitedAt 1_000_000 and ttl 600_000 the deadline is 1_480_000,
            // which must still be in the future.
            require(120_001L <= ttl && ttl < 86_400_001L)
            val operationDeadline = Math.addExact(limitedAt, ttl - 120_000L)
            require(operationDeadline > elapsedMs())
            val locations = array(root, "assets").map { element ->
                val item = element as? JsonObject ?: throw IllegalStateException("asset")
                fields(item, "assetId", "url", "sizeBytes", "sha256Hex")
                val id = id(item, "assetId")
                // Each returned asset must be one of those requested, and an unknown or
                // unrequested id throws.
                expected[id]?.takeIf { it.assetId in assetIds } ?: throw IllegalStateException("unrequested asset")
                val url = text(item, "url")
                val size = decimal(item, "sizeBytes")
                val hash = text(item, "sha256Hex")
                // Size and hash must match the manifest entry. The new URL with the new deadline
                // must pass the same permission check as manifest URLs for the target owner and
                // media host.
                require(
                    size == expected.getValue(id).sizeBytes && hash == expected.getValue(id).sha256Hex &&
                        ReplayManifestWire.permitted(expected.getValue(id).copy(url = url, urlDeadlineElapsedMs = operationDeadline), output.target.owner, mediaHost),
                )
                ReviewLocation(id, url, size, hash, operationDeadline)
            }
            // Because the requested ids are distinct, an equal count and an equal id set mean each
            // requested asset appears exactly once.
            require(locations.size == assetIds.size && locations.map(ReviewLocation::assetId).toSet() == assetIds.toSet())
            ReviewAnswer.Ready(ReviewLocations(output, outputVersion, locations))
        }
    }

    // Decodes a list body strictly, and every require or throw here becomes Invalid in ask.
    private fun decodeList(
        scope: ReviewChannelScope,
        cursor: ReviewListCursor?,
        body: String,
    ): ReviewAnswer<ReviewListPage> {
        val root = objectOf(body)
        // fields demands exactly these keys, so one extra or missing key rejects the whole page.
        fields(root, "v", "snapshot", "items", "next")
        require(integer(root, "v") == 1L)
        val snapshot = decimal(root, "snapshot")
        require(snapshot <= 9_007_199_254_740_991L)
        // A continuation page must come from the same snapshot as its cursor.
        require(cursor == null || cursor.snapshot == snapshot)
        val items = array(root, "items").map { element ->
            val item = element as? JsonObject ?: throw IllegalStateException("item")
            // The media key is left out of the exact-key check, so it may be present or absent,
            // and it is not read here.
            fields(JsonObject(item.minus("media")), "riderId", "sessionId", "runId", "origin", "createdWallEpochMs", "dateQuality", "detail", "contributions")
            val key = item.readKey()
            val originObject = item["origin"] as? JsonObject ?: throw IllegalStateException("origin")
            val origin = origin(originObject, scope, key)
            val quality = text(item, "dateQuality")
            require(ServerDateQuality.ofWire(quality) != null)
            val created = if (item["createdWallEpochMs"] == JsonNull) null else decimal(item, "createdWallEpochMs")
            // A null creation time pairs with exactly the uncertain quality. An uncertain item
            // with a time, or any other quality without one, is rejected.
            require((quality == "uncertain") == (created == null))
            val overflow = when (text(item, "detail")) {
                "full" -> false
                "overflow" -> true
                else -> throw IllegalStateException("detail")
            }
            val contributions = array(item, "contributions").map { value ->
                val contribution = value as? JsonObject ?: throw IllegalStateException("contribution")
                fields(contribution, "cameraId", "mediaState", "reason")
                val ready = when (text(contribution, "mediaState")) {
                    "complete" -> true
                    "pending" -> false
                    else -> throw IllegalStateException("mediaState")
                }
                // Pending contributions must give the reason safe_output_required, and complete
                // ones must carry a null reason.
                if (ready) require(contribution["reason"] == JsonNull)
                else require(text(contribution, "reason") == "safe_output_required")
                ReviewContribution(id(contribution, "cameraId"), ready)
            }
            // An item allows at most eight contributions with distinct cameras, and an overflow
            // item must list none.
            require(contributions.size <= 8 && contributions.map { it.cameraId }.distinct().size == contributions.size &&
                (!overflow || contributions.isEmpty()))
            ReviewVideo(key, origin, created, quality, overflow, contributions)
        }
        // A page allows at most 100 items, each run key once.
        require(items.size <= 100 && items.map { it.key }.distinct().size == items.size)
        val next = if (root["next"] == JsonNull) null else text(root, "next").also(::opaque)
        // A next token equal to the cursor just used is rejected, so paging cannot repeat the same
        // request.
        require(cursor == null || next == null || next != cursor.wire)
        return ReviewAnswer.Ready(ReviewListPage(
            items, snapshot, next?.let { ReviewListCursor(scope, snapshot, it) },
        ))
    }

    // Checks an item's origin against the scope and the item's own key, and keeps only verified
    // origins of the two listed kinds. The creator and evidence fields are checked only as ids.
    private fun origin(
        source: JsonObject,
        scope: ReviewChannelScope,
        expectedKey: ReviewRunKey,
    ): ReviewOrigin {
        fields(
            source,
            "key", "kind", "creationDigest", "assertionDigest", "creatorAccountId",
            "creatorBindingEvidence", "evidenceDigest", "channelId", "generation", "status",
        )
        val keyObject = source["key"] as? JsonObject ?: throw IllegalStateException("key")
        fields(keyObject, "riderId", "sessionId", "runId")
        val key = keyObject.readKey()
        require(key == expectedKey && text(source, "status") == "verified" &&
            id(source, "channelId") == scope.channelId && integer(source, "generation") == scope.generation)
        val kind = text(source, "kind")
        require(kind in setOf("recording", "review_import"))
        val creationDigest = text(source, "creationDigest")
        // Both digests must be 64 lowercase hex characters.
        require(SHA.matches(creationDigest))
        val assertionDigest = text(source, "assertionDigest")
        require(SHA.matches(assertionDigest))
        return ReviewOrigin(
            key, kind, creationDigest, assertionDigest, id(source, "creatorAccountId"),
            id(source, "creatorBindingEvidence"), id(source, "evidenceDigest"),
            scope.channelId, scope.generation,
        )
    }

    /** Sends one request on the review lane and maps the response to a review answer. */
    private suspend fun <T> ask(
        scope: ReviewChannelScope,
        method: String,
        route: String,
        body: String? = null,
        outputToken: String? = null,
        limit: Int,
        decode: (V2Http.Response, Long) -> ReviewAnswer<T>,
    ): ReviewAnswer<T> {
        // A scope that is no longer current answers Stale before any request.
        if (!current(scope)) return ReviewAnswer.Stale
        // The admission is captured before sending, and only if it is for this scope's principal,
        // so a later refusal reports the admission this attempt was made under.
        val proof = runCatching { admission() }.getOrNull()?.takeIf { it.principal == scope.principal }
        // A missing, blank or throwing credential answers Unavailable. Cancellation is always
        // rethrown, here and below.
        val token = try { credential()?.takeIf(String::isNotBlank) } catch (exception: CancellationException) { throw exception } catch (_: Exception) { return ReviewAnswer.Unavailable } ?: return ReviewAnswer.Unavailable
        // When the guard is required, the principal is sent as unpadded base64url of its canonical
        // JSON, and a 2xx response must echo it exactly.
        val principal = if (principalGuardRequired) {
            Base64.getUrlEncoder().withoutPadding().encodeToString(
                CanonicalJson.encodeBytes(ReviewCreationWire.principal(scope.principal)),
            )
        } else null
        if (principal != null && principal.length !in 1..4096) return ReviewAnswer.Unavailable
        try {
            outputToken?.let(::opaque)
            // Passed to V2Http instead of a plain credential. Each time it is invoked it re-checks
            // scope and credential, and on failure it throws StaleAttempt, which ends the attempt
            // as Stale.
            val guardedToken = { if (!askValid(scope, token)) throw StaleAttempt(); token }
            val context = outputToken?.let { mapOf("x-pose-review-output" to it) }.orEmpty() +
                principal?.let { mapOf("X-Pose-Review-Principal" to it) }.orEmpty()
            val http = V2Http(
                baseUrl, guardedToken,
                connectTimeoutMs, readTimeoutMs, deadlineMs, connection, lane,
                extraHeaders = context,
            )
            // The lane lock is held across the idle wait and the exchange and released in finally
            // on every exit. A lane that is not idle within outstandingWaitMs answers Unavailable.
            lane.lock()
            val response = try {
                val idle = withTimeoutOrNull(outstandingWaitMs) { lane.idle() }
                if (idle == null) return ReviewAnswer.Unavailable
                coroutineContext.ensureActive()
                if (!askValid(scope, token)) return ReviewAnswer.Stale
                // This pre-send reading is passed to decoders as limitedAt, so deadlines derived
                // from it never start after the request left.
                val started = elapsedMs()
                val answer = http.execute(method, route, body, limit)
                started to answer
            } finally {
                lane.unlock()
            }
            val (receivedAt, received) = response
            // If the scope or credential changed during the exchange, any response becomes Stale.
            if (!askValid(scope, token)) return ReviewAnswer.Stale
            if (received.status >= 500) return ReviewAnswer.Unavailable
            // Any status outside 2xx and below 500, including 1xx and 3xx, becomes Refused. It
            // carries the server's code when the body parses, and null otherwise.
            if (received.status !in 200..299) {
                val refusal = runCatching {
                    HttpReplayManifest.uniqueKeys(received.body)
                    HttpReplayManifest.code(received.body)
                }.getOrNull()
                // A 401, or a 403 with PRINCIPAL_CHANGED while the guard is on, reports the
                // captured admission to onPrincipalRefused, and failures of that callback are
                // ignored.
                if (received.status == 401 || principalGuardRequired && received.status == 403 && refusal == PRINCIPAL_CHANGED) {
                    runCatching { onPrincipalRefused(scope, proof) }
                }
                return ReviewAnswer.Refused(received.status, refusal)
            }
            // A missing or mismatched principal echo answers Unavailable.
            if (principal != null && received.reviewPrincipal != principal) return ReviewAnswer.Unavailable
            return try {
                // The body must pass HttpReplayManifest.uniqueKeys before the decoder sees it.
                HttpReplayManifest.uniqueKeys(received.body)
                val decoded = decode(received, receivedAt)
                if (askValid(scope, token)) decoded else ReviewAnswer.Stale
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // Any decoder failure is Invalid, or Stale if the scope or credential changed in
                // the meantime.
                if (askValid(scope, token)) ReviewAnswer.Invalid else ReviewAnswer.Stale
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: StaleAttempt) {
            return ReviewAnswer.Stale
        } catch (_: Exception) {
            // Other failures, such as an outputToken failing the opaque check or a transport
            // error, are Unavailable, or Stale if validity was lost.
            return if (askValid(scope, token)) ReviewAnswer.Unavailable else ReviewAnswer.Stale
        }
    }

    // Valid while the scope is current and the credential supplier still returns the same token. A
    // throwing supplier counts as changed.
    private fun askValid(scope: ReviewChannelScope, token: String?): Boolean =
        current(scope) && try { credential() == token } catch (exception: CancellationException) { throw exception } catch (_: Exception) { false }

    private fun query(scope: ReviewChannelScope): String = "group=${encode(scope.channelId)}&generation=${scope.generation}"

    private fun route(key: ReviewVideoKey): String =
        "/review/runs/${encode(key.run.riderId)}/${encode(key.run.sessionId)}/${encode(key.run.runId)}"

    private fun assets(source: ReviewMediaPage): List<ReplayAsset> =
        source.page.segments.flatMap { segment -> segment.tracks.map { it.init } + segment.parts.map { it.asset } }

    // Accepts only 0:a:b with decimal a and b and no leading zeros. Anything else, or a value too
    // large for Long, throws.
    private fun position(value: String): Pair<Long, Long> =
        Regex("0:(0|[1-9][0-9]*):(0|[1-9][0-9]*)").matchEntire(value)?.let {
            it.groupValues[1].toLong() to it.groupValues[2].toLong()
        } ?: throw IllegalStateException("cursor")

    // Lets ask tell a failed guarded-credential re-check apart from other exceptions.
    private class StaleAttempt : IllegalStateException()

    public companion object {
        // The default lane is one shared instance, so every HttpReview built with it locks and
        // waits on the same object.
        public val LANE: HttpReplayManifest.Lane = HttpReplayManifest.Lane("pose-channel-review")
        public const val PRINCIPAL_CHANGED: String = "review_principal_changed"
        public const val LIST_BYTES: Int = 256 * 1024
        public const val LOCATION_BYTES: Int = 64 * 1024
        private val SHA = Regex("[0-9a-f]{64}")
        // URLEncoder form-encodes a space as + and a literal plus as %2B, so the replace only
        // rewrites spaces to %20.
        private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        private fun objectOf(body: String): JsonObject =
            Json.parseToJsonElement(body) as? JsonObject ?: throw IllegalStateException("object")
        // Requires the exact key set, with no missing and no extra keys.
        private fun fields(value: JsonObject, vararg names: String) = require(value.keys == names.toSet())
        private fun text(value: JsonObject, key: String): String {
            // Only JSON strings are accepted, so a number or null under this key throws.
            val primitive = (value[key] as? JsonPrimitive)?.takeIf { it.isString } ?: throw IllegalStateException(key)
            return primitive.content
        }
        private fun id(value: JsonObject, key: String): String = text(value, key).also { require(reviewId(it)) }
        // Only unquoted JSON numbers that fit a Long are accepted.
        private fun integer(value: JsonObject, key: String): Long =
            (value[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: throw IllegalStateException(key)
        // Reads counts carried as JSON strings of plain digits, such as "42". Forms like "042",
        // "-1" or "4.2" are rejected, and too many digits for a Long throws.
        private fun decimal(value: JsonObject, key: String): Long {
            val raw = text(value, key)
            // Reject signed, octal, hexadecimal, exponent, fractional, and surrounding-space forms.
            require(Regex("0|[1-9][0-9]*").matches(raw))
            return raw.toLong().also { require(it >= 0L) }
        }
        private fun array(value: JsonObject, key: String): JsonArray =
            value[key] as? JsonArray ?: throw IllegalStateException(key)
        private fun JsonObject.readKey(): ReviewRunKey =
            ReviewRunKey(id(this, "riderId"), id(this, "sessionId"), id(this, "runId"))
        // Opaque tokens are 1..8192 printable ASCII characters with no space and no comma.
        private fun opaque(value: String) =
            require(value.isNotEmpty() && value.length <= 8192 && value.all { it.code in 0x21..0x7E && it != ',' })
    }
}
