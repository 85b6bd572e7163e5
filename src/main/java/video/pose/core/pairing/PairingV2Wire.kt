/*
 * Implements the pairing-v2 exchange: a host publishes a QR carrying its device ID, public key,
 * role, creation time and a random 32-byte secret. A scanner answers with a request that is signed
 * with its P-256 key and MAC'd under a key derived from that secret. The host returns a response
 * that is signed, MAC'd and bound to the exact request bytes by a SHA-256 hash. Every message is a
 * JSON object whose keys must appear in a fixed order with no extra formatting, so re-encoding the
 * parsed fields gives the same bytes that were signed. After a successful exchange both sides
 * derive the same long-term key from the secret and both nonces.
 */
package video.pose.core.pairing

import video.pose.core.crypto.Crypto
import video.pose.core.util.fromBase64
import video.pose.core.util.fromBase64Url
import video.pose.core.util.toBase64
import video.pose.core.util.toBase64Url
import video.pose.core.util.toHex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Canonical pairing-v2 wire codec: QR creation and parsing, plus the signed and
 * MAC-authenticated scanner request and host response.
 */
object PairingV2Wire {
    /**
     * Sent verbatim as the first field of every QR, request and response; each parser rejects any
     * other value.
     */
    const val PROTOCOL: String = "pairing-v2"
    /**
     * The text after "d=" is the URL-safe Base64 of the QR's JSON bytes.
     */
    const val URI_PREFIX: String = "posevideo://pair-v2?d="
    /**
     * The QR lifetime of five minutes, checked against the host clock: with createdAt 1000, a host
     * time of 301000 gives age 300000 and is accepted, 301001 is rejected, and a host time below
     * 1000 gives a negative age and is also rejected.
     */
    const val TTL_MS: Long = 300_000
    /**
     * Upper bound of 16 KiB, applied to the decoded QR bytes and to each request and response
     * string before it is parsed as JSON.
     */
    const val MAX_WIRE_BYTES: Int = 16 * 1024
    const val MAX_NAME_BYTES: Int = 128
    const val MAX_ID_CHARS: Int = 128
    const val PLATFORM_ANDROID: String = "android"
    const val PLATFORM_IOS: String = "ios"

    fun createQr(
        identity: PairingV2Identity,
        role: PairingV2Role,
        nowEpochMs: Long,
    ): PairingV2Qr {
        requireIdentity(identity)
        // createdAt must be positive because parseQr rejects zero or negative values, so a QR with
        // such a time could never be parsed back.
        require(nowEpochMs > 0) { "nowEpochMs must be a positive wall time" }
        return PairingV2Qr(
            exchangeId = Crypto.randomBytes(EXCHANGE_ID_BYTES).toHex(),
            hostDeviceId = identity.deviceId,
            hostPublicSpkiBase64 = identity.keyPair.publicSpki.toBase64(),
            hostRole = role,
            createdAt = nowEpochMs,
            secretBase64 = Crypto.randomBytes(SECRET_BYTES).toBase64(),
        )
    }

    fun parseQr(uri: String): PairingV2Qr? {
        // Returns null rather than throwing on every malformed input, so a scanned QR of the wrong
        // kind simply yields no pairing.
        if (!uri.startsWith(URI_PREFIX)) return null
        val encoded = uri.substring(URI_PREFIX.length)
        val decoded = runCatching { fromBase64Url(encoded) }.getOrNull() ?: return null
        // Re-encoding the decoded bytes must give the input back, so padding or alphabet variants
        // of the same payload are rejected and each QR has one textual form.
        if (decoded.size > MAX_WIRE_BYTES || decoded.toBase64Url() != encoded) return null
        val raw = runCatching { decoded.decodeToString(throwOnInvalidSequence = true) }.getOrNull()
            ?: return null
        // Strict decoding alone rejects invalid UTF-8; this round trip additionally requires the
        // string to re-encode to exactly the decoded bytes.
        if (!raw.encodeToByteArray().contentEquals(decoded)) return null
        val fields = decodeOrdered(raw, QR_KEYS, MAX_WIRE_BYTES) ?: return null
        if (fields.stringValue("protocol") != PROTOCOL) return null
        val exchangeId = fields.idField("exchangeId") ?: return null
        val hostDeviceId = fields.idField("hostDeviceId") ?: return null
        val publicKeyBase64 = fields.b64Field("hostPublicSpkiBase64") ?: return null
        // Only validates that the key decodes as a P-256 SPKI; the Base64 text itself is kept and
        // later compared verbatim against the response.
        if (runCatching { Crypto.decodePublicKey(fromBase64(publicKeyBase64)) }.isFailure) return null
        val hostRole = fields.roleField("hostRole") ?: return null
        // longField rejects a quoted number, so "createdAt":"5" fails while "createdAt":5 passes.
        val createdAt = fields.longField("createdAt")?.takeIf { it > 0 } ?: return null
        val secretBase64 = fields.b64Field("secretBase64") ?: return null
        // The secret is 32 bytes, which is 44 Base64 characters ending in a single '='.
        if (canonicalBase64(secretBase64)?.size != SECRET_BYTES) return null
        return PairingV2Qr(
            exchangeId = exchangeId,
            hostDeviceId = hostDeviceId,
            hostPublicSpkiBase64 = publicKeyBase64,
            hostRole = hostRole,
            createdAt = createdAt,
            secretBase64 = secretBase64,
        )
    }

    fun createRequest(
        qr: PairingV2Qr,
        scanner: PairingV2Identity,
        scannerRole: PairingV2Role,
    ): String {
        requireIdentity(scanner)
        // The scanner must take the role opposite to the host's, and verifyRequest enforces the
        // same rule on the host side.
        require(scannerRole == qr.hostRole.opposite()) {
            "scannerRole must be opposite the QR hostRole"
        }
        require(scanner.deviceId != qr.hostDeviceId) { "scanner cannot pair with itself" }
        // Needed even for a QR from parseQr, because a PairingV2Qr can also be built directly with
        // any secret text.
        val secret = qrSecret(qr) ?: throw IllegalArgumentException("QR secret is not canonical 32 bytes")
        // 16 random bytes become 32 hex characters, which matches the identifier pattern checked
        // by idField.
        val requestId = Crypto.randomBytes(16).toHex()
        val nonce = Crypto.randomBytes(NONCE_BYTES).toBase64()
        val unsigned = requestUnsignedFields(
            exchangeId = qr.exchangeId,
            requestId = requestId,
            hostDeviceId = qr.hostDeviceId,
            scannerDeviceId = scanner.deviceId,
            scannerPublicSpkiBase64 = scanner.keyPair.publicSpki.toBase64(),
            scannerRole = scannerRole.name,
            scannerPlatform = scanner.platform,
            scannerName = scanner.displayName,
            scannerNonceBase64 = nonce,
        )
        // The unsigned fields are encoded once, and that single string feeds both the signature
        // and the MAC so they cover identical bytes.
        val unsignedWire = encodeOrdered(unsigned)
        // The context prefix separates request signatures from response signatures made with the
        // same key.
        val signature = Crypto.signP256(
            scanner.keyPair.privatePkcs8,
            REQUEST_CONTEXT + unsignedWire.encodeToByteArray(),
        ).toBase64()
        // The MAC key depends on the exchange and both device IDs, so a MAC made for one scanner
        // or exchange does not verify for another.
        val key = pairingKey(secret, qr.exchangeId, scanner.deviceId, qr.hostDeviceId)
        // The MAC covers the Base64 text of the signature, not its raw bytes; the verifier can
        // recompute it only because both sides hold the same canonical text.
        val mac = Crypto.hmacSha256(
            key,
            REQUEST_CONTEXT,
            unsignedWire.encodeToByteArray(),
            signature.encodeToByteArray(),
        ).toBase64()
        // The signature and MAC are appended last, matching REQUEST_KEYS, so the unsigned part is
        // an exact prefix of the final field list.
        return encodeOrdered(unsigned + signatureFields(signature, mac))
    }

    /**
     * Reads only the routing identifiers, with no time, signature or MAC check, so the result can
     * pick a pending exchange but must not be treated as verified.
     */
    fun requestRouting(requestWire: String): PairingV2RequestRouting? {
        val fields = decodeOrdered(requestWire, REQUEST_KEYS, MAX_WIRE_BYTES) ?: return null
        if (fields.stringValue("protocol") != PROTOCOL) return null
        val exchangeId = fields.idField("exchangeId") ?: return null
        val requestId = fields.idField("requestId") ?: return null
        val hostDeviceId = fields.idField("hostDeviceId") ?: return null
        val scannerDeviceId = fields.idField("scannerDeviceId") ?: return null
        // A request naming the same device as host and scanner is rejected here, just as
        // createRequest refuses to build one.
        if (hostDeviceId == scannerDeviceId) return null
        return PairingV2RequestRouting(
            exchangeId = exchangeId,
            requestId = requestId,
            hostDeviceId = hostDeviceId,
            scannerDeviceId = scannerDeviceId,
        )
    }

    fun verifyRequest(
        qr: PairingV2Qr,
        requestWire: String,
        hostNowEpochMs: Long,
    ): VerifiedPairingV2Request? {
        // decodeOrdered guarantees the wire is canonical, so re-encoding the fields later
        // reproduces the signed prefix byte for byte.
        val fields = decodeOrdered(requestWire, REQUEST_KEYS, MAX_WIRE_BYTES) ?: return null
        if (fields.stringValue("protocol") != PROTOCOL) return null
        val exchangeId = fields.idField("exchangeId") ?: return null
        if (exchangeId != qr.exchangeId) return null
        val requestId = fields.idField("requestId") ?: return null
        val hostDeviceId = fields.idField("hostDeviceId") ?: return null
        if (hostDeviceId != qr.hostDeviceId) return null
        val scannerDeviceId = fields.idField("scannerDeviceId") ?: return null
        if (scannerDeviceId == hostDeviceId) return null
        val scannerPublicKeyBase64 = fields.b64Field("scannerPublicSpkiBase64") ?: return null
        val scannerPublicKey = runCatching {
            Crypto.decodePublicKey(fromBase64(scannerPublicKeyBase64))
        }.getOrNull() ?: return null
        val scannerRole = fields.roleField("scannerRole") ?: return null
        // Checks the role against the QR, so a scanner cannot claim the host's own role.
        if (scannerRole != qr.hostRole.opposite()) return null
        val scannerPlatform = fields.platformField("scannerPlatform") ?: return null
        val scannerName = fields.nameField("scannerName") ?: return null
        // The nonce is 16 bytes, which is 24 Base64 characters ending in "==".
        val nonce = fields.b64Field("scannerNonceBase64")
            ?.let(::canonicalBase64)
            ?.takeIf { it.size == NONCE_BYTES }
            ?: return null
        // Only non-emptiness is checked here; the signature's actual length and format are left to
        // verifyP256.
        val signature = fields.b64Field("signatureBase64")
            ?.let(::canonicalBase64)
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        val mac = fields.b64Field("macBase64")
            ?.let(::canonicalBase64)
            ?.takeIf { it.size == MAC_BYTES }
            ?: return null
        // The secret is taken from the host's own QR record, never from the request.
        val secret = qrSecret(qr) ?: return null
        val age = hostNowEpochMs - qr.createdAt
        // The age is measured on the host clock from the QR creation time, so a host clock behind
        // createdAt also fails.
        if (age !in 0..TTL_MS) return null
        // The fields are rebuilt from the validated values in wire order; for a canonical request
        // this equals the request's own unsigned prefix.
        val unsigned = requestUnsignedFields(
            exchangeId = exchangeId,
            requestId = requestId,
            hostDeviceId = hostDeviceId,
            scannerDeviceId = scannerDeviceId,
            scannerPublicSpkiBase64 = scannerPublicKeyBase64,
            scannerRole = scannerRole.name,
            scannerPlatform = scannerPlatform,
            scannerName = scannerName,
            scannerNonceBase64 = fields.b64Field("scannerNonceBase64")!!,
        )
        val unsignedWire = encodeOrdered(unsigned)
        // The scanner's signature is verified with the public key carried in the request itself,
        // which proves possession of that key; trust comes from the MAC under the QR secret.
        if (!Crypto.verifyP256(
                scannerPublicKey,
                REQUEST_CONTEXT + unsignedWire.encodeToByteArray(),
                signature,
            )
        ) return null
        val key = pairingKey(secret, exchangeId, scannerDeviceId, hostDeviceId)
        // The MAC is recomputed over the same context, unsigned wire and signature text that
        // createRequest used.
        val expectedMac = Crypto.hmacSha256(
            key,
            REQUEST_CONTEXT,
            unsignedWire.encodeToByteArray(),
            fields.b64Field("signatureBase64")!!.encodeToByteArray(),
        )
        // The comparison uses the constant-time helper on the decoded 32-byte values.
        if (!Crypto.constantTimeEquals(expectedMac, fromBase64(fields.b64Field("macBase64")!!))) {
            return null
        }
        // The raw request string is kept so that createResponse can hash exactly the bytes the
        // scanner sent.
        return VerifiedPairingV2RequestImpl(
            exchangeId = exchangeId,
            requestId = requestId,
            hostDeviceId = hostDeviceId,
            scannerDeviceId = scannerDeviceId,
            scannerPublicSpkiBase64 = scannerPublicKeyBase64,
            scannerRole = scannerRole,
            scannerPlatform = scannerPlatform,
            scannerName = scannerName,
            scannerNonceBase64 = fields.b64Field("scannerNonceBase64")!!,
            requestWire = requestWire,
        )
    }

    fun createResponse(
        qr: PairingV2Qr,
        verified: VerifiedPairingV2Request,
        host: PairingV2Identity,
    ): PairingV2Answer {
        requireIdentity(host)
        // The host identity, the verified request and the QR must all describe the same exchange
        // before a response is signed.
        require(host.deviceId == qr.hostDeviceId) {
            "host identity does not match the QR hostDeviceId"
        }
        require(verified.exchangeId == qr.exchangeId && verified.hostDeviceId == qr.hostDeviceId) {
            "verified request does not belong to this QR"
        }
        require(verified.scannerRole == qr.hostRole.opposite()) {
            "verified request role does not match this QR"
        }
        // The QR's Base64 public key is decoded and compared with the identity's key, so the
        // response cannot be signed with a key other than the one the scanner saw in the QR.
        val qrPublicKey = qrPublicKey(qr)
            ?: throw IllegalArgumentException("QR public key is not a valid P-256 SPKI")
        val identityPublicKey = runCatching { Crypto.decodePublicKey(host.keyPair.publicSpki) }
            .getOrElse { throw IllegalArgumentException("host public key is not a valid SPKI") }
        // Both keys are compared in the form decodePublicKey returns, not as the original Base64
        // text.
        require(identityPublicKey.contentEquals(qrPublicKey)) {
            "host identity key does not match the QR public key"
        }
        val secret = qrSecret(qr) ?: throw IllegalArgumentException("QR secret is not canonical 32 bytes")
        // This rechecks the nonce length because a VerifiedPairingV2Request can come from outside
        // verifyRequest.
        val scannerNonce = canonicalBase64(verified.scannerNonceBase64)
            ?: throw IllegalArgumentException("verified request nonce is not canonical base64")
        require(scannerNonce.size == NONCE_BYTES) { "verified request nonce length is invalid" }
        // The host nonce is fresh per response, so each run of the exchange yields a different
        // long-term key even with the same QR secret.
        val hostNonce = Crypto.randomBytes(NONCE_BYTES)
        // The hash covers the whole request wire, including its signature and MAC, which binds the
        // response to that one request.
        val requestHash = Crypto.sha256((verified.requestWire).encodeToByteArray()).toBase64()
        val unsigned = responseUnsignedFields(
            exchangeId = qr.exchangeId,
            requestId = verified.requestId,
            requestHashBase64 = requestHash,
            hostDeviceId = qr.hostDeviceId,
            scannerDeviceId = verified.scannerDeviceId,
            hostPublicSpkiBase64 = qr.hostPublicSpkiBase64,
            hostRole = qr.hostRole.name,
            hostPlatform = host.platform,
            hostName = host.displayName,
            hostNonceBase64 = hostNonce.toBase64(),
        )
        // As in createRequest, one encoded string feeds both the signature and the MAC.
        val unsignedWire = encodeOrdered(unsigned)
        val signature = Crypto.signP256(
            host.keyPair.privatePkcs8,
            RESPONSE_CONTEXT + unsignedWire.encodeToByteArray(),
        ).toBase64()
        // The MAC key is the same as for the request, but RESPONSE_CONTEXT keeps the two MACs
        // distinct.
        val key = pairingKey(secret, qr.exchangeId, verified.scannerDeviceId, qr.hostDeviceId)
        val mac = Crypto.hmacSha256(
            key,
            RESPONSE_CONTEXT,
            unsignedWire.encodeToByteArray(),
            signature.encodeToByteArray(),
        ).toBase64()
        val responseWire = encodeOrdered(unsigned + signatureFields(signature, mac))
        // The host derives the long-term key before the scanner has seen the response; the scanner
        // reaches the same value in verifyResponse from the same inputs.
        val ltk = ltk(
            secret,
            scannerNonce,
            hostNonce,
            qr.exchangeId,
            verified.scannerDeviceId,
            qr.hostDeviceId,
        )
        // On the host side the peer is the scanner, described by the fields of the verified
        // request.
        val peer = PairingV2Peer(
            exchangeId = qr.exchangeId,
            peerDeviceId = verified.scannerDeviceId,
            peerPublicSpkiBase64 = verified.scannerPublicSpkiBase64,
            peerName = verified.scannerName,
            peerPlatform = verified.scannerPlatform,
            ltkBase64 = ltk.toBase64(),
        )
        return PairingV2Answer(responseWire = responseWire, peer = peer)
    }

    fun verifyResponse(
        qr: PairingV2Qr,
        requestWire: String,
        responseWire: String,
    ): PairingV2Peer? {
        // Passing qr.createdAt as the current time makes the age zero, so this call re-checks the
        // request's structure, signature and MAC against the QR but not its freshness.
        verifyRequest(qr, requestWire, qr.createdAt) ?: return null
        // The request is decoded again because verifyRequest returns only the verified value, and
        // the nonce bytes and IDs are needed below.
        val request = decodeOrdered(requestWire, REQUEST_KEYS, MAX_WIRE_BYTES) ?: return null
        if (request.stringValue("protocol") != PROTOCOL) return null
        val requestExchangeId = request.idField("exchangeId") ?: return null
        val requestHostDeviceId = request.idField("hostDeviceId") ?: return null
        val requestRequestId = request.idField("requestId") ?: return null
        val requestScannerDeviceId = request.idField("scannerDeviceId") ?: return null
        val requestScannerRole = request.roleField("scannerRole") ?: return null
        val scannerNonce = request.b64Field("scannerNonceBase64")
            ?.let(::canonicalBase64)
            ?.takeIf { it.size == NONCE_BYTES }
            ?: return null
        if (requestExchangeId != qr.exchangeId || requestHostDeviceId != qr.hostDeviceId) return null
        if (requestScannerRole != qr.hostRole.opposite()) return null
        // Only requires the scanner key text to be canonical Base64; the decoded bytes are not
        // used.
        request.b64Field("scannerPublicSpkiBase64")?.let(::canonicalBase64) ?: return null
        val response = decodeOrdered(responseWire, RESPONSE_KEYS, MAX_WIRE_BYTES) ?: return null
        if (response.stringValue("protocol") != PROTOCOL) return null
        val exchangeId = response.idField("exchangeId") ?: return null
        if (exchangeId != qr.exchangeId) return null
        val requestId = response.idField("requestId") ?: return null
        // The response must name the request ID of this exact request.
        if (requestId != requestRequestId) return null
        val requestHashBase64 = response.b64Field("requestHashBase64") ?: return null
        val requestHashBytes = canonicalBase64(requestHashBase64) ?: return null
        // The SHA-256 hash must be 32 bytes and equal the hash of the request string the scanner
        // sent, so a response made for another request is rejected.
        if (requestHashBytes.size != 32 ||
            !Crypto.constantTimeEquals(
                requestHashBytes,
                Crypto.sha256(requestWire.encodeToByteArray()),
            )
        ) return null
        val hostDeviceId = response.idField("hostDeviceId") ?: return null
        if (hostDeviceId != qr.hostDeviceId) return null
        val scannerDeviceId = response.idField("scannerDeviceId") ?: return null
        if (scannerDeviceId != requestScannerDeviceId) return null
        val hostPublicKeyBase64 = response.b64Field("hostPublicSpkiBase64") ?: return null
        // An exact string comparison with the QR, so even a different encoding of the same key is
        // rejected.
        if (hostPublicKeyBase64 != qr.hostPublicSpkiBase64) return null
        val hostRole = response.roleField("hostRole") ?: return null
        if (hostRole != qr.hostRole) return null
        val hostPlatform = response.platformField("hostPlatform") ?: return null
        val hostName = response.nameField("hostName") ?: return null
        val hostNonceBase64 = response.b64Field("hostNonceBase64") ?: return null
        val hostNonce = canonicalBase64(hostNonceBase64)?.takeIf { it.size == NONCE_BYTES } ?: return null
        val signatureBase64 = response.b64Field("signatureBase64") ?: return null
        val signature = canonicalBase64(signatureBase64)?.takeIf { it.isNotEmpty() } ?: return null
        val macBase64 = response.b64Field("macBase64") ?: return null
        val mac = canonicalBase64(macBase64)?.takeIf { it.size == MAC_BYTES } ?: return null
        // The host signature is checked against the key from the QR, never against the key carried
        // in the response.
        val qrPublicKey = qrPublicKey(qr) ?: return null
        val unsigned = responseUnsignedFields(
            exchangeId = exchangeId,
            requestId = requestId,
            requestHashBase64 = requestHashBase64,
            hostDeviceId = hostDeviceId,
            scannerDeviceId = scannerDeviceId,
            hostPublicSpkiBase64 = hostPublicKeyBase64,
            hostRole = hostRole.name,
            hostPlatform = hostPlatform,
            hostName = hostName,
            hostNonceBase64 = hostNonceBase64,
        )
        // Since the response passed decodeOrdered, this re-encoding equals its unsigned prefix.
        val unsignedWire = encodeOrdered(unsigned)
        if (!Crypto.verifyP256(
                qrPublicKey,
                RESPONSE_CONTEXT + unsignedWire.encodeToByteArray(),
                signature,
            )
        ) return null
        val secret = qrSecret(qr) ?: return null
        val key = pairingKey(secret, exchangeId, scannerDeviceId, hostDeviceId)
        // As in the request, the MAC covers the signature's Base64 text.
        val expectedMac = Crypto.hmacSha256(
            key,
            RESPONSE_CONTEXT,
            unsignedWire.encodeToByteArray(),
            signatureBase64.encodeToByteArray(),
        )
        if (!Crypto.constantTimeEquals(expectedMac, fromBase64(macBase64))) return null
        // The inputs match those used by createResponse, so both sides hold the same long-term
        // key.
        val ltk = ltk(
            secret,
            scannerNonce,
            hostNonce,
            exchangeId,
            scannerDeviceId,
            hostDeviceId,
        )
        // On the scanner side the peer is the host, described by the verified response fields.
        return PairingV2Peer(
            exchangeId = exchangeId,
            peerDeviceId = hostDeviceId,
            peerPublicSpkiBase64 = hostPublicKeyBase64,
            peerName = hostName,
            peerPlatform = hostPlatform,
            ltkBase64 = ltk.toBase64(),
        )
    }
}

// Fixed lengths of the cryptographic values carried by the protocol.
private const val EXCHANGE_ID_BYTES = 16
/**
 * 32 bytes of QR secret, encoded as 44 Base64 characters.
 */
private const val SECRET_BYTES = 32
private const val NONCE_BYTES = 16
private const val MAC_BYTES = 32
/**
 * The length of the fixed message signed during the key-pair self-test.
 */
private const val KEY_CHECK_BYTES_LEN = 32

// QR fields in their exact wire order. Encoding writes fields in this order and
// `decodeOrdered` rejects any other order, so the serialised bytes are canonical:
// a value has exactly one wire representation, which is what makes signatures and MACs
// well defined.
internal val QR_KEYS = listOf(
    "protocol", "exchangeId", "hostDeviceId", "hostPublicSpkiBase64",
    "hostRole", "createdAt", "secretBase64",
)

/**
 * Same fixed-order rule as QR_KEYS; the last two keys hold the authentication fields.
 */
internal val REQUEST_KEYS = listOf(
    "protocol", "exchangeId", "requestId", "hostDeviceId", "scannerDeviceId",
    "scannerPublicSpkiBase64", "scannerRole", "scannerPlatform", "scannerName",
    "scannerNonceBase64", "signatureBase64", "macBase64",
)

/**
 * Same fixed-order rule; requestHashBase64 ties each response to one request wire.
 */
internal val RESPONSE_KEYS = listOf(
    "protocol", "exchangeId", "requestId", "requestHashBase64",
    "hostDeviceId", "scannerDeviceId", "hostPublicSpkiBase64",
    "hostRole", "hostPlatform", "hostName", "hostNonceBase64",
    "signatureBase64", "macBase64",
)

// Domain-separation contexts for request and response signatures.
internal val REQUEST_CONTEXT = "pose.video/pairing-v2/request\u0000".encodeToByteArray()
/**
 * Uses a different context string from requests, so a request signature or MAC cannot be passed
 * off as a response.
 */
internal val RESPONSE_CONTEXT = "pose.video/pairing-v2/response\u0000".encodeToByteArray()

// HKDF salts, domain-separating the pairing key and the long-term key.
private val PAIRING_KEY_SALT = "pose.video/pairing-key/v2".encodeToByteArray()
/**
 * A different salt from the pairing key, which separates the MAC key from the long-term key.
 */
private val LTK_SALT = "pose.video/ltk/v2".encodeToByteArray()

// Fixed message for the key-pair self-test.
private val KEY_CHECK_MESSAGE = ByteArray(KEY_CHECK_BYTES_LEN) { it.toByte() }

// Identity identifiers: [A-Za-z0-9_.:-]{1,128}.
private val ID_PATTERN = Regex("[A-Za-z0-9_.:-]{1,128}")

/**
 * The QR fields in wire order, as key/value pairs.
 */
internal fun qrFields(qr: PairingV2Qr): List<Pair<String, JsonElement>> = listOf(
    "protocol" to JsonPrimitive("pairing-v2"),
    "exchangeId" to JsonPrimitive(qr.exchangeId),
    "hostDeviceId" to JsonPrimitive(qr.hostDeviceId),
    "hostPublicSpkiBase64" to JsonPrimitive(qr.hostPublicSpkiBase64),
    "hostRole" to JsonPrimitive(qr.hostRole.name),
    "createdAt" to JsonPrimitive(qr.createdAt),
    "secretBase64" to JsonPrimitive(qr.secretBase64),
)

/**
 * The scanner-request fields in wire order, without the signature and MAC.
 */
internal fun requestUnsignedFields(
    exchangeId: String,
    requestId: String,
    hostDeviceId: String,
    scannerDeviceId: String,
    scannerPublicSpkiBase64: String,
    scannerRole: String,
    scannerPlatform: String,
    scannerName: String,
    scannerNonceBase64: String,
): List<Pair<String, JsonElement>> = listOf(
    "protocol" to JsonPrimitive("pairing-v2"),
    "exchangeId" to JsonPrimitive(exchangeId),
    "requestId" to JsonPrimitive(requestId),
    "hostDeviceId" to JsonPrimitive(hostDeviceId),
    "scannerDeviceId" to JsonPrimitive(scannerDeviceId),
    "scannerPublicSpkiBase64" to JsonPrimitive(scannerPublicSpkiBase64),
    "scannerRole" to JsonPrimitive(scannerRole),
    "scannerPlatform" to JsonPrimitive(scannerPlatform),
    "scannerName" to JsonPrimitive(scannerName),
    "scannerNonceBase64" to JsonPrimitive(scannerNonceBase64),
)

/** The response fields in wire order, without the signature and MAC. */
internal fun responseUnsignedFields(
    exchangeId: String,
    requestId: String,
    requestHashBase64: String,
    hostDeviceId: String,
    scannerDeviceId: String,
    hostPublicSpkiBase64: String,
    hostRole: String,
    hostPlatform: String,
    hostName: String,
    hostNonceBase64: String,
): List<Pair<String, JsonElement>> = listOf(
    "protocol" to JsonPrimitive("pairing-v2"),
    "exchangeId" to JsonPrimitive(exchangeId),
    "requestId" to JsonPrimitive(requestId),
    "requestHashBase64" to JsonPrimitive(requestHashBase64),
    "hostDeviceId" to JsonPrimitive(hostDeviceId),
    "scannerDeviceId" to JsonPrimitive(scannerDeviceId),
    "hostPublicSpkiBase64" to JsonPrimitive(hostPublicSpkiBase64),
    "hostRole" to JsonPrimitive(hostRole),
    "hostPlatform" to JsonPrimitive(hostPlatform),
    "hostName" to JsonPrimitive(hostName),
    "hostNonceBase64" to JsonPrimitive(hostNonceBase64),
)

/**
 * The authentication fields of a request or response, in wire order.
 */
internal fun signatureFields(
    signatureBase64: String,
    macBase64: String,
): List<Pair<String, JsonElement>> = listOf(
    "signatureBase64" to JsonPrimitive(signatureBase64),
    "macBase64" to JsonPrimitive(macBase64),
)

/** Encodes fields in the given order, which is the wire order. */
internal fun encodeOrdered(fields: List<Pair<String, JsonElement>>): String = buildString {
    // Writes no whitespace, so decodeOrdered's byte comparison accepts only this compact form.
    append('{')
    fields.forEachIndexed { index, (key, value) ->
        if (index > 0) append(',')
        // JsonPrimitive(key) produces the JSON escaping of the key (e.g. for a quote or a
        // backslash).
        append(JsonPrimitive(key))
        append(':')
        // Each value is written in its own JSON text form: strings quoted and escaped, numbers
        // such as createdAt as plain digits.
        append(value)
    }
    append('}')
}

/**
 * Decodes [raw] into a field map, rejecting the message rather than returning a partial
 * value when any of the following holds: the encoded size exceeds [maxBytes], the input
 * is not a single JSON object, the set/number/order of keys differs from [expectedKeys],
 * or the input is not byte-identical to the canonical encoding. The last two checks make
 * re-encoding a verified value reproduce the input byte for byte.
 */
internal fun decodeOrdered(
    raw: String,
    expectedKeys: List<String>,
    maxBytes: Int,
): Map<String, JsonElement>? {
    // The size limit is applied before parsing, which bounds the work spent on oversized input.
    if (raw.encodeToByteArray().size > maxBytes) return null
    val parsed = runCatching { Json.parseToJsonElement(raw) }.getOrNull() ?: return null
    val obj = parsed as? JsonObject ?: return null
    // JsonObject keeps the parsed key order, so this checks the count, names and order of keys at
    // once.
    if (obj.keys.toList() != expectedKeys) return null
    // Re-encode and require byte equality: rejects any formatting other than the
    // canonical encoding.
    val ordered = expectedKeys.map { it to obj.getValue(it) }
    // This rejects whitespace, alternative escapes and duplicated keys, since any of them makes
    // the re-encoded text differ from raw.
    if (encodeOrdered(ordered) != raw) return null
    return ordered.toMap()
}

/**
 * Returns null for numbers, booleans, JSON null and nested values; only quoted strings pass.
 */
internal fun Map<String, JsonElement>.stringValue(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Identifiers are 1 to 128 characters from letters, digits and "_.:-".
 */
internal fun Map<String, JsonElement>.idField(key: String): String? =
    stringValue(key)?.takeIf { ID_PATTERN.matches(it) }

/**
 * The limit counts UTF-8 bytes: 64 two-byte characters (128 bytes) pass, 65 (130 bytes) fail.
 */
internal fun Map<String, JsonElement>.nameField(key: String): String? =
    stringValue(key)?.takeIf { it.encodeToByteArray().size <= 128 }

internal fun Map<String, JsonElement>.roleField(key: String): PairingV2Role? =
    stringValue(key)?.let { PairingV2Role.fromWire(it) }

/**
 * The match is exact and case-sensitive, the same rule that requireIdentity applies.
 */
internal fun Map<String, JsonElement>.platformField(key: String): String? =
    stringValue(key)?.takeIf { it == "android" || it == "ios" }

// Accepts only values in canonical Base64.
internal fun Map<String, JsonElement>.b64Field(key: String): String? =
    stringValue(key)?.takeIf { canonicalBase64(it) != null }

/**
 * Rejects quoted numbers; longOrNull also rejects non-integers and values outside the Long range.
 */
internal fun Map<String, JsonElement>.longField(key: String): Long? {
    val primitive = this[key] as? JsonPrimitive ?: return null
    if (primitive.isString) return null
    return primitive.longOrNull
}

/**
 * A canonical standard-Base64 decoding: the value re-encodes to exactly the input (padded
 * standard alphabet, no whitespace, no URL-safe alphabet, no alternative padding or
 * non-zero trailing bits). Returns the decoded bytes, or null when non-canonical.
 */
internal fun canonicalBase64(value: String): ByteArray? =
    runCatching {
        // Any decoding failure is caught by runCatching and becomes null.
        val decoded = fromBase64(value)
        // For example "AA==" re-encodes to itself and passes, while "AB==", if it decodes at all,
        // gives the same byte and re-encodes as "AA==", so it is rejected.
        if (toBase64(decoded) == value) decoded else null
    }.getOrNull()

/** The QR secret: canonical Base64 decoding to EXACTLY [SECRET_BYTES] bytes, else null. */
internal fun qrSecret(qr: PairingV2Qr): ByteArray? =
    canonicalBase64(qr.secretBase64)?.takeIf { it.size == SECRET_BYTES }

/** The QR host public key: canonical Base64 of a P-256 SPKI, else null (also when invalid). */
internal fun qrPublicKey(qr: PairingV2Qr): ByteArray? {
    // The Base64 text must be canonical before its bytes are parsed as an SPKI key.
    val der = canonicalBase64(qr.hostPublicSpkiBase64) ?: return null
    return runCatching { Crypto.decodePublicKey(der) }.getOrNull()
}

/** The pairing authentication key, derived from the QR secret. */
internal fun pairingKey(
    secret: ByteArray,
    exchangeId: String,
    scannerDeviceId: String,
    hostDeviceId: String,
): ByteArray =
    Crypto.hkdfSha256(secret, PAIRING_KEY_SALT, keyInfo(exchangeId, scannerDeviceId, hostDeviceId), 32)

/** The long-term key of a session, derived from the QR secret AND both nonces. */
internal fun ltk(
    secret: ByteArray,
    scannerNonce: ByteArray,
    hostNonce: ByteArray,
    exchangeId: String,
    scannerDeviceId: String,
    hostDeviceId: String,
): ByteArray =
    Crypto.hkdfSha256(
        secret + scannerNonce + hostNonce,
        LTK_SALT,
        keyInfo(exchangeId, scannerDeviceId, hostDeviceId),
        32,
    )

/**
 * Identifiers that match the ID pattern cannot contain '|', so the joined string maps back to
 * exactly one triple of IDs.
 */
private fun keyInfo(
    exchangeId: String,
    scannerDeviceId: String,
    hostDeviceId: String,
): ByteArray = "$exchangeId|$scannerDeviceId|$hostDeviceId".encodeToByteArray()

/**
 * Fails when [identity] violates the protocol constraints, or when its key pair is not a
 * matching P-256 pair. A mismatched pair would produce signatures that no peer can
 * verify, so it is checked by signing a fixed message and verifying the result.
 */
internal fun requireIdentity(identity: PairingV2Identity) {
    // Applies the same limits that the parsers enforce on the wire, so a local identity cannot
    // produce messages its peer would reject.
    require(ID_PATTERN.matches(identity.deviceId)) { "deviceId must match [A-Za-z0-9_.:-]{1,128}" }
    require(identity.displayName.encodeToByteArray().size <= 128) { "displayName must be at most 128 UTF-8 bytes" }
    require(identity.platform == "android" || identity.platform == "ios") { "platform must be exactly 'android' or 'ios'" }
    // Signing failures, such as undecodable key bytes, are caught here and reported by the next
    // check.
    val signature = runCatching {
        Crypto.signP256(identity.keyPair.privatePkcs8, KEY_CHECK_MESSAGE)
    }.getOrNull()
    require(signature != null) { "identity keyPair is not a P-256 private key" }
    // A signature over the fixed message must verify with the stated public key, which proves both
    // keys belong to the same pair.
    require(Crypto.verifyP256(identity.keyPair.publicSpki, KEY_CHECK_MESSAGE, signature)) {
        "identity public key does not match its private key"
    }
}
