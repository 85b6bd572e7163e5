/*
 * Sends voice-over create, delete, pull, detail, audio, part and face requests to the
 * `/recordings/voiceovers` routes, and checks every answer strictly. The companion builds the
 * versioned JSON batch bodies and decodes answers, throwing IllegalArgumentException on any
 * unexpected field, type, order or identity. The instance methods send requests and turn failures
 * into null so callers retry. JSON calls go through the V2Http client on its own lane, while part
 * uploads and audio downloads go through binary, which hands blocking to bytesLane under a 60 s
 * deadline. Face parts try a grant-based put first and fall back to a cached COS write scope,
 * sharing faceLane, cosStems and faceScopes across calls under synchronized blocks.
 */
package video.pose.app.album

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.RejectedExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import video.pose.app.album.annotation.annotationRequestHeaders
import video.pose.app.album.threads.VIDEO_THREADS_HEADER
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.core.cloud.CosOriginalWriteScope
import video.pose.core.cloud.GrantObjectStore
import video.pose.core.cloud.HttpOriginalsBackend
import video.pose.core.cloud.OriginalObjectStore
import video.pose.core.cloud.OriginalPutOutcome
import video.pose.core.cloud.PoseApiConnection

/**
 * The device side of the run voice-over routes under `/recordings/voiceovers`:
 * JSON calls go through [V2Http], while part uploads and audio downloads use a
 * dedicated octet-stream connection on their own lane.
 */
class HttpRunVoiceovers(
    baseUrl: String,
    private val credential: () -> String,
    /** Object store for face bytes written under a COS write scope. */
    private val faceObjects: OriginalObjectStore? = null,
    /** Owner id for the face backend; blank disables both face upload paths. */
    private val owner: String = "",
    /** The media serving host. */
    internal val mediaHost: String = "media.app.example",
    /** Whether the app is currently in the foreground. */
    internal val foreground: () -> Boolean = { true },
    private val faceGrantObjects: OriginalObjectStore? = GrantObjectStore(),
) : RunVoiceoversRemote {
    // Encode and decode helpers that need no network. Every decoder starts from body() and
    // compares key sets exactly, so one extra or missing field fails the whole answer.
    companion object {
        /**
         * Sent as "v" in every request body and required as "v" in every decoded answer; face()
         * compares against the same literal.
         */
        const val VERSION = "run-voiceovers-v1"

        /**
         * A 512 KiB cap passed to V2Http for JSON answers; face() raises it to 8 MiB.
         */
        const val MAX_RESPONSE_BODY_BYTES = 512 * 1024

        /** Deadline for one octet-stream attempt. */
        const val BYTES_DEADLINE_MS = 60_000L

        /** A cursor is a canonical base-10 number without leading zeros. */
        private val CURSOR = Regex("0|[1-9][0-9]{0,18}")

        /**
         * A lowercase hex SHA-256 digest of exactly 64 characters; uppercase hex digits are
         * rejected.
         */
        private val SHA = Regex("[0-9a-f]{64}")

        /** Optional thread sidecar fields on a voice-over row. */
        internal val THREAD_FIELDS = setOf("caption", "captionRevision", "presentationKind", "sourceSeq")
        /**
         * The only values wire() accepts for presentationKind; any other string throws.
         */
        internal val PRESENTATION_KINDS = setOf("voicecomment", "voiceover", "feedback")

        /** Error codes a batch result may carry. */
        private val ERRORS = setOf(
            "invalid_presentation_kind", "invalid_mention", "reply_unavailable",
            "operation_conflict", "unavailable", "exists", "forbidden", "run_gone",
            "invalid_camera", "invalid_timeline", "audio_mismatch", "too_many", "quota",
            "face_invalid", "face_missing", "face_mismatch", "channel_archived",
        )

        // — encoding ————————————————————————————————————————————————

        internal fun createBody(ops: List<VoiceoverCreate>): String =
            buildJsonObject {
                // Writes one op object per create in list order; decodeResults later pairs the
                // answers with keys by that same index.
                put("v", VERSION)
                putJsonArray("ops") {
                    for (op in ops) add(buildJsonObject {
                        put("id", op.key.id)
                        put("riderId", op.key.riderId)
                        put("sessionId", op.key.sessionId)
                        put("runId", op.key.runId)
                        put("cameraId", op.cameraId)
                        put("durationMs", op.durationMs)
                        put("audio", buildJsonObject {
                            put("bytes", op.audioBytes)
                            put("sha256", op.audioSha256)
                            put("parts", op.audioParts)
                        })
                        // The timeline string is parsed again so it embeds as a JSON value, not as
                        // an escaped string. A malformed timeline throws here, before any request
                        // is sent.
                        put("timeline", Json.parseToJsonElement(op.timeline))
                        op.face?.let { put("face", it.json()) }
                        // An empty orphan list leaves the field out. A non-empty list alongside a
                        // face fails require with IllegalArgumentException.
                        if (op.faceOrphans.isNotEmpty()) {
                            require(op.face == null) // callers send an orphan report OR a binding
                            put("faceOrphans", buildJsonArray { op.faceOrphans.forEach { add(JsonPrimitive(it)) } })
                        }
                        // The thread value is added as given, only when it is non-null.
                        op.thread?.let { put("thread", it) }
                    })
                }
            }.toString()

        internal fun deleteBody(keys: List<VoiceoverKey>): String =
            buildJsonObject {
                // Delete ops carry only the four identity fields, written in the order of keys so
                // the answer can be paired by index.
                put("v", VERSION)
                putJsonArray("ops") {
                    for (key in keys) add(buildJsonObject {
                        put("riderId", key.riderId)
                        put("sessionId", key.sessionId)
                        put("runId", key.runId)
                        put("id", key.id)
                    })
                }
            }.toString()

        // — decoding ————————————————————————————————————————————————

        internal fun decodePart(text: String, idx: Int, size: Int): VoiceoverPartAnswer {
            // The part answer must be exactly {v, idx, size} and must echo the request. For
            // example, a 1024-byte part 3 needs idx 3 and size 1024; otherwise "echo" is thrown,
            // and putPart treats that as no answer.
            val root = body(text)
            if (root.keys != setOf("v", "idx", "size") || root.string("v") != VERSION)
                throw IllegalArgumentException("fields")
            if (root.count("idx") != idx.toLong() || root.count("size") != size.toLong())
                throw IllegalArgumentException("echo")
            return VoiceoverPartAnswer.Stored
        }

        internal fun decodeResults(text: String, keys: List<VoiceoverKey>): List<VoiceoverResult> {
            val root = body(text)
            if (root.keys != setOf("v", "results") || root.string("v") != VERSION)
                throw IllegalArgumentException("fields")
            val array = root["results"] as? JsonArray ?: throw IllegalArgumentException("results")
            // Results are paired with the requested keys by index, so the
            // count must match exactly.
            if (array.size != keys.size) throw IllegalArgumentException("results")
            // Each result's embedded four-part key must equal keys[index], so a reordered answer
            // fails with "order" even when every key is present.
            return array.mapIndexed { index, element ->
                val key = keys[index]
                val obj = element as? JsonObject ?: throw IllegalArgumentException("result")
                val embedded = VoiceoverKey(obj.string("riderId"), obj.string("sessionId"), obj.string("runId"), obj.string("id"))
                if (embedded != key) throw IllegalArgumentException("order")
                val voiceover = (obj["voiceover"] as? JsonObject)?.let { wire(it) }
                // A voiceover field that is present but is not an object fails here rather than
                // being treated as absent.
                if (obj.containsKey("voiceover") && voiceover == null)
                    throw IllegalArgumentException("voiceover")
                // Branch order matters. A voiceover for another identity fails first. An error
                // result may carry a voiceover but no other extra field, and its code must be in
                // ERRORS. A success needs exactly the five fields and a non-null voiceover.
                when {
                    voiceover?.key?.let { it != key } == true ->
                        throw IllegalArgumentException("identity")
                    obj.containsKey("error") -> {
                        if ((obj.keys - setOf("id", "riderId", "sessionId", "runId", "error", "voiceover")) !=
                            emptySet<String>())
                            throw IllegalArgumentException("fields")
                        val code = obj.string("error")
                        if (code !in ERRORS) throw IllegalArgumentException("error")
                        VoiceoverResult(key, voiceover, code)
                    }
                    obj.keys != setOf("id", "riderId", "sessionId", "runId", "voiceover") ||
                        voiceover == null ->
                        throw IllegalArgumentException("fields")
                    else -> VoiceoverResult(key, voiceover, null)
                }
            }
        }

        internal fun decodePull(text: String): VoiceoversPage {
            val root = body(text)
            if (root.keys != setOf("v", "items", "upTo", "more") || root.string("v") != VERSION)
                throw IllegalArgumentException("fields")
            // Every item goes through wire() without a timeline, so one bad row fails the whole
            // page.
            val items = (root["items"] as? JsonArray ?: throw IllegalArgumentException("items"))
                .map { wire(it as? JsonObject ?: throw IllegalArgumentException("item")) }
            // upTo arrives as a string. CURSOR refuses signs, leading zeros and more than 19
            // digits. A 19-digit value beyond Long range makes toLong throw NumberFormatException,
            // which is itself an IllegalArgumentException.
            val upTo = root.string("upTo")
            if (!CURSOR.matches(upTo)) throw IllegalArgumentException("upTo")
            return VoiceoversPage(items, upTo.toLong(), root.boolean("more"))
        }

        internal fun decodeOne(text: String, key: VoiceoverKey): VoiceoverFetch {
            val root = body(text)
            if (root.keys != setOf("v", "item") || root.string("v") != VERSION)
                throw IllegalArgumentException("fields")
            // Detail answers must carry the timeline field, because wire() is called with
            // withTimeline set.
            val item = wire(root["item"] as? JsonObject ?: throw IllegalArgumentException("item"), withTimeline = true)
            // A detail for a different identity cannot be rendered under the
            // request's.
            if (item.key != key) throw IllegalArgumentException("identity")
            return VoiceoverFetch.Found(item)
        }

        /**
         * Checks one row against the exact field set and builds the VoiceoverWire. It throws on
         * the first field that is missing, extra, mistyped or negative where a count is expected.
         */
        private fun wire(obj: JsonObject, withTimeline: Boolean = false): VoiceoverWire {
            // After face and the thread fields are removed, the keys must equal this set exactly.
            // Every listed field is therefore mandatory and no other field is allowed.
            val visibleFields = setOf("id", "riderId", "sessionId", "runId", "creator", "cameraId",
                "durationMs", "audio", "deleted", "createdAt", "deletedAt", "seq")
            // `face` and the thread sidecar are optional; a detail adds
            // `timeline`.
            require(
                obj.keys - "face" - THREAD_FIELDS ==
                    if (withTimeline) visibleFields + "timeline" else visibleFields,
            ) { "fields" }
            val caption = if (obj.containsKey("caption")) obj.string("caption") else null
            // captionRevision defaults to 0 when absent; when present it must be a non-negative
            // integer.
            val captionRevision = if (obj.containsKey("captionRevision")) obj.count("captionRevision") else 0L
            val presentationKind = if (obj.containsKey("presentationKind")) obj.string("presentationKind")
                .also { require(it in PRESENTATION_KINDS) { "presentationKind" } } else null
            if (obj.containsKey("sourceSeq")) obj.count("sourceSeq")
            val audio = obj["audio"] as? JsonObject ?: throw IllegalArgumentException("audio")
            // The audio object must hold exactly bytes, sha256 and parts.
            require(audio.keys == setOf("bytes", "sha256", "parts")) { "audio" }
            // Validated even though the value is not kept.
            obj.count("createdAt")
            // deletedAt must be present and be JSON null or an integer. A missing key gives Kotlin
            // null, which is not JsonNull, so it fails the check.
            val deletedAt = obj["deletedAt"]
            require(deletedAt is JsonNull ||
                (deletedAt as? JsonPrimitive)?.longOrNull != null) { "deletedAt" }
            val sha256 = audio.string("sha256")
            if (!SHA.matches(sha256)) throw IllegalArgumentException("sha256")
            // Only a detail decodes the timeline. A JSON null timeline stays null; any other value
            // is passed through VoiceoverTimeline, so the kept string is in that type's encoding.
            val timeline = if (!withTimeline) null else obj["timeline"]
                ?.takeUnless { it is JsonNull }
                ?.let { VoiceoverTimeline.fromJson(it).encode() }
            return VoiceoverWire(
                key = VoiceoverKey(obj.string("riderId"), obj.string("sessionId"), obj.string("runId"), obj.string("id")),
                creator = obj.string("creator"),
                cameraId = obj.string("cameraId"),
                durationMs = obj.count("durationMs"),
                audioBytes = audio.count("bytes"),
                audioSha256 = sha256,
                audioParts = audio.count("parts").toInt(),
                deleted = obj.boolean("deleted"),
                seq = obj.count("seq"),
                timeline = timeline,
                // A deleted row carries no face.
                face = obj["face"]?.let {
                    // A face on a row whose deleted flag is true fails require. Otherwise the face
                    // is parsed against the row's durationMs.
                    require(!obj.boolean("deleted"))
                    VoiceoverFace.parse(it, obj.count("durationMs"))
                },
                caption = caption, captionRevision = captionRevision, presentationKind = presentationKind,
            )
        }

        /**
         * Shared entry point for every decoder. It refuses text containing U+FFFD, the replacement
         * character left by undecodable bytes, refuses duplicate keys, and requires an object at
         * the root.
         */
        private fun body(text: String): JsonObject {
            require('\uFFFD' !in text)
            // Rejects duplicate keys before the parser would silently keep one.
            HttpReplayManifest.uniqueKeys(text)
            return Json.parseToJsonElement(text) as? JsonObject
                ?: throw IllegalArgumentException("not an object")
        }

        /**
         * The value must be a JSON string; a number, boolean or missing value throws with the
         * field name as the message.
         */
        private fun JsonObject.string(name: String): String =
            (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: throw IllegalArgumentException(name)

        /**
         * Only unquoted booleans are accepted, so a quoted "true" is rejected.
         */
        private fun JsonObject.boolean(name: String): Boolean =
            (this[name] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull
                ?: throw IllegalArgumentException(name)

        /**
         * Accepts only unquoted whole numbers within Long range that are zero or above; fractions,
         * quoted numbers and negatives throw.
         */
        private fun JsonObject.count(name: String): Long {
            val number = (this[name] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
                ?: throw IllegalArgumentException(name)
            if (number < 0) throw IllegalArgumentException(name)
            return number
        }
    }

    /** Lane the face uploads wait on before they start. */
    private val faceLane = HttpReplayManifest.Lane("pose-voiceover-face-scope")

    /** COS write scopes, remembered per request-header set. */
    private val faceScopes = linkedMapOf<Map<String, String>, CosOriginalWriteScope>()

    /** Principal/stem pairs that got no grant; these go straight to the COS path. */
    private val cosStems = linkedMapOf<String, Unit>()

    /** JSON client on its own serial lane. */
    private val json = V2Http(
        baseUrl, credential, connectTimeoutMs = 5_000, readTimeoutMs = 15_000,
        deadlineMs = 20_000L,
        lane = HttpReplayManifest.Lane("pose-voiceover-sync"),
        extraHeaders = VIDEO_THREADS_HEADER,
    )

    /** Lane for the octet-stream transfers. */
    private val bytesLane = HttpReplayManifest.Lane("pose-voiceover-bytes")

    // The base URL without trailing slashes, so appending "/recordings/..." never doubles the
    // slash; used by blocking and faceBackend.
    private val root = baseUrl.trimEnd('/')

    // Lets the grant path tell "stop, with this value (possibly null for retry)" apart from "no
    // grant, try COS", which is a null FaceAnswer.
    private class FaceAnswer(val value: Boolean?)

    // Builds a new backend per call, bound to the given headers and running on faceLane. It is
    // null whenever owner is blank, which disables both face paths.
    private fun faceBackend(headers: Map<String, String>): HttpOriginalsBackend? =
        if (owner.isBlank()) null else
            HttpOriginalsBackend(root, owner, credential, executor = faceLane, requestHeaders = headers)

    // URLEncoder writes spaces as + (form encoding); replacing + with %20 gives query encoding. A
    // literal + in the input is already %2B, so the replacement leaves it alone.
    private fun encodeQuery(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    // Encodes all four identity parts, so ids containing & or = cannot break the query.
    private fun keyQuery(key: VoiceoverKey): String =
        "rider=${encodeQuery(key.riderId)}&session=${encodeQuery(key.sessionId)}&run=${encodeQuery(key.runId)}&id=${encodeQuery(key.id)}"

    override suspend fun putPart(
        key: VoiceoverKey, idx: Int, bytes: ByteArray, sha256: String,
    ): VoiceoverPartAnswer? {
        // With into null, the answer body comes back as text and maxBytes plays no part. The
        // digest travels as the X-Part-SHA256 header.
        val answer = binary("PUT", "/recordings/voiceovers/part?${keyQuery(key)}&idx=$idx",
            bytes, sha256, into = null, maxBytes = 0L)
            ?: return null
        // Null asks the caller to retry. That covers transport failures, any non-2xx other than
        // the two 409 cases, and a 2xx that fails decodePart. A staging_full or channel_archived
        // 409 both map to StagingFull.
        return when {
            answer.first in 200..299 -> runCatching { decodePart(answer.second, idx, bytes.size) }.getOrNull()
            answer.first == 409 && answer.second.contains("\"staging_full\"") -> VoiceoverPartAnswer.StagingFull
            answer.first == 409 &&
                HttpReplayManifest.code(answer.second) == "channel_archived" ->
                VoiceoverPartAnswer.StagingFull
            else -> null // retry
        }
    }

    // Keys are taken from ops in the same order createBody wrote them, which decodeResults relies
    // on.
    override suspend fun create(ops: List<VoiceoverCreate>): List<VoiceoverResult>? {
        val batch = createBody(ops)
        return post("/recordings/voiceovers", batch, ops.map { it.key })
    }

    override suspend fun delete(keys: List<VoiceoverKey>): List<VoiceoverResult>? {
        val batch = deleteBody(keys)
        return post("/recordings/voiceovers/delete", batch, keys)
    }

    // after is the upTo cursor from an earlier page. Any non-2xx answer or undecodable body gives
    // null.
    override suspend fun pull(after: Long): VoiceoversPage? =
        (call("GET", "/recordings/voiceovers?after=$after", null)
            ?: return null).takeIf { it.status in 200..299 }
            ?.let { runCatching { decodePull(it.body) }.getOrNull() }

    override suspend fun one(key: VoiceoverKey): VoiceoverFetch? {
        val r = call("GET", "/recordings/voiceovers/one?${keyQuery(key)}", null)
            ?: return null
        return when {
            // A 404 is a settled Unavailable answer; other non-2xx statuses and decode failures
            // give null so the fetch is retried.
            r.status == 404 -> VoiceoverFetch.Unavailable
            r.status !in 200..299 -> null
            else -> runCatching { decodeOne(r.body, key) }.getOrNull()
        }
    }

    // Returns true once the file matches its Content-Length and false on 404. Otherwise it returns
    // null, including for a 2xx whose length is missing, over maxBytes or unlike the bytes
    // received, because blocking throws and binary turns that into null.
    override suspend fun audio(key: VoiceoverKey, target: File, maxBytes: Long): Boolean? {
        val answer = binary("GET", "/recordings/voiceovers/audio?${keyQuery(key)}",
            upload = null, sha256 = null, into = target, maxBytes = maxBytes)
        return when (answer?.first) {
            in 200..299 -> true
            404 -> false
            else -> null // transport/unexpected: retry later
        }
    }

    override suspend fun putFacePart(
        key: VoiceoverKey,
        idx: Int,
        bytes: ByteArray,
    ): Boolean? = try {
        // The grant path is tried first; the COS scope path takes over when it
        // does not answer.
        val headers = annotationRequestHeaders()
        // A non-null FaceAnswer ends the call with its value, even when that value is null. Only a
        // null FaceAnswer falls through to cosFacePut.
        faceGrantPut(key, idx, bytes, headers)?.let { return it.value }
        cosFacePut(key, idx, bytes, headers)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    // Returns null, meaning "use COS", when there is no owner or no grant store, when this
    // principal/stem pair is known to get no grant, or when the backend grants nothing. It returns
    // FaceAnswer(null) when the grant request itself fails.
    private suspend fun faceGrantPut(
        key: VoiceoverKey, idx: Int, bytes: ByteArray, headers: Map<String, String>,
    ): FaceAnswer? {
        val grants = faceBackend(headers) ?: return null
        val objects = faceGrantObjects ?: return null
        val stem = VoiceoverFace.stem(key)
        // The sorted header map plus the stem is the key for the COS fallback, so another header
        // set gets its own grant attempt for the same stem.
        val authority = "${headers.toSortedMap()}:$stem"
        if (synchronized(cosStems) { cosStems.containsKey(authority) }) return null
        // The object key is the grant owner's prefix, then voiceover-face, the stem and the part
        // index; the same key is asked for and written.
        val intended = "${grants.ownerPrefix}voiceover-face/$stem/$idx"
        faceLane.idle()
        val grant = try {
            grants.faceGrant(intended)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return FaceAnswer(null)
        }
        if (grant == null) {
            // The pair is remembered for the life of this object and never removed here, so later
            // parts of the same stem skip the grant request.
            synchronized(cosStems) { cosStems[authority] = Unit }
            return null
        }
        // Lowercase hex of the digest, two characters per byte; for example, byte 0x0a gives "0a".
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        val stored = objects.put(intended, bytes, sha, grant).outcome
        // ALREADY_EXISTS counts as success, so a re-sent part is not retried. REFUSED is a final
        // false, and any other outcome asks for a retry.
        return FaceAnswer(when (stored) {
            OriginalPutOutcome.STORED,
            OriginalPutOutcome.ALREADY_EXISTS -> true
            OriginalPutOutcome.REFUSED -> false
            else -> null
        })
    }

    private suspend fun cosFacePut(
        key: VoiceoverKey, idx: Int, bytes: ByteArray, headers: Map<String, String>,
    ): Boolean? {
        try {
            faceLane.idle()
            val current = synchronized(faceScopes) { faceScopes[headers] }
            // A remembered scope is reused only while it has at least a minute left.
            var scope = current?.takeIf { it.expiresAtEpochMs - System.currentTimeMillis() >= 60_000L }
            if (scope == null) {
                // A scope of another type counts as none. Like a missing faceObjects, it leads to
                // false rather than null.
                scope = faceBackend(headers)?.writeScope() as? CosOriginalWriteScope
                scope?.let { fresh -> synchronized(faceScopes) { faceScopes[headers] = fresh } }
            }
            val objects = faceObjects
            val writable = scope
            if (writable == null || objects == null) return false
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
            return when (objects.put(writable.keyPrefix + "voiceover-face/" +
                VoiceoverFace.stem(key) + "/$idx", bytes, sha, writable).outcome) {
                OriginalPutOutcome.STORED,
                OriginalPutOutcome.ALREADY_EXISTS -> true
                OriginalPutOutcome.REFUSED -> false
                // An auth refusal forgets the cached scope for these headers, so the next attempt
                // fetches a new one.
                OriginalPutOutcome.AUTH_REFUSED -> {
                    synchronized(faceScopes) { faceScopes.remove(headers) }
                    null
                }
                else -> null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return null
        }
    }

    override suspend fun face(
        key: VoiceoverKey, target: File, expected: VoiceoverFace,
    ): Boolean? {
        // Face bodies may exceed the default response cap.
        val response = call("GET", "/recordings/voiceovers/face?${keyQuery(key)}",
            null, maxResponseBodyBytes = 8 * 1024 * 1024) ?: return null
        // A 404 is a settled false; other non-2xx statuses give null for retry.
        if (response.status == 404) return false
        if (response.status !in 200..299) return null
        return try {
            // The answer is read with casts rather than the strict decoders. Any shape error
            // throws and ends as false, not null.
            val root = Json.parseToJsonElement(response.body) as JsonObject
            require((root["v"] as JsonPrimitive).content == "run-voiceovers-v1")
            val parts = root["parts"] as JsonArray
            // Metadata is rebuilt from the answer's fields that the expected face also has, with
            // parts replaced by its count, and must parse to the same face. For example, three
            // base64 parts give parts = 3.
            val metadata = JsonObject(root.filterKeys {
                it in expected.json().keys && it != "parts"
            } + ("parts" to JsonPrimitive(parts.size)))
            require(VoiceoverFace.parse(metadata) == expected)
            // Parts are base64-decoded and appended in array order. The write runs on
            // Dispatchers.IO because FileOutputStream blocks.
            withContext(Dispatchers.IO) {
                FileOutputStream(target).use { output ->
                    for (part in parts) {
                        output.write(Base64.getDecoder().decode((part as JsonPrimitive).content))
                    }
                }
            }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }

    // — transport ————————————————————————————————————————————————

    /**
     * JSON via [V2Http]: one attempt, `null` on any failure.
     */
    private suspend fun call(
        method: String,
        path: String,
        body: String?,
        maxResponseBodyBytes: Int = MAX_RESPONSE_BODY_BYTES,
    ): V2Http.Response? = try {
        // X-Pose-Frame is added after the annotation headers, so it wins over any annotation
        // header of the same name.
        val headers = annotationRequestHeaders() + ("X-Pose-Frame" to "flip,zoom")
        json.execute(method, path, body, maxResponseBodyBytes,
            headers = headers,
        )
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    /** POST, and map the batch answers — or `null` when none could be had. */
    private suspend fun post(
        path: String, body: String, keys: List<VoiceoverKey>,
    ): List<VoiceoverResult>? {
        val answer = call("POST", path, body) ?: return null
        // An archived channel settles every key in the batch.
        if (answer.status == 409 && HttpReplayManifest.code(answer.body) == "channel_archived") {
            // Each key gets a channel_archived result with no voiceover, in request order, instead
            // of a retry.
            return keys.map { VoiceoverResult(it, null, "channel_archived") }
        }
        if (answer.status !in 200..299) return null
        // A 2xx whose body fails decodeResults gives null, so the whole batch is retried.
        return runCatching { decodeResults(answer.body, keys) }.getOrNull()
    }

    /**
     * One octet-stream attempt on the bytes lane, bounded by
     * [BYTES_DEADLINE_MS]. `into != null` streams the response to a file and
     * answers an empty body for it.
     */
    private suspend fun binary(
        method: String, path: String, upload: ByteArray?, sha256: String?,
        into: File?, maxBytes: Long,
    ): Pair<Int, String>? = try {
        val extraHeaders = annotationRequestHeaders()
        val token = credential()
        // The token and headers are read on the caller's coroutine before the work is handed to
        // bytesLane. A timeout becomes SocketTimeoutException and then null.
        withTimeoutOrNull(BYTES_DEADLINE_MS) {
            // Bridges the blocking call into the coroutine. The lane thread resumes it with the
            // call's success or failure, unless the coroutine was already cancelled or timed out,
            // in which case the result is dropped.
            suspendCancellableCoroutine<Pair<Int, String>> { continuation ->
                try {
                    bytesLane.execute(Runnable {
                        val result = runCatching {
                            blocking(method, path, upload, sha256, into, maxBytes, token, extraHeaders)
                        }
                        if (continuation.isActive) continuation.resumeWith(result)
                    })
                } catch (_: RejectedExecutionException) {
                    // A lane that refuses the task fails this attempt at once instead of waiting
                    // for the deadline.
                    continuation.resumeWith(Result.failure(IOException("voice-over bytes lane busy")))
                }
            }
        } ?: throw SocketTimeoutException("voice-over bytes deadline")
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    // Runs one HTTP exchange on the calling thread. It needs a non-blank token, and sha256 must be
    // set whenever upload is.
    internal fun blocking(
        method: String, path: String, upload: ByteArray?, sha256: String?,
        into: File?, maxBytes: Long,
        token: String,
        extraHeaders: Map<String, String>,
    ): Pair<Int, String> {
        if (token.isBlank()) throw IllegalArgumentException("missing device credential")
        val connection = PoseApiConnection.open(URL("$root$path")).apply {
            // Redirects are not followed, so a 3xx comes back as its own status, which every
            // caller treats as a retry.
            instanceFollowRedirects = false
            connectTimeout = 5_000
            readTimeout = 30_000
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            extraHeaders.forEach { (name, value) -> setRequestProperty(name, value) }
        }
        try {
            if (upload != null) {
                connection.doOutput = true
                // Fixed-length streaming sets Content-Length to the part size and sends the bytes
                // without the connection buffering them again.
                connection.setFixedLengthStreamingMode(upload.size)
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                connection.setRequestProperty("X-Part-SHA256", sha256!!)
                connection.outputStream.use { it.write(upload) }
            }
            val status = connection.responseCode
            return if (into != null && status in 200..299) {
                // The download must match its declared length exactly.
                val length = connection.getHeaderField("Content-Length")?.toLongOrNull()
                // A missing or non-numeric Content-Length, or one over maxBytes, is refused before
                // the file is opened.
                if (length == null || length > maxBytes) throw IOException("audio length")
                var written = 0L
                connection.inputStream.use { input ->
                    FileOutputStream(into).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            written += read
                            // Counting while reading stops a body longer than declared. For
                            // example, with length 100000, a stream that reaches 100001 bytes
                            // throws.
                            if (written > length) throw IOException("audio longer than declared")
                            output.write(buffer, 0, read)
                        }
                        output.flush()
                        // sync forces the bytes to the storage device before success is reported.
                        output.fd.sync()
                    }
                }
                if (written != length) throw IOException("audio shorter than declared")
                status to ""
            } else {
                // A text answer is read only until at least 16 KiB are held, so at most 20 KiB
                // minus one byte is kept. A null error stream becomes an empty body.
                val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.use { input ->
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(4 * 1024)
                        while (out.size() < 16 * 1024) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                        }
                        out.toString(Charsets.UTF_8.name())
                    }.orEmpty()
                status to text
            }
        } finally {
            // Runs on every path, including throws, so no connection is left open after an
            // attempt.
            connection.disconnect()
        }
    }
}
