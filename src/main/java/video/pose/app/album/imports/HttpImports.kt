/*
 * Sends import manifests to a remote service over V2Http and turns each response into an
 * ImportAnswer: Ok with the decoded value for 2xx, Refused with the status and optional error code
 * for 4xx, and Unavailable for transport failures, other statuses or malformed bodies. put and
 * putBound both go through register. A call bound to a ReviewPrincipal gets its own transport,
 * whose credential supplier rechecks that the principal and bearer are unchanged, and it carries
 * principal and creation headers. Manifests with more than 256 assets first upload the assets in
 * 256-entry chunks, then register the manifest with an emptied asset list.
 */
package video.pose.app.album.imports

import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import video.pose.app.album.RecordFolders
import video.pose.app.album.review.ReviewCreationWire
import video.pose.app.album.review.ReviewPrincipal
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.core.crypto.CanonicalJson

/**
 * Import client over [V2Http]: registers an import manifest (large asset
 * inventories are sent in batches first), reads, deletes and publishes it.
 */
class HttpImports(
    private val baseUrl: String,
    private val credential: () -> String,
    private val currentPrincipal: () -> ReviewPrincipal? = { null },
) : ImportsRemote {

    // The same lane object is given to the shared transport and to each bound transport built in
    // register.
    private val lane = HttpReplayManifest.Lane("pose-album-imports")
    private val http = V2Http(baseUrl, credential, 5000, 10000, 15000L, lane = lane)

    override suspend fun put(
        id: String,
        content: String,
        channel: String?,
        folder: String?,
    ): ImportAnswer<String> = register(
        id,
        content,
        creationHeader = null,
        attempt = null,
        channel = channel,
        folder = folder,
    )

    override suspend fun putBound(
        id: String,
        content: String,
        creationHeader: String?,
        attempt: ReviewPrincipal?,
        channel: String?,
        folder: String?,
    ): ImportAnswer<String> {
        // The check runs only when a creation header is present, and a failed require throws
        // IllegalArgumentException to the caller rather than returning Unavailable. Since && binds
        // tighter than ||, each character must be an ASCII letter or digit, '-' or '_'; "abc-1"
        // passes, "é" fails.
        if (creationHeader != null) {
            require(
                creationHeader.length in 1..8192 &&
                    creationHeader.all { it.isLetterOrDigit() && it.code < 128 || it == '-' || it == '_' },
            )
        }
        return register(id, content, creationHeader, attempt, channel, folder)
    }

    private suspend fun register(
        id: String,
        content: String,
        creationHeader: String?,
        attempt: ReviewPrincipal?,
        channel: String?,
        folder: String?,
    ): ImportAnswer<String> {
        // The bearer is read once, only for bound attempts; a blank or throwing credential gives
        // Unavailable, while cancellation is rethrown so coroutine cancellation still propagates.
        val bearer = if (attempt == null) {
            null
        } else {
            try {
                credential().takeIf(String::isNotBlank) ?: return ImportAnswer.Unavailable
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                return ImportAnswer.Unavailable
            }
        }

        // A bound attempt stays valid only while the same principal and bearer are current.
        fun activeAuthority(): Boolean {
            // Unbound calls have no principal to track, so they are always treated as active.
            if (attempt == null) return true
            return try {
                currentPrincipal() == attempt && credential() == bearer
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                false
            }
        }

        if (!activeAuthority()) return ImportAnswer.Unavailable
        // The principal travels as base64url without padding over canonical JSON, and an encoding
        // longer than 4096 characters ends the call as Unavailable.
        val principalHeader = attempt?.let {
            Base64.getUrlEncoder().withoutPadding().encodeToString(
                CanonicalJson.encodeBytes(ReviewCreationWire.principal(it)),
            )
        }
        if (principalHeader != null && principalHeader.length > 4096) return ImportAnswer.Unavailable
        // For a bound attempt, the supplier throws instead of returning the captured bearer once
        // the principal or credential has changed. checkNotNull on principalHeader holds because
        // it is non-null whenever attempt is.
        val transport = if (attempt == null) {
            http
        } else {
            V2Http(
                baseUrl,
                {
                    check(activeAuthority())
                    checkNotNull(bearer)
                },
                5000,
                10000,
                15000L,
                lane = lane,
                extraHeaders = mapOf("X-Pose-Import-Principal" to checkNotNull(principalHeader)) +
                    (creationHeader?.let { mapOf("X-Pose-Review-Creation" to it) }.orEmpty()),
            )
        }
        // Content that is not a JSON object is never staged and is sent unchanged.
        val parsed = runCatching { body(content) }.getOrNull()
        val inventory = (parsed?.get("assets") as? JsonArray)
        // Staging starts only above 256 assets, so exactly 256 go in one request. With 600 assets,
        // chunks start at offsets 0, 256 and 512 and hold 256, 256 and 88 entries.
        val staged = inventory != null && inventory.size > INVENTORY_BATCH
        if (staged) {
            val array = inventory
            for (offset in 0 until array.size step INVENTORY_BATCH) {
                // Authority is rechecked before and after each chunk, so a principal or bearer
                // change stops the upload partway.
                if (!activeAuthority()) return ImportAnswer.Unavailable
                val chunk = array.subList(offset, minOf(offset + INVENTORY_BATCH, array.size))
                val body = JsonObject(
                    mapOf(
                        "offset" to JsonPrimitive(offset),
                        "assets" to JsonArray(chunk),
                    ),
                ).toString()
                val answer = answer(
                    { transport.execute("PUT", route(id) + "/inventory",
                        body, headers = filingHeaders(channel, folder)) },
                ) { Unit }
                if (!activeAuthority()) return ImportAnswer.Unavailable
                when (answer) {
                    is ImportAnswer.Ok -> Unit
                    is ImportAnswer.Refused -> return answer
                    // A refusal or unavailability on any chunk ends the upload; chunks already
                    // sent are not undone here.
                    ImportAnswer.Unavailable -> return ImportAnswer.Unavailable
                }
            }
        }
        val payload = if (staged) {
            // The assets key is replaced with an empty array, and the X-Pose-Import-Asset-Count
            // header carries the full count, which is 600 in the example above.
            JsonObject(parsed + ("assets" to JsonArray(emptyList()))).toString()
        } else {
            content
        }
        val headers = filingHeaders(channel, folder) +
            if (staged) mapOf("X-Pose-Import-Asset-Count" to inventory.size.toString()) else emptyMap()
        // Unstaged unbound calls use the base route; the others add "/staged", "/bound-staged" or
        // "/bound".
        val route = route(id) + when {
            staged && attempt == null -> "/staged"
            staged -> "/bound-staged"
            attempt == null -> ""
            else -> "/bound"
        }
        // The reply must have exactly the fields version and status, with version 1 and status
        // REGISTERED or PUBLISHED; a failed require is turned into Unavailable by answer.
        val result = answer({ transport.execute("PUT", route, payload, headers = headers) }) { raw ->
            val value = body(raw)
            require(value.keys == setOf("version", "status")) { "fields" }
            require(count(value, "version") == VERSION) { "version" }
            string(value, "status").also {
                require(it == STATUS_REGISTERED || it == STATUS_PUBLISHED) { "status" }
            }
        }
        // Even an Ok result is discarded if the principal or bearer changed while the request ran.
        if (!activeAuthority()) return ImportAnswer.Unavailable
        // For bound attempts, 404, 405 and the three principal error codes are reported as
        // Unavailable rather than Refused.
        if (attempt != null && result is ImportAnswer.Refused && (
                result.status == 404 || result.status == 405 || result.code in setOf(
                    "invalid_import_principal",
                    "import_principal_changed",
                    "import_principal_unavailable",
                )
                )
        ) return ImportAnswer.Unavailable
        return result
    }

    override suspend fun get(id: String): ImportAnswer<ImportRecord> =
        answer({ http.execute("GET", route(id)) }) { raw ->
            val value = body(raw)
            // verified and total must fit in an Int with verified ≤ total; bytes only has to be a
            // non-negative integer.
            require(value.keys == setOf("status", "verified", "total", "bytes")) { "fields" }
            val status = string(value, "status")
            require(status == STATUS_REGISTERED || status == STATUS_PUBLISHED) { "status" }
            val verified = count(value, "verified")
            val total = count(value, "total")
            require(verified in 0..MAX_COUNT && total in 0..MAX_COUNT && verified <= total) { "verified" }
            ImportRecord(status, verified.toInt(), total.toInt(), count(value, "bytes"))
        }

    override suspend fun delete(id: String): ImportAnswer<Unit> =
        answer({ http.execute("DELETE", route(id)) }) { Unit }

    override suspend fun publish(id: String, channel: String?, folder: String?): ImportAnswer<Unit> =
        answer({ http.execute("POST", route(id) + "/publish",
            headers = filingHeaders(channel, folder)) }) { raw ->
            val value = body(raw)
            require(value.keys == setOf("version", "published")) { "fields" }
            require(count(value, "version") == VERSION) { "version" }
            // published must be the JSON literal true; the string "true" is rejected.
            require((value["published"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true) { "published" }
        }

    internal fun route(id: String): String = "/imports/" + http.query(id)

    internal fun filingHeaders(channel: String?, folder: String?): Map<String, String> = buildMap {
        // Values that fail validation are dropped instead of failing the request.
        if (channel != null && CHANNEL.matches(channel)) put("X-Pose-Run-Channel", channel)
        // Folder validity is decided by RecordFolders.valid, and channel validity by the CHANNEL
        // pattern.
        if (folder != null && RecordFolders.valid(folder)) put("X-Pose-Run-Folder", folder)
    }

    // A 4xx reply becomes Refused, with the body's string "code" field or null. Every other
    // non-2xx status, including 1xx and 3xx, becomes Unavailable, and so does any exception thrown
    // by decode.
    private suspend fun <T> answer(
        call: suspend () -> V2Http.Response,
        decode: (String) -> T,
    ): ImportAnswer<T> {
        val response = try {
            call()
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            return ImportAnswer.Unavailable
        }
        if (response.status !in 200..299) {
            return if (response.status in 400..499) {
                ImportAnswer.Refused(response.status, code(response.body))
            } else {
                ImportAnswer.Unavailable
            }
        }
        return try {
            ImportAnswer.Ok(decode(response.body))
        } catch (_: Exception) {
            ImportAnswer.Unavailable
        }
    }

    private fun body(text: String): JsonObject =
        Json.parseToJsonElement(text) as? JsonObject ?: throw IllegalArgumentException("not an object")

    private fun string(value: JsonObject, name: String): String =
        (value[name] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
            ?: throw IllegalArgumentException(name)

    // Strings, non-integers and negatives are rejected: 5 passes, while "5", 5.5 and -1 throw
    // IllegalArgumentException.
    private fun count(value: JsonObject, name: String): Long =
        (value[name] as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.longOrNull
            ?.takeIf { it >= 0L }
            ?: throw IllegalArgumentException(name)

    // It returns null instead of throwing when the body is not a JSON object or has no string
    // code.
    private fun code(text: String): String? = runCatching {
        (body(text)["code"] as? JsonPrimitive)
            ?.takeIf(JsonPrimitive::isString)
            ?.content
    }.getOrNull()

    companion object {
        const val VERSION = 1L
        // It caps verified and total so that toInt in get cannot overflow.
        private const val MAX_COUNT = Int.MAX_VALUE.toLong()
        private const val INVENTORY_BATCH = 256

        /** One header token: letters, digits, `_`, `.` or `-`, at most 128 characters, no `/`. */
        private val CHANNEL = Regex("[A-Za-z0-9_.-]{1,128}")
        const val STATUS_REGISTERED = "REGISTERED"
        const val STATUS_PUBLISHED = "PUBLISHED"
    }
}
