/*
 * Sends recording safe-output and creation-evidence requests through one suspend exchange function
 * and checks every JSON answer strictly. prepare, register and publish first check their inputs
 * locally, then wrap a payload in the versioned envelope and send it to a path built from the
 * output id. resolve sends a run key to a fixed admission path instead. All four go through
 * request, which limits request and answer size and turns transport errors, non-2xx statuses and
 * decode failures into Unknown or Refused answers. The public constructor builds the exchange on
 * V2Http, and withExchange lets a caller inject its own.
 */
package video.pose.app.album.recording

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

/** HTTP client for recording safe outputs and recording creation evidence. */
class HttpRecordingSafeOutputs private constructor(
    private val exchange: suspend (method: String, path: String, body: String) -> Answer,
) : RecordingSafeOutputsRemote, RecordingCreationEvidenceRemote {
    /**
     * Wraps a V2Http-backed transport built from the base URL and credential supplier, so callers
     * never handle raw HTTP.
     */
    constructor(baseUrl: String, credential: () -> String?) : this(transport(baseUrl, credential))

    override suspend fun prepare(
        outputId: String, source: RecordingOutputSource,
    ): RecordingOutputAnswer<RecordingSourcePermit> {
        // These checks run before request, so bad input throws IllegalArgumentException to the
        // caller and does not come back as an Unknown answer.
        source.validate()
        require(outputId == RecordingOutputWire.outputId(source))
        return request("POST", path(outputId, "prepare"), envelope(outputId) {
            put("source", sourceObject(source))
        }) { body ->
            body.fields("v", "permit")
            // fields has already pinned the key set to exactly v and permit; this also requires v
            // to be the envelope's version string.
            body.version()
            val permit = body.obj("permit")
            permit.fields("outputId", "sourceDigest", "holdId", "producerVersion")
            // A permit that does not match this output id and source fails the require inside
            // decode, and request turns that into Unknown.
            RecordingSourcePermit(
                outputId = permit.text("outputId"),
                sourceDigest = permit.text("sourceDigest"),
                holdId = permit.text("holdId"),
                producerVersion = permit.text("producerVersion"),
            ).also { require(it.matches(outputId, source)) }
        }
    }

    override suspend fun register(
        outputId: String,
        source: RecordingOutputSource,
        permit: RecordingSourcePermit,
        inventory: RecordingOutputInventory,
        proof: RecordingProducerProof,
    ): RecordingOutputAnswer<Unit> {
        source.validate()
        // The permit, inventory and proof must all tie back to this same source, or the call
        // throws before anything is sent.
        require(outputId == RecordingOutputWire.outputId(source) && permit.matches(outputId, source))
        require(
            inventory.data.streamId == RecordingOutputWire.streamId(source) &&
                inventory.data.cameraId == source.key.cameraId,
        )
        require(
            proof.sourceDigest == source.digest() &&
                proof.producerVersion == source.producerVersion &&
                proof.audit.inventoryDigest == inventory.digest(),
        )
        val payload = envelope(outputId) {
            put("source", sourceObject(source))
            put("permit", RecordingOutputWire.json.encodeToJsonElement(RecordingSourcePermit.serializer(), permit))
            put("content", inventory.content())
            put("proof", RecordingOutputWire.json.encodeToJsonElement(RecordingProducerProof.serializer(), proof))
        }
        return request("PUT", path(outputId, "register"), payload) { body ->
            body.fields("v", "registered")
            body.version()
            // registered must be the JSON boolean true. The string "true", false or null all fail
            // here and become Unknown.
            require((body["registered"] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull == true)
        }
    }

    override suspend fun publish(
        outputId: String, sourceDigest: String, inventoryDigest: String,
    ): RecordingOutputAnswer<JsonObject> {
        require(RecordingOutputWire.hash(sourceDigest) && RecordingOutputWire.hash(inventoryDigest))
        // Ties the id to the digest: the id must be "review-" plus the first 48 characters of
        // sourceDigest. path then also requires those characters to be lowercase hex.
        require(outputId == "review-" + sourceDigest.take(48))
        return request("POST", path(outputId, "publish"), envelope(outputId) {
            put("sourceDigest", sourceDigest)
            put("inventoryDigest", inventoryDigest)
        }) { body ->
            body.fields("v", "publication")
            body.version()
            body.obj("publication").also { publication ->
                publication.fields("outputId", "sourceDigest", "inventoryDigest", "version")
                require(
                    publication.text("outputId") == outputId &&
                        publication.text("sourceDigest") == sourceDigest &&
                        publication.text("inventoryDigest") == inventoryDigest,
                )
                // The published version label must be non-blank and at most 128 characters.
                require(publication.text("version").let { it.isNotBlank() && it.length <= 128 })
            }
        }
    }

    override suspend fun resolve(
        key: RecordingOutputKey,
    ): RecordingOutputAnswer<RecordingCreationEvidence> {
        require(listOf(key.riderId, key.sessionId, key.runId, key.cameraId)
            .all { it.isNotBlank() && it.length <= 128 })
        val runKey = buildJsonObject {
            put("riderId", key.riderId)
            put("sessionId", key.sessionId)
            put("runId", key.runId)
        }
        return request(
            "POST", "/review/creation-admissions/resolve",
            buildJsonObject {
                put("v", 1)
                put("key", runKey)
            },
        ) { body ->
            body.fields("v", "receipt")
            // Unlike version(), this endpoint's v is the bare number 1, so the string "1" is
            // rejected.
            require((body["v"] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull == 1)
            val receipt = body.obj("receipt")
            receipt.fields(
                "receiptId", "kind", "key", "creationDigest", "creatorAccountId",
                "creatorDeviceId", "creatorBindingVersion", "channelId", "generation",
                "evidenceDigest",
            )
            require(receipt.text("receiptId").matches(Regex("rca_[0-9a-f]{32}")))
            require(receipt.text("kind") == "recording")
            require(receipt.obj("key") == runKey)
            val creationDigest = receipt.text("creationDigest")
            val evidenceDigest = receipt.text("evidenceDigest")
            require(RecordingOutputWire.hash(creationDigest) && RecordingOutputWire.hash(evidenceDigest))
            val creatorDeviceId = receipt.bounded("creatorDeviceId")
            // The receipt's creator device must be the rider id of the key asked for; any other
            // device makes the answer Unknown.
            require(creatorDeviceId == key.riderId)
            RecordingCreationEvidence(
                receiptId = receipt.text("receiptId"),
                key = key,
                creationDigest = creationDigest,
                creatorAccountId = receipt.bounded("creatorAccountId"),
                creatorDeviceId = creatorDeviceId,
                creatorBindingVersion = receipt.positive("creatorBindingVersion"),
                channelId = receipt.bounded("channelId"),
                generation = receipt.positive("generation"),
                evidenceDigest = evidenceDigest,
            )
        }
    }

    private suspend fun <T> request(
        method: String,
        path: String,
        body: JsonObject,
        decode: (JsonObject) -> T,
    ): RecordingOutputAnswer<T> {
        val encoded = body.toString()
        // The size is measured in UTF-8 bytes and checked outside the try, so an oversized request
        // throws rather than returning Unknown.
        require(encoded.encodeToByteArray().size <= MAX_REQUEST)
        val answer = try {
            exchange(method, path, encoded)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return RecordingOutputAnswer.Unknown
        }
        // For example, 403 gives Refused("http_403"), while 404, 429 or 500 give Unknown, so the
        // caller may try again.
        if (answer.status !in 200..299) {
            return if (answer.status in terminalStatuses) {
                RecordingOutputAnswer.Refused("http_${answer.status}")
            } else {
                RecordingOutputAnswer.Unknown
            }
        }
        // A 2xx body longer than MAX_ANSWER bytes is treated as Unknown without being parsed.
        if (answer.body.encodeToByteArray().size > MAX_ANSWER) return RecordingOutputAnswer.Unknown
        return try {
            // Runs the replay manifest's key check on the raw text first. A top-level value that
            // is not an object fails the cast, and that also ends as Unknown.
            HttpReplayManifest.uniqueKeys(answer.body)
            RecordingOutputAnswer.Ok(decode(RecordingOutputWire.json.parseToJsonElement(answer.body) as JsonObject))
        } catch (_: Exception) {
            RecordingOutputAnswer.Unknown
        }
    }

    private fun envelope(outputId: String, block: JsonObjectBuilder.() -> Unit) =
        buildJsonObject {
            // The envelope sets v and outputId before the caller's fields are added.
            put("v", "recording-safe-output-v1")
            put("outputId", outputId)
            block()
        }

    private fun path(outputId: String, action: String): String {
        // The id is validated here, while the request arguments are being built, so a malformed id
        // throws before any network call.
        require(outputId.matches(Regex("review-[0-9a-f]{48}")))
        return "/target-compositions/$outputId/safe-$action"
    }

    private fun sourceObject(source: RecordingOutputSource) =
        RecordingOutputWire.json.parseToJsonElement(source.encode())

    /** Requires the object to carry exactly the given keys. */
    private fun JsonObject.fields(vararg names: String) {
        // Any extra or missing key fails, so the server cannot add fields this client would
        // ignore.
        require(keys == names.toSet())
    }

    private fun JsonObject.obj(key: String): JsonObject =
        this[key] as? JsonObject ?: error(key)

    private fun JsonObject.text(key: String): String =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: error(key)

    private fun JsonObject.bounded(key: String): String {
        val value = text(key)
        require(value.isNotBlank() && value.length <= 128)
        return value
    }

    /** Positive integer that is still exact as a JSON number (below 2^53). */
    private fun JsonObject.positive(key: String): Long =
        (this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
            ?.takeIf { it in 1L until 9_007_199_254_740_992L } ?: error(key)

    private fun JsonObject.version() {
        // Every safe-output answer must carry this exact version string, the same one the envelope
        // sends.
        require(text("v") == "recording-safe-output-v1")
    }

    data class Answer(val status: Int, val body: String)

    companion object {
        /**
         * Also passed to V2Http.execute as its answer limit, so both layers use the same 16 KiB
         * bound.
         */
        private const val MAX_ANSWER = 16 * 1024
        private const val MAX_REQUEST = 4 * 1024 * 1024
        /**
         * Statuses treated as final refusals; any other non-2xx status stays Unknown.
         */
        private val terminalStatuses = setOf(400, 401, 403, 410, 413, 422, 426)

        private fun transport(
            baseUrl: String,
            credential: () -> String?,
        ): suspend (String, String, String) -> Answer {
            // A null credential is sent as an empty string. Timeouts, a 15-second overall
            // deadline, a dedicated replay lane and a fixed protocol header apply to every call.
            val http = V2Http(
                baseUrl = baseUrl,
                credential = { credential().orEmpty() },
                connectTimeoutMs = 5_000,
                readTimeoutMs = 10_000,
                deadlineMs = 15_000L,
                lane = HttpReplayManifest.Lane("pose-recording-safe-output"),
                extraHeaders = mapOf("X-Pose-Camera-Protocol" to "camera-authority-v1"),
            )
            // Reduces the V2Http response to status and body, the only two things request looks
            // at.
            return { method, path, body ->
                val response = http.execute(method, path, body, MAX_ANSWER)
                Answer(response.status, response.body)
            }
        }

        /**
         * Lets code in the same module supply its own exchange in place of the HTTP transport.
         */
        internal fun withExchange(
            exchange: suspend (String, String, String) -> Answer,
        ) = HttpRecordingSafeOutputs(exchange)
    }
}
