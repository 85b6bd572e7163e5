/*
 * Requests a short-lived RTM credential with a POST to `/rtm/token` on a validated `/control/v4`
 * origin and turns every failure into an `RtmTokenException` with a failure category. `fetch`
 * checks the protocol header and then the HTTP status, decodes the body with a strict hand-written
 * deserializer and cross-checks the decoded fields against this device and the clock before
 * returning a `V3RtmToken`. The public constructor accepts only HTTPS non-loopback origins with a
 * 15 s deadline, while `loopback` allows plain HTTP to local hosts with a shorter default
 * deadline.
 */
package video.pose.app.interval

import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

/** Fetches short-lived RTM credentials from an explicit `/control/v4` origin. */
class HttpV3RtmTokenClient private constructor(
    baseUrl: String,
    private val deviceId: String,
    credential: () -> String,
    private val nowMs: () -> Long,
    deadlineMs: Long,
) : V3RtmTokenSource {
    /**
     * Both socket timeouts are 10 s, and the whole exchange is further limited by the deadline the
     * constructor is given.
     */
    private val http = V2Http(
        baseUrl = baseUrl,
        credential = credential,
        connectTimeoutMs = 10_000,
        readTimeoutMs = 10_000,
        deadlineMs = deadlineMs,
    )

    init {
        // A blank device id, or one over 512 bytes once UTF-8 encoded, fails construction with
        // IllegalArgumentException.
        require(deviceId.isNotBlank() && deviceId.toByteArray(Charsets.UTF_8).size <= 512)
    }

    /**
     * The origin check runs without the loopback flag, so localhost and 127.x hosts are rejected
     * here.
     */
    constructor(
        baseUrl: String,
        deviceId: String,
        credential: () -> String,
        nowMs: () -> Long = { System.currentTimeMillis() },
    ) : this(requireControlV3Origin(baseUrl), deviceId, credential, nowMs, 15_000L)

    override suspend fun fetch(): V3RtmToken {
        val response = try {
            // A successful body is limited to 16 * 1024.
            http.execute("POST", "/rtm/token", successLimit = 16 * 1024)
        } catch (error: CancellationException) {
            // Cancellation is rethrown first so that coroutine cancellation is not reported as a
            // token failure.
            throw error
        } catch (error: IOException) {
            throw RtmTokenException(RtmTokenFailure.TRANSPORT)
        } catch (error: IllegalArgumentException) {
            throw RtmTokenException(RtmTokenFailure.AUTH_FAILED)
        }
        // The header is checked before the status, so a wrong protocol version reports PROTOCOL
        // even on a 401 or 500.
        if (response.protocolVersion != "recording-intervals-v4") {
            throw RtmTokenException(RtmTokenFailure.PROTOCOL, response.status)
        }
        if (response.status !in 200..299) {
            throw RtmTokenException(
                when (response.status) {
                    401, 403 -> RtmTokenFailure.AUTH_FAILED
                    426 -> RtmTokenFailure.PROTOCOL
                    else -> RtmTokenFailure.UNAVAILABLE
                },
                response.status,
            )
        }
        val wire = try {
            // Because `strict` rejects unknown keys and lenient syntax, any extra, missing or
            // repeated field becomes INVALID_RESPONSE.
            strict.decodeFromString(WireDecoder, response.body)
        } catch (error: Exception) {
            throw RtmTokenException(RtmTokenFailure.INVALID_RESPONSE, response.status)
        }
        // The clock is read once, so every time bound below uses the same instant.
        val now = nowMs()
        // The credential must name this device, carry a 32-digit hex app id, and hold a token of 1
        // to 8192 characters with no whitespace or control characters.
        if (wire.userId != deviceId ||
            !Regex("[0-9a-fA-F]{32}").matches(wire.appId) ||
            wire.token.length !in 1..8192 ||
            wire.token.any { it.isWhitespace() || it.isISOControl() }
        ) {
            throw RtmTokenException(RtmTokenFailure.INVALID_RESPONSE, response.status)
        }
        // The upper bound on now keeps now + expiresInMs + 30 s within the safe integer range.
        if (wire.expiresInMs !in 1_000L..3_600_000L ||
            now !in 0L..(MAX_SAFE_TIME - 3_630_000L) ||
            wire.expireAt !in (now + 5_001L)..(now + wire.expiresInMs + 30_000L)
        ) {
            // Example: with now = 1_000_000 and expiresInMs = 60_000, expireAt is accepted only
            // from 1_005_001 to 1_090_000, which allows 30 s of skew.
            throw RtmTokenException(RtmTokenFailure.INVALID_RESPONSE, response.status)
        }
        return V3RtmToken(wire.appId, wire.userId, wire.token, wire.expiresInMs, wire.expireAt)
    }

    private class Wire(val appId: String, val token: String, val userId: String, val expiresInMs: Long, val expireAt: Long)

    private object WireDecoder : KSerializer<Wire> {
        override val descriptor = buildClassSerialDescriptor("RtmCredential") {
            element<String>("appId")
            element<String>("token")
            element<String>("userId")
            element<Long>("expiresInMs")
            element<Long>("expireAt")
        }

        override fun deserialize(decoder: Decoder): Wire {
            val input = decoder.beginStructure(descriptor)
            var seen = 0
            var appId = ""
            var token = ""
            var userId = ""
            var expiresInMs = 0L
            var expireAt = 0L
            while (true) {
                val index = input.decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break
                // Each field index sets one bit in `seen`, so a field that appears twice throws at
                // once.
                if (index !in 0..4 || seen and (1 shl index) != 0) {
                    throw SerializationException("invalid token members")
                }
                seen = seen or (1 shl index)
                when (index) {
                    0 -> appId = input.decodeStringElement(descriptor, index)
                    1 -> token = input.decodeStringElement(descriptor, index)
                    2 -> userId = input.decodeStringElement(descriptor, index)
                    3 -> expiresInMs = input.decodeLongElement(descriptor, index)
                    4 -> expireAt = input.decodeLongElement(descriptor, index)
                }
            }
            // 0x1F means all five bits are set, so every field was present.
            if (seen != 0x1F) throw SerializationException("missing token members")
            input.endStructure(descriptor)
            return Wire(appId, token, userId, expiresInMs, expireAt)
        }

        /**
         * Encoding always throws, so this serializer can only read credentials.
         */
        override fun serialize(encoder: Encoder, value: Wire) =
            throw SerializationException("transient credential")
    }

    companion object {
        /**
         * This is 2^53 − 1, the largest integer a double holds exactly.
         */
        private const val MAX_SAFE_TIME = 9_007_199_254_740_991L
        private val strict = Json {
            ignoreUnknownKeys = false
            isLenient = false
            coerceInputValues = false
        }

        internal fun loopback(
            baseUrl: String,
            deviceId: String,
            credential: () -> String,
            nowMs: () -> Long = { System.currentTimeMillis() },
            deadlineMs: Long = 1_000L,
        ): HttpV3RtmTokenClient {
            // Only the validation result matters here, and the original string is passed through
            // unchanged.
            requireControlV3Origin(baseUrl, true)
            return HttpV3RtmTokenClient(baseUrl, deviceId, credential, nowMs, deadlineMs)
        }
    }
}

internal fun requireControlV3Origin(value: String, loopback: Boolean = false): String {
    val uri = URI(value)
    // A host that is null, such as an opaque URI, never counts as loopback.
    val isLoopback = uri.host in setOf("localhost", "::1", "[::1]") ||
        uri.host?.startsWith("127.") == true
    // The URL must have a host and no user info, query or fragment, and its path must be exactly
    // `/control/v4`. HTTP is allowed only when the loopback flag is set and the host is local.
    require(
        (loopback || !isLoopback) &&
        uri.host != null && uri.userInfo == null && uri.rawQuery == null &&
            uri.rawFragment == null && uri.rawPath == "/control/v4" &&
            (uri.scheme == "https" || (loopback && uri.scheme == "http" && isLoopback)),
    ) { "explicit HTTPS /control/v4 origin required" }
    return value
}
