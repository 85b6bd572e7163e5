/*
 * Talks to a clip-metadata HTTP service. Push sends a batch of ClipMetadataPush items as one POST
 * and decodes a result for each item; pull fetches a page of records after a numeric cursor. Both
 * go through one V2Http client on its own replay lane. Transport failures become null and
 * cancellation is rethrown. Bodies are decoded strictly, so any unexpected key, type, version or
 * ordering makes the whole response null. Push also sets the volatile answered flag to say whether
 * the server replied usably: a decodable 2xx, or a 4xx that matches a known rejection in
 * PUSH_ERRORS.
 */
package video.pose.app.album

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import video.pose.app.album.annotation.AnnotationRequestPrincipal
import video.pose.app.album.annotation.annotationRequestHeaders
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.app.speech.SpeechPrincipal

/**
 * The default diagnostic wraps Log.i in runCatching, so a logging failure is ignored. The default
 * reported set is the companion's shared REPORTED set, so deduplication and the REPORTED_MAX cap
 * apply across all instances unless a caller supplies its own set.
 */
internal class HttpClipMetadata(
    baseUrl: String,
    credential: () -> String,
    private val diagnostic: (String) -> Unit = { line -> runCatching { Log.i(LOG_TAG, line) } },
    private val reported: MutableSet<String> = REPORTED,
) : ClipMetadataRemote {
    // Every request from this class is tagged with this one lane name, so push and pull share it.
    private val lane = HttpReplayManifest.Lane("pose-clip-metadata")
    // One client serves both push and pull, with a 5 s connect timeout, 15 s read timeout and 20 s
    // overall deadline. The frames header is added to every request on top of the per-call
    // headers.
    private val http = V2Http(
        baseUrl = baseUrl,
        credential = credential,
        connectTimeoutMs = 5_000,
        readTimeoutMs = 15_000,
        deadlineMs = 20_000L,
        lane = lane,
        extraHeaders = mapOf(FRAMES_HEADER to FRAMES_VERSION),
    )
    // Starts true, so lastPushAnswered reports true before any push has run. Volatile because push
    // may set it on one thread while another reads it.
    @Volatile
    private var answered = true

    /** Runs [push] with the caller's principal in the coroutine context. */
    override suspend fun push(
        items: List<ClipMetadataPush>,
        principal: SpeechPrincipal?,
    ): List<ClipMetadataPushResult>? = withContext(AnnotationRequestPrincipal(principal)) { push(items) }

    // Wraps the cursor-only pull in the same AnnotationRequestPrincipal context element that the
    // push overload uses.
    override suspend fun pull(after: Long, principal: SpeechPrincipal?): ClipMetadataPage? =
        withContext(AnnotationRequestPrincipal(principal)) { pull(after) }

    override fun lastPushAnswered(): Boolean = answered

    override suspend fun push(items: List<ClipMetadataPush>): List<ClipMetadataPushResult>? {
        val body = clipMetadataPushBody(items)
        // Cleared before the request, so a transport exception (which returns null below) leaves
        // the push counted as unanswered.
        answered = false
        val answer = try {
            http.execute(
                method = "POST",
                path = "/recordings/metadata",
                body = body,
                successLimit = MAX_RESPONSE_BODY_BYTES,
                headers = annotationRequestHeaders() +
                    mapOf("X-Pose-Annotations" to "v1", FRAME_FLIP_HEADER to FRAME_FLIP),
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the generic catch and
            // turned into a null result.
            throw e
        } catch (_: Exception) {
            return null
        }
        // Only a 2xx body is decoded. Any decode failure, such as a wrong key set, a version
        // mismatch or a result out of order, becomes null through runCatching.
        val decoded = when {
            answer.status !in 200..299 -> null
            else -> runCatching { decodePush(answer.body, items) }.getOrNull()
        }
        // For example, a 200 with a malformed body gives answered false, and a 401 with
        // {"error":"not bound","code":"not_bound"} gives answered true with a null result. A 5xx
        // gives false.
        answered = when {
            answer.status in 200..299 -> decoded != null
            // A 4xx counts as answered only when it is a recognized rejection;
            // any other 4xx body is reported once.
            answer.status in 400..499 -> ourError(answer).also { if (!it) reportUnknown4xx(answer, items) }
            else -> false
        }
        return decoded
    }

    // No answered flag is kept for pull. Any non-2xx status, transport failure or decode failure
    // returns null.
    override suspend fun pull(after: Long): ClipMetadataPage? {
        val answer = try {
            http.execute(
                method = "GET",
                path = "/recordings/metadata?after=$after&edits=1",
                body = null,
                successLimit = MAX_RESPONSE_BODY_BYTES,
                headers = annotationRequestHeaders() +
                    mapOf("X-Pose-Annotations" to "v1", FRAME_FLIP_HEADER to FRAME_FLIP),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return null
        }
        // A non-2xx status returns null without its body being inspected.
        if (answer.status !in 200..299) return null
        return runCatching { decodePull(answer.body) }.getOrNull()
    }

    // Results are matched to sent items by position, so the server must return exactly one result
    // per item, in the same order.
    private fun decodePush(text: String, items: List<ClipMetadataPush>): List<ClipMetadataPushResult> {
        val root = body(text)
        // The root must carry exactly these two keys; an extra key fails the whole decode.
        if (root.keys != setOf("v", "results")) throw IllegalArgumentException("fields")
        if (string(root, "v") != VERSION) throw IllegalArgumentException("v")
        val results = array(root, "results")
        if (results.size != items.size) throw IllegalArgumentException("results")
        return results.mapIndexed { index, element ->
            val sent = items[index]
            val result = element as? JsonObject ?: throw IllegalArgumentException("result")
            // Each result must echo the sessionId, runId and item of the push at the same index. A
            // mismatch means the order differs and fails the decode.
            if (string(result, "sessionId") != sent.sessionId ||
                string(result, "runId") != sent.runId ||
                string(result, "item") != sent.item
            ) {
                throw IllegalArgumentException("order")
            }
            when {
                // A stale refusal on an item that ClipMetadataItems.frameCamera recognizes is
                // returned as Written carrying the server's stored value, not as Refused. This
                // branch does not pass a receipt.
                ClipMetadataItems.frameCamera(string(result, "item")) != null &&
                    result.keys.containsAll(STALE_KEYS) &&
                    (result["error"] as? JsonPrimitive)?.content == "stale" -> {
                    // Beyond the stale keys, only writer fields are allowed here. A receipt key
                    // would fail the decode.
                    if (result.keys.any { it !in STALE_KEYS && it !in WRITER_KEYS }) {
                        throw IllegalArgumentException("fields")
                    }
                    ClipMetadataPushResult.Written(
                        sessionId = string(result, "sessionId"),
                        runId = string(result, "runId"),
                        item = string(result, "item"),
                        value = result.getValue("value"),
                        seq = count(result, "seq"),
                        at = if ("at" in result.keys) count(result, "at") else null,
                    )
                }
                "error" in result.keys -> {
                    // The error branch requires exactly the allowed keys. For example, "forbidden"
                    // with a receipt must have exactly sessionId, runId, item, error and receipt,
                    // while "stale" must also carry value and seq.
                    val error = string(result, "error")
                    val allowed = setOf("sessionId", "runId", "item", "error") +
                        (if (error == "stale") setOf("value", "seq") else emptySet()) +
                        (if (result.containsKey("receipt")) setOf("receipt") else emptySet())
                    if (result.keys != allowed) throw IllegalArgumentException("fields")
                    // Any error string outside this list fails the whole decode instead of
                    // producing a Refused.
                    if (
                        error !in setOf(
                            "unknown_run", "forbidden", "run_gone", "channel_archived",
                            "stale", "invalid_value", "ambiguous_run", "legacy_unresolved",
                            "adoption_conflict", "legacy_retired",
                        )
                    ) throw IllegalArgumentException("error")
                    // value is null when absent; seq is read only when present and must then be a
                    // non-negative integer.
                    ClipMetadataPushResult.Refused(
                        sessionId = string(result, "sessionId"),
                        runId = string(result, "runId"),
                        item = string(result, "item"),
                        error = error,
                        value = result["value"],
                        seq = if (result.containsKey("seq")) count(result, "seq") else null,
                        receipt = receipt(result),
                    )
                }
                else -> {
                    // A plain success: the written keys, plus optional writer
                    // fields and a receipt.
                    if (
                        !result.keys.containsAll(WRITTEN_KEYS) ||
                        result.keys.any {
                            // Any key outside the written, writer and receipt sets fails the
                            // decode, so the accepted shape stays closed.
                            it !in WRITTEN_KEYS && it !in WRITER_KEYS && it != "receipt"
                        }
                    ) throw IllegalArgumentException("fields")
                    ClipMetadataPushResult.Written(
                        sessionId = string(result, "sessionId"),
                        runId = string(result, "runId"),
                        item = string(result, "item"),
                        value = result.getValue("value"),
                        seq = count(result, "seq"),
                        receipt = receipt(result),
                        at = if ("at" in result.keys) count(result, "at") else null,
                    )
                }
            }
        }
    }

    // The page decodes only if the root has exactly v, items, upTo and more, and every item passes
    // the key check.
    private fun decodePull(text: String): ClipMetadataPage {
        val root = body(text)
        if (root.keys != setOf("v", "items", "upTo", "more")) throw IllegalArgumentException("fields")
        if (string(root, "v") != VERSION) throw IllegalArgumentException("v")
        val items = array(root, "items").map { element ->
            val item = element as? JsonObject ?: throw IllegalArgumentException("item")
            // receipt is removed before the shape check, so its presence does not change which of
            // the three key sets an item must match.
            val keys = item.keys - "receipt"
            // `by` / `at` are optional; `byAccount` may accompany them.
            if (keys != PULL_KEYS && keys != PULL_KEYS_EDITED &&
                keys != PULL_KEYS_EDITED + "byAccount"
            ) {
                throw IllegalArgumentException("fields")
            }
            ClipMetadataPull(
                sessionId = string(item, "sessionId"),
                runId = string(item, "runId"),
                item = string(item, "item"),
                value = item.getValue("value"),
                seq = count(item, "seq"),
                by = if ("by" in item.keys) string(item, "by") else null,
                at = if ("at" in item.keys) count(item, "at") else null,
                receipt = receipt(item),
            )
        }
        // upTo is carried as a JSON string, not a number. For example, "120" becomes 120L, while
        // "007", "-1" and a bare number all fail.
        val upTo = string(root, "upTo")
        if (!CURSOR.matches(upTo)) throw IllegalArgumentException("upTo")
        // more must be a real JSON boolean; the quoted string "true" is rejected by boolean_.
        return ClipMetadataPage(items, upTo.toLong(), boolean_(root, "more"))
    }

    // Returns null when there is no receipt key. If the key is present, the value must be an
    // object that passes every check, or the whole decode fails.
    private fun receipt(value: JsonObject): JsonObject? {
        val receipt = value["receipt"]?.let { it as? JsonObject ?: error("receipt") } ?: return null
        // The receipt must have exactly these five keys, and each listed string must be non-blank.
        require(receipt.keys == setOf("originId", "versionId", "status", "destination", "destinationSeq"))
        require(string(receipt, "originId").isNotBlank() && string(receipt, "versionId").isNotBlank())
        require(string(receipt, "status") in setOf("applied", "retired", "conflict", "unresolved"))
        val destination = receipt.getValue("destination")
        // destination may be JSON null. Otherwise it must be an object with exactly these five
        // keys, a kind of cue or mark, and non-blank id strings.
        if (destination !is JsonNull) {
            require(destination is JsonObject && destination.keys == setOf("kind", "riderId", "sessionId", "runId", "id"))
            require(string(destination, "kind") in setOf("cue", "mark"))
            listOf("riderId", "sessionId", "runId", "id").forEach {
                require(string(destination, it).isNotBlank())
            }
        }
        // The result is discarded. The call only checks that a non-null destinationSeq is a
        // non-negative integer.
        if (receipt["destinationSeq"] !is JsonNull) count(receipt, "destinationSeq")
        return receipt
    }

    // Recognizes one of the server's own rejections. A mismatch in any check returns false, so the
    // push counts as unanswered.
    private fun ourError(answer: V2Http.Response): Boolean {
        // A missing protocol version is allowed; only a different, non-null version disqualifies
        // the body.
        if (answer.protocolVersion != null && answer.protocolVersion != "recording-intervals-v4") return false
        val value = runCatching { Json.parseToJsonElement(answer.body) as? JsonObject }.getOrNull()
            ?: return false
        // Only error, code and details may appear, and details is never read.
        if (!value.keys.all { it in ERROR_KEYS }) return false
        val error = (value["error"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return false
        // The return false inside let returns from ourError itself, because let is inline. A
        // non-string code therefore rejects the body, while an absent code leaves code null.
        val code = value["code"]?.let {
            (it as? JsonPrimitive)?.takeIf { code -> code.isString }?.content ?: return false
        }
        // All three parts must match one entry. For example, a 401 with error "not bound" but no
        // code gives a null code, which does not match that entry's "not_bound".
        return PUSH_ERRORS.any { it.status == answer.status && it.error == error && it.code == code }
    }

    /** Logs one line per distinct unrecognized 4xx body (status × error × code)
     *  on this lane, up to [REPORTED_MAX] distinct bodies. It does not change
     *  whether the push counts as answered. */
    private fun reportUnknown4xx(answer: V2Http.Response, items: List<ClipMetadataPush>) {
        // Any failure, including a throwing diagnostic, is swallowed, so reporting never affects
        // the push result.
        runCatching {
            val value = runCatching { Json.parseToJsonElement(answer.body) as? JsonObject }.getOrNull()
            val error = field(value, "error")
            val code = field(value, "code")
            // Kinds come from the text before the first colon of each item. For example, "note:a",
            // "trim:b" and "zzz:c" give "note,other,trim", sorted and without duplicates.
            val kinds = items
                .map { it.item.substringBefore(':') }
                .map { if (it in LOG_KINDS) it else "other" }
                .distinct()
                .sorted()
                .joinToString(",")
            // The size check and add run under one lock so that the cap holds when several pushes
            // report at once. A key already present, or a full set, stops the line.
            val fresh = synchronized(reported) {
                reported.size < REPORTED_MAX && reported.add("${answer.status}|$error|$code")
            }
            if (fresh) {
                diagnostic(
                    "metadata_4xx_unknown status=${answer.status} error=\"$error\" code=\"$code\" kind=$kinds",
                )
            }
        }
    }

    /** A server string is attacker-shaped input on a debug line: keep it to
     *  one short line of printable text. */
    private fun field(value: JsonObject?, name: String): String =
        ((value?.get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content ?: "-")
            .map { c -> if (c.isISOControl() || c == '"') ' ' else c }
            .joinToString("")
            .take(80)

    // Rejects text containing U+FFFD, the Unicode replacement character.
    // HttpReplayManifest.uniqueKeys then runs on the raw text before parsing, and anything it
    // throws ends the decode.
    private fun body(text: String): JsonObject {
        require(!text.contains('\uFFFD'))
        HttpReplayManifest.uniqueKeys(text)
        return Json.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalArgumentException("not an object")
    }

    // Only a JSON string qualifies. A number such as 5 is rejected even though its content reads
    // as "5".
    private fun string(value: JsonObject, name: String): String =
        (value[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw IllegalArgumentException(name)

    private fun boolean_(value: JsonObject, name: String): Boolean =
        (value[name] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            ?: throw IllegalArgumentException(name)

    // Accepts only an unquoted integer of at least zero. For example, 1.5, -3, null and "7" all
    // throw.
    private fun count(value: JsonObject, name: String): Long {
        val number = (value[name] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
        if (number == null || number < 0) throw IllegalArgumentException(name)
        return number
    }

    private fun array(value: JsonObject, name: String): JsonArray =
        value[name] as? JsonArray ?: throw IllegalArgumentException(name)

    /** A recognized 4xx rejection. `code` is compared exactly, so a null code
     *  matches only a body that carries none. */
    internal data class PushError(
        val status: Int,
        val error: String,
        val code: String?,
        @Suppress("unused") val source: String,
    )

    // VERSION must equal the v field of both push and pull bodies.
    companion object {
        const val VERSION = "clip-metadata-v1"
        const val LOG_TAG = "PoseVideoSync"
        const val FRAMES_HEADER = "X-Pose-Frames"
        const val FRAMES_VERSION = "v1"
        const val FRAME_FLIP_HEADER = "X-Pose-Frame"
        const val FRAME_FLIP = "flip,zoom"
        const val REPORTED_MAX = 256
        /** Item kinds named in a diagnostic line; any other kind logs as `other`. */
        private val LOG_KINDS = setOf("favorite", "note", "action", "title", "mark", "trim", "frame", "rotate", "cue", "phone")
        // Concurrent key set backing the default reported set. Because it lives in the companion,
        // it is shared by every instance that keeps the default.
        private val REPORTED: MutableSet<String> = ConcurrentHashMap.newKeySet()
        private const val MAX_ITEM_BYTES = 8090
        /** Cap on a metadata response body. */
        const val MAX_RESPONSE_BODY_BYTES = 4046024
        private val ERROR_KEYS = setOf("error", "code", "details")
        // Matched by ourError on status, error and code together. The source field plays no part
        // in matching.
        internal val PUSH_ERRORS = listOf(
            PushError(400, "invalid metadata request", "invalid_metadata_request", "data/clip-metadata.mjs"),
            PushError(400, "invalid annotation request", "invalid_annotation_request", "annotations-http.mjs"),
            PushError(400, "invalid JSON body", null, "http.mjs"),
            PushError(400, "invalid body encoding", null, "http.mjs"),
            PushError(413, "body too large", null, "http.mjs"),
            PushError(401, "not bound", "not_bound", "data/clip-metadata.mjs"),
            PushError(401, "device credential rejected", null, "data/index.mjs"),
            PushError(401, "device credential changed", null, "annotations-http.mjs"),
            PushError(401, "signed out", "signed_out", "data/devices.mjs"),
            PushError(403, "account changed", "principal_changed", "annotations-http.mjs"),
            PushError(426, "upgrade required", "upgrade_required", "runtime-service.mjs"),
        )
        // Accepts 0, or a decimal of 1 to 19 digits without a leading zero.
        private val CURSOR = Regex("""0|[1-9][0-9]{0,18}""")
        private val WRITTEN_KEYS = setOf("sessionId", "runId", "item", "value", "seq")
        /** A frame `stale` refusal carries the stored value alongside the
         *  written keys. */
        private val STALE_KEYS = WRITTEN_KEYS + "error"
        /** Optional authorship fields on a push result. */
        private val WRITER_KEYS = setOf("by", "byAccount", "at")
        /** `by` / `at` join together when a pull names an edited version; a
         *  pre-edit record carries neither. */
        private val PULL_KEYS = setOf("sessionId", "runId", "item", "value", "seq")
        // A pull item must carry both by and at, or neither; one of them alone fails the key
        // check.
        private val PULL_KEYS_EDITED = PULL_KEYS + setOf("by", "at")
    }
}
