package video.pose.core.cloud

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.core.region.EntryBase
import video.pose.core.region.RegionRegistry
import video.pose.core.region.UploadHosts

/**
 * [OriginalsBackend] + [OriginalsBatches] over the originals HTTP routes.
 *
 * Every call carries this device's credential (`Authorization: Bearer` from
 * [credential]).
 *
 * The client checks what the server hands back before using it:
 * [writeScope] refuses a scope whose `keyPrefix` is not [ownerPrefix], whose
 * host is not allowed by [UploadHosts] or which has already expired, and
 * [uploadGrant] refuses a grant whose host is not allowed or which has
 * already expired.
 *
 * Failures carry status codes and fixed reason tokens only; no error text is
 * built from a response body or an exception message.
 */
class HttpOriginalsBackend(
    baseUrl: String,
    /** The owner's catalog account key — used only to derive [ownerPrefix];
     * never sent anywhere. */
    private val owner: String,
    private val credential: () -> String,
    /** Injectable clock for the expiry checks. */
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
    /** Where every blocking HTTP exchange runs. */
    private val executor: Executor = Dispatchers.IO.asExecutor(),
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
    /** Extra request headers sent with every call; never logged. */
    requestHeaders: Map<String, String> = emptyMap()
) : OriginalsBackend, OriginalsBatches {

    // The copy keeps later changes to the caller's map from reaching requests.
    private val requestHeaders = requestHeaders.toMap()
    // The trailing '/' is trimmed because every path starts with '/'.
    private val baseUrl = baseUrl.trimEnd('/')

    /** `originals/<hex>/` — the only prefix this device may write under. */
    val ownerPrefix: String = OriginalObjectKeys.prefixFor(owner)

    override suspend fun lookup(assetId: String): RemoteOriginal =
        remote(request("GET", assetPath(assetId), payload = null))

    override suspend fun register(
        descriptor: OriginalDescriptor, expectedCrc64: String
    ): RemoteOriginal = register(descriptor, expectedCrc64, timing = null)

    override suspend fun register(
        descriptor: OriginalDescriptor,
        expectedCrc64: String,
        timing: OriginalTiming?
    ): RemoteOriginal {
        val body = buildJsonObject {
            put("descriptor", OriginalWire.descriptor(descriptor))
            put("expectedCrc64", expectedCrc64)
            if (timing != null) put("timing", OriginalWire.timing(timing))
        }.toString()
        // A 409 here is a conflict answer, not a failure.
        val response = request("PUT", assetPath(descriptor.assetId), body, conflictIsAnswer = true)
        // The 409 body is null when the error body is absent or unparseable, and then
        // conflictField is null.
        return if (response.status == 409) {
            RemoteOriginal(
                status = RemoteOriginalStatus.CONFLICT,
                conflictField = response.body?.let(OriginalWire::conflictField)
            )
        } else {
            remote(response)
        }
    }

    // The "{}" payload gives the POST a body of known length.
    override suspend fun verify(assetId: String): RemoteOriginal =
        remote(request("POST", "${assetPath(assetId)}/verify", payload = "{}"))

    override suspend fun writeScope(): OriginalWriteScope {
        // The body is null only for 410, or for a 409 without a readable body. A retired answer
        // here is therefore reported as malformed_response.
        val body = request("POST", "/originals/write-scope", payload = "{}").body
            ?: throw malformed()
        val scope = try {
            CosOriginalWriteScope(
                host = OriginalWire.text(body, "host"),
                bucket = OriginalWire.text(body, "bucket"),
                region = OriginalWire.text(body, "region"),
                keyPrefix = OriginalWire.text(body, "keyPrefix"),
                tmpSecretId = OriginalWire.text(body, "tmpSecretId"),
                tmpSecretKey = OriginalWire.text(body, "tmpSecretKey"),
                sessionToken = OriginalWire.text(body, "sessionToken"),
                expiresAtEpochMs = OriginalWire.long(body, "expiresAtMs"),
                location = (body["location"]?.takeUnless { it is JsonNull })
                    ?.let { OriginalWire.text(body, "location") }
            )
        } catch (_: IllegalArgumentException) {
            throw malformed()
        }
        if (!UploadHosts.allowed(scope.host, scope.location)) throw malformed()
        // Nothing is written under a prefix other than this device's own.
        if (scope.keyPrefix != ownerPrefix) throw malformed()
        // An expiry equal to the current time already counts as expired.
        if (scope.expiresAtEpochMs <= nowEpochMs()) throw malformed()
        return scope
    }

    override suspend fun uploadGrant(assetId: String, location: String?): OriginalUploadGrant {
        // A grant's host is checked against the region registry, read from the server while it is unknown.
        if (!UploadHosts.registry.known) {
            request("GET", "/regions", payload = null).body?.let { UploadHosts.registry = RegionRegistry.parse(it.toString()) }
        }
        // A 410 on this route has no body and is reported as malformed_response.
        val body = request("POST", "${assetPath(assetId)}/upload-grant", payload = "{}").body
            ?: throw malformed()
        return grantOf(body, location)
    }

    /**
     * Asks for an upload grant for a `voiceover-face/` key under this
     * device's prefix.
     *
     * @return the grant, or `null` when the server answers 409 with
     *   [GRANT_NOT_NEEDED].
     */
    suspend fun faceGrant(key: String): OriginalUploadGrant? {
        // A key outside this prefix fails with IllegalArgumentException before any request is
        // made.
        require(key.startsWith(ownerPrefix + "voiceover-face/")) {
            "face key outside this device's prefix"
        }
        val response = request(
            "POST", "/originals/face-grant", buildJsonObject { put("key", key) }.toString(),
            conflictIsAnswer = true
        )
        if (response.status == 409) {
            // The reason is read from "code", or from "error" when "code" is not a string.
            val code = (response.body?.get("code") as? JsonPrimitive)
                ?.takeIf { it.isString }?.content
                ?: (response.body?.get("error") as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content
            // Only the "grant not needed" answer is a skip; any other 409 is
            // an error.
            if (code == GRANT_NOT_NEEDED) return null
            // The code may be null when the 409 body has neither field as a string.
            throw OriginalsBackendException.of(409, code)
        }
        val body = response.body ?: throw malformed()
        // Face grants are parsed without a location.
        val grant = grantOf(body, location = null)
        // A face grant for anything but this key is refused.
        if (!grant.coversObject(key)) throw malformed()
        return grant
    }

    private fun grantOf(body: JsonObject, location: String?): OriginalUploadGrant {
        val grant = try {
            OriginalUploadGrant.parse(body, location)
        } catch (_: IllegalArgumentException) {
            throw malformed()
        }
        if (!grant.hostAllowed()) throw malformed()
        // An expiry equal to the current time already counts as expired.
        if (grant.expiresAtEpochMs <= nowEpochMs()) throw malformed()
        return grant
    }

    override suspend fun registerBatch(
        items: List<OriginalsBatches.RegisterItem>
    ): List<Result<RemoteOriginal>>? {
        // Between 1 and 64 items are allowed. Only the encoded body size is capped beyond that.
        require(items.size in 1..64)
        val body = buildJsonObject {
            put("items", buildJsonArray {
                items.forEach { item ->
                    add(buildJsonObject {
                        put("assetId", item.descriptor.assetId)
                        put("descriptor", OriginalWire.descriptor(item.descriptor))
                        put("expectedCrc64", item.expectedCrc64)
                        item.timing?.let { put("timing", OriginalWire.timing(it)) }
                    })
                }
            })
        }.toString()
        // The ids are passed in request order so each answer can be checked against its position.
        return batch("/originals/register-batch", body, items.map { it.descriptor.assetId })
    }

    override suspend fun verifyBatch(assetIds: List<String>): List<Result<RemoteOriginal>>? {
        // Duplicate ids are refused, because answers are matched to ids by position.
        require(assetIds.size in 1..64 && assetIds.toSet().size == assetIds.size)
        val body = buildJsonObject {
            put("assetIds", buildJsonArray { assetIds.forEach { add(JsonPrimitive(it)) } })
        }.toString()
        return batch("/originals/verify-batch", body, assetIds)
    }

    /** Posts one batch envelope under the batch size limits and maps each
     * item's answer to a [Result]. Returns `null` when the server lacks the
     * route (404/405). */
    private suspend fun batch(
        path: String, payload: String, ids: List<String>
    ): List<Result<RemoteOriginal>>? {
        val response = try {
            request(
                "POST", path, payload, conflictIsAnswer = false,
                maxRequestBytes = MAX_BATCH_REQUEST_BYTES, maxResponseBytes = MAX_BATCH_RESPONSE_BYTES
            )
        } catch (miss: OriginalsBackendException) {
            // Route absence is reported as null; any other failure
            // propagates, a rejected code reduced to its part before ':'.
            if (miss.code == "http_404" || miss.code == "http_405") return null
            if (miss.rejected) {
                throw OriginalsBackendException(miss.code.substringBefore(':'))
            }
            throw miss
        }
        val results = (response.body?.get("results") as? JsonArray) ?: throw malformed()
        // The envelope must answer exactly the asked ids, in order.
        if (results.size != ids.size) throw malformed()
        return results.mapIndexed { index, element ->
            val item = element as? JsonObject ?: throw malformed()
            if ((item["assetId"] as? JsonPrimitive)?.content != ids[index]) throw malformed()
            // The status may arrive as a JSON number or as a numeric string. Anything else is
            // malformed.
            val status = (item["status"] as? JsonPrimitive)?.content?.toIntOrNull()
                ?: throw malformed()
            // 409 is a conflict answer, 410 the retired answer, 2xx a result;
            // every other status becomes a per-item failure with its code.
            val itemBody = item["body"] as? JsonObject
            when {
                // A conflict without an item body has a null conflictField.
                status == 409 -> Result.success(RemoteOriginal(
                    status = RemoteOriginalStatus.CONFLICT,
                    conflictField = itemBody?.let(OriginalWire::conflictField)
                ))
                status == 410 -> Result.success(RemoteOriginal(RemoteOriginalStatus.RETIRED))
                status in 200..299 -> {
                    // A success without its body is malformed.
                    if (itemBody == null) throw malformed()
                    Result.success(remote(Response(status, itemBody)))
                }
                else -> Result.failure(
                    OriginalsBackendException.of(status, (itemBody?.get("code") as? JsonPrimitive)
                        ?.takeIf { it.isString }?.content)
                )
            }
        }
    }

    // ── transport ────────────────────────────────────────────────────────

    /** Encodes the whole id as a single path segment, '/' included. */
    private fun assetPath(assetId: String): String =
        "/originals/" + URLEncoder.encode(assetId, "UTF-8").replace("+", "%20")

    private fun malformed() = OriginalsBackendException("malformed_response")

    private fun remote(response: Response): RemoteOriginal = try {
        // A 410 is checked first because its Response carries no body.
        if (response.status == 410) {
            // A 410 is the retired answer; its body is not read.
            RemoteOriginal(status = RemoteOriginalStatus.RETIRED)
        } else {
            OriginalWire.remote(response.body ?: throw malformed())
        }
    } catch (_: IllegalArgumentException) {
        throw malformed()
    }

    /**
     * One HTTP exchange, run on [executor]. The continuation is cancellable:
     * its cancel handler latches `cancelled` (checked by the exchange between
     * stages) and disconnects the connection once it has been opened.
     */
    private suspend fun request(
        method: String,
        path: String,
        payload: String?,
        conflictIsAnswer: Boolean = false,
        maxRequestBytes: Int = MAX_REQUEST_BYTES,
        maxResponseBytes: Int = MAX_RESPONSE_BYTES
    ): Response {
        // The cap counts UTF-8 bytes, not characters, and is checked before any work is queued on
        // executor.
        val body = payload?.toByteArray(Charsets.UTF_8)
        if (body != null && body.size > maxRequestBytes) {
            throw OriginalsBackendException("request_too_large")
        }
        // The exchange blocks, so it runs on executor and resumes this continuation from there.
        // Once the coroutine is cancelled, a later resume is ignored, so a late outcome is dropped
        // rather than delivered.
        return suspendCancellableCoroutine { continuation ->
            val cancelled = AtomicBoolean(false)
            val published = AtomicReference<HttpURLConnection?>()
            continuation.invokeOnCancellation {
                cancelled.set(true)
                // The disconnect is handed to executor instead of running on the cancelling
                // thread. published is null until the connection is opened, and then this does
                // nothing. runCatching keeps a rejecting executor from throwing out of the cancel
                // handler.
                runCatching { executor.execute { published.get()?.let { c -> runCatching { c.disconnect() } } } }
            }
            executor.execute {
                // Returning without resuming is allowed here: a cancelled continuation has already
                // resumed with its CancellationException.
                if (cancelled.get()) return@execute
                // Every exchange failure becomes a Result.
                @Suppress("TooGenericExceptionCaught")
                val outcome = try {
                    val target = EntryBase.resolve("$baseUrl$path")
                    val connection = PoseApiConnection.open(URL(target))
                    // The connection is published before any I/O, so a cancel during connect,
                    // write or read can disconnect it and unblock the waiting call.
                    published.set(connection)
                    try {
                        Result.success(exchange(connection, method, body, conflictIsAnswer, cancelled, maxResponseBytes))
                    } catch (io: IOException) {
                        // Reports the failed target before rethrowing.
                        EntryBase.failed(target, io)
                        throw io
                    } finally {
                        // The connection is disconnected after every exchange, including
                        // successful ones. By then the body has been copied into a byte array.
                        runCatching { connection.disconnect() }
                    }
                } catch (auth: OriginalsAuthException) {
                    Result.failure(auth)
                } catch (ours: OriginalsBackendException) {
                    Result.failure(ours)
                } catch (_: Exception) {
                    // Deliberately no exception message in the error.
                    Result.failure(OriginalsBackendException("io"))
                } catch (fatal: Throwable) {
                    // Errors are passed on as failures too, so the continuation is resumed on
                    // every path and the caller never hangs.
                    Result.failure(fatal)
                }
                continuation.resumeWith(outcome)
            }
        }
    }

    private fun exchange(
        c: HttpURLConnection,
        method: String,
        body: ByteArray?,
        conflictIsAnswer: Boolean,
        cancelled: AtomicBoolean,
        maxResponseBytes: Int
    ): Response {
        // Redirects are never followed; a 3xx is treated as a failure below.
        c.instanceFollowRedirects = false
        c.connectTimeout = connectTimeoutMs
        c.readTimeout = readTimeoutMs
        c.useCaches = false
        c.requestMethod = method
        // credential() is called on every request, so a replaced credential takes effect on the
        // next call.
        c.setRequestProperty("Authorization", "Bearer ${credential()}")
        c.setRequestProperty("Accept", "application/json")
        // setRequestProperty replaces an earlier value, so an extra header with the same name
        // overrides Authorization or Accept.
        requestHeaders.forEach { (name, value) -> c.setRequestProperty(name, value) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // The body is streamed with its known length.
            c.setFixedLengthStreamingMode(body.size)
        }
        if (cancelled.get()) throw OriginalsBackendException("cancelled")
        c.connect()
        if (cancelled.get()) throw OriginalsBackendException("cancelled")
        if (body != null) c.outputStream.use { it.write(body) }
        val status = c.responseCode
        if (status == 401) throw OriginalsAuthException("device credential refused ($status)")
        // A 403 with a server code is an answer; without one it is a
        // credential refusal.
        if (status == 403) {
            val code = serverCode(c, cancelled) ?: throw OriginalsAuthException("device credential refused ($status)")
            throw OriginalsBackendException.of(status, code)
        }
        // Without conflictIsAnswer, a 409 falls through to the 4xx refusal below.
        if (status == 409 && conflictIsAnswer) {
            return Response(status, conflictBody(c, cancelled))
        }
        // 410 is answered before the 4xx branch, so a retired asset is a result rather than an
        // error. Its body is never read.
        if (status == 410) return Response(status, null)
        if (status in 300..399) {
            throw OriginalsBackendException("redirect")
        }
        // Every 4xx is a refusal carrying the server's code, if any.
        if (status in 400..499) {
            throw OriginalsBackendException.of(status, serverCode(c, cancelled))
        }
        if (status !in 200..299) {
            throw OriginalsBackendException("http_$status")
        }
        return Response(status, parse(read(c, cancelled, c.inputStream, maxResponseBytes)))
    }

    /** The string `code` field of the error body, if any. */
    private fun serverCode(c: HttpURLConnection, cancelled: AtomicBoolean): String? =
        (conflictBody(c, cancelled)?.get("code") as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** The error body behind a non-success status. An absent or unparseable
     * body yields `null` rather than an error; a cancellation is still
     * rethrown. */
    private fun conflictBody(c: HttpURLConnection, cancelled: AtomicBoolean): JsonObject? = try {
        // errorStream can be null when there is no error body. Error bodies are always capped at
        // MAX_RESPONSE_BYTES, batch routes included.
        c.errorStream?.let { parse(read(c, cancelled, it, MAX_RESPONSE_BYTES)) }
    } catch (cancel: OriginalsBackendException) {
        if (cancel.code == "cancelled") throw cancel else null
    } catch (_: IOException) {
        null
    }

    /**
     * Honours `max` before the octets land: a declared `Content-Length` over
     * `max` is refused without reading, and an undeclared one is cut the
     * moment it exceeds `max`. `cancelled` is checked after every chunk.
     */
    private fun read(
        c: HttpURLConnection, cancelled: AtomicBoolean, stream: InputStream, max: Int
    ): ByteArray {
        // contentLengthLong is -1 when no length is declared, so this check only refuses declared
        // lengths. The loop below enforces the cap otherwise.
        val declared = c.contentLengthLong
        if (declared > max) {
            throw OriginalsBackendException("response_too_large")
        }
        val out = ByteArrayOutputStream()
        stream.use { input ->
            val chunk = ByteArray(8192)
            while (true) {
                // The cancel flag is checked after read returns, because a disconnect from the
                // cancel handler can end a blocked read early.
                val read = input.read(chunk)
                if (cancelled.get()) throw OriginalsBackendException("cancelled")
                if (read < 0) break
                // The check runs before writing, so at most max bytes are ever buffered. With max
                // 65_536, 61_440 buffered and 8_192 just read, the total is 69_632 and the read is
                // refused.
                if (out.size() + read > max) {
                    throw OriginalsBackendException("response_too_large")
                }
                out.write(chunk, 0, read)
            }
        }
        return out.toByteArray()
    }

    /** Reads the body as strict UTF-8 (`decodeToString()`'s default would
     * replace invalid octets with U+FFFD) and accepts only a JSON object. */
    private fun parse(bytes: ByteArray): JsonObject = try {
        // A body that is valid JSON but not an object fails the cast. That failure is caught below
        // and reported as malformed_response.
        Json.parseToJsonElement(bytes.decodeToString(throwOnInvalidSequence = true)) as JsonObject
    } catch (e: Exception) {
        throw malformed()
    }

    /** A status code and its parsed JSON body, if any. */
    private class Response(val status: Int, val body: JsonObject?)

    companion object {
        /** Request body cap for single-item routes (bytes). */
        const val MAX_REQUEST_BYTES = 8_192

        /** Response body cap for single-item routes (bytes). */
        const val MAX_RESPONSE_BYTES = 65_536

        /** Request body cap for batch routes (bytes). */
        const val MAX_BATCH_REQUEST_BYTES = 525_312

        /** Server code for a face that needs no upload grant. */
        const val GRANT_NOT_NEEDED = "grant_not_needed"

        /** Response body cap for batch routes (bytes). */
        const val MAX_BATCH_RESPONSE_BYTES = 1_048_576
    }
}
