package video.pose.core.pairing

import video.pose.core.crypto.Crypto
import video.pose.core.util.fromBase64
import video.pose.core.util.fromBase64Url
import video.pose.core.util.toBase64
import video.pose.core.util.toBase64Url
import video.pose.core.util.toHex

/**
 * Canonical pairing-v2 wire codec: QR creation and parsing, plus the signed and
 * MAC-authenticated scanner request and host response.
 */
object PairingV2Wire {
    const val PROTOCOL: String = "pairing-v2"
    const val URI_PREFIX: String = "posevideo://pair-v2?d="
    /**
     * 300000 ms is five minutes.
     */
    const val TTL_MS: Long = 300_000
    /**
     * 16 * 1024 = 16384 bytes, the limit on a decoded QR payload or a request or response wire.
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
        require(nowEpochMs > 0) { "nowEpochMs must be a positive wall time" }
        return PairingV2Qr(
            exchangeId = Crypto.randomBytes(16).toHex(),
            hostDeviceId = identity.deviceId,
            hostPublicSpkiBase64 = identity.keyPair.publicSpki.toBase64(),
            hostRole = role,
            createdAt = nowEpochMs,
            secretBase64 = Crypto.randomBytes(32).toBase64(),
        )
    }

    fun parseQr(uri: String): PairingV2Qr? {
        if (!uri.startsWith(URI_PREFIX)) return null
        val encoded = uri.substring(URI_PREFIX.length)
        val decoded = runCatching { fromBase64Url(encoded) }.getOrNull() ?: return null
        // Decoding then re-encoding must give back the same text, so only one base64url spelling
        // of a payload is accepted and a QR cannot be re-spelled without being rejected. A payload
        // over 16384 bytes is rejected before any JSON parsing.
        if (decoded.size > MAX_WIRE_BYTES || decoded.toBase64Url() != encoded) return null
        val raw = runCatching { decoded.decodeToString(throwOnInvalidSequence = true) }.getOrNull()
            ?: return null
        // Strict UTF-8 decoding plus a byte-for-byte round trip rejects overlong or otherwise
        // non-canonical encodings, so the parsed text matches the scanned bytes exactly.
        if (!raw.encodeToByteArray().contentEquals(decoded)) return null
        val fields = decodeOrdered(raw, QR_KEYS, MAX_WIRE_BYTES) ?: return null
        if (fields.stringValue("protocol") != PROTOCOL) return null
        val exchangeId = fields.idField("exchangeId") ?: return null
        val hostDeviceId = fields.idField("hostDeviceId") ?: return null
        val publicKeyBase64 = fields.b64Field("hostPublicSpkiBase64") ?: return null
        // A key that fails to decode invalidates the whole QR, so a later signature check never
        // meets an unreadable host key.
        if (runCatching { Crypto.decodePublicKey(fromBase64(publicKeyBase64)) }.isFailure) return null
        val hostRole = fields.roleField("hostRole") ?: return null
        val createdAt = fields.longField("createdAt")?.takeIf { it > 0 } ?: return null
        val secretBase64 = fields.b64Field("secretBase64") ?: return null
        // The secret must decode canonically to exactly 32 bytes. Any other length means no
        // pairing key can be derived.
        if (canonicalBase64(secretBase64)?.size != 32) return null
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
        // Roles must be complementary: the scanner always takes the opposite of the host's role.
        require(scannerRole == qr.hostRole.opposite()) {
            "scannerRole must be opposite the QR hostRole"
        }
        require(scanner.deviceId != qr.hostDeviceId) { "scanner cannot pair with itself" }
        val secret = qrSecret(qr) ?: throw IllegalArgumentException("QR secret is not canonical 32 bytes")
        val requestId = Crypto.randomBytes(16).toHex()
        val nonce = Crypto.randomBytes(16).toBase64()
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
        // The signed bytes are the request context followed by the UTF-8 of the unsigned wire. The
        // verifier rebuilds them in the same way.
        val unsignedWire = encodeOrdered(unsigned)
        val signature = Crypto.signP256(
            scanner.keyPair.privatePkcs8,
            REQUEST_CONTEXT + unsignedWire.encodeToByteArray(),
        ).toBase64()
        // The argument order (scanner id, then host id) must be the same at every pairingKey call,
        // or the two sides derive different keys.
        val key = pairingKey(secret, qr.exchangeId, scanner.deviceId, qr.hostDeviceId)
        val mac = Crypto.hmacSha256(
            key,
            REQUEST_CONTEXT,
            unsignedWire.encodeToByteArray(),
            signature.encodeToByteArray(),
        ).toBase64()
        // The signature and MAC fields come after the unsigned fields, so a verifier can rebuild
        // the signed part from the fields that precede them.
        return encodeOrdered(unsigned + signatureFields(signature, mac))
    }

    /**
     * Only the routing ids are parsed and no signature or MAC is checked. verifyRequest must still
     * succeed before the request is acted on.
     */
    fun requestRouting(requestWire: String): PairingV2RequestRouting? {
        val fields = decodeOrdered(requestWire, REQUEST_KEYS, MAX_WIRE_BYTES) ?: return null
        if (fields.stringValue("protocol") != PROTOCOL) return null
        val exchangeId = fields.idField("exchangeId") ?: return null
        val requestId = fields.idField("requestId") ?: return null
        val hostDeviceId = fields.idField("hostDeviceId") ?: return null
        val scannerDeviceId = fields.idField("scannerDeviceId") ?: return null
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
        if (scannerRole != qr.hostRole.opposite()) return null
        val scannerPlatform = fields.platformField("scannerPlatform") ?: return null
        val scannerName = fields.nameField("scannerName") ?: return null
        val nonce = fields.b64Field("scannerNonceBase64")
            ?.let(::canonicalBase64)
            ?.takeIf { it.size == 16 }
            ?: return null
        // Only non-emptiness is checked here. verifyP256 decides whether the signature is valid.
        val signature = fields.b64Field("signatureBase64")
            ?.let(::canonicalBase64)
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        val mac = fields.b64Field("macBase64")
            ?.let(::canonicalBase64)
            ?.takeIf { it.size == 32 }
            ?: return null
        val secret = qrSecret(qr) ?: return null
        val age = hostNowEpochMs - qr.createdAt
        // Accepts ages from 0 to 300000 ms (five minutes) inclusive. A host clock earlier than
        // createdAt gives a negative age and is rejected.
        if (age !in 0..TTL_MS) return null
        // The signed bytes are rebuilt from the parsed fields, so encodeOrdered must be
        // deterministic for the signature to verify.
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
        if (!Crypto.verifyP256(
                scannerPublicKey,
                REQUEST_CONTEXT + unsignedWire.encodeToByteArray(),
                signature,
            )
        ) return null
        val key = pairingKey(secret, exchangeId, scannerDeviceId, hostDeviceId)
        // The MAC covers the signature's base64 text as sent, not the decoded bytes, so a
        // re-spelled signature would fail here.
        val expectedMac = Crypto.hmacSha256(
            key,
            REQUEST_CONTEXT,
            unsignedWire.encodeToByteArray(),
            fields.b64Field("signatureBase64")!!.encodeToByteArray(),
        )
        // The MAC is compared against the bytes the sender actually sent. Both values are 32 bytes
        // and the comparison takes constant time.
        if (!Crypto.constantTimeEquals(expectedMac, fromBase64(fields.b64Field("macBase64")!!))) {
            return null
        }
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
        require(host.deviceId == qr.hostDeviceId) {
            "host identity does not match the QR hostDeviceId"
        }
        require(verified.exchangeId == qr.exchangeId && verified.hostDeviceId == qr.hostDeviceId) {
            "verified request does not belong to this QR"
        }
        require(verified.scannerRole == qr.hostRole.opposite()) {
            "verified request role does not match this QR"
        }
        val qrPublicKey = qrPublicKey(qr)
            ?: throw IllegalArgumentException("QR public key is not a valid P-256 SPKI")
        val identityPublicKey = runCatching { Crypto.decodePublicKey(host.keyPair.publicSpki) }
            .getOrElse { throw IllegalArgumentException("host public key is not a valid SPKI") }
        // The scanner verifies the response with the key from the QR, so a host signing with any
        // other key could never be accepted.
        require(identityPublicKey.contentEquals(qrPublicKey)) {
            "host identity key does not match the QR public key"
        }
        // Failures here are programming errors, so they throw instead of returning null as the
        // parse paths do.
        val secret = qrSecret(qr) ?: throw IllegalArgumentException("QR secret is not canonical 32 bytes")
        val scannerNonce = canonicalBase64(verified.scannerNonceBase64)
            ?: throw IllegalArgumentException("verified request nonce is not canonical base64")
        // A 16-byte nonce matches the length verifyRequest enforces and the one generated for the
        // host.
        require(scannerNonce.size == 16) { "verified request nonce length is invalid" }
        val hostNonce = Crypto.randomBytes(16)
        // The hash is taken over the request string exactly as received. verifyResponse hashes its
        // own copy of the same text.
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
        val unsignedWire = encodeOrdered(unsigned)
        val signature = Crypto.signP256(
            host.keyPair.privatePkcs8,
            RESPONSE_CONTEXT + unsignedWire.encodeToByteArray(),
        ).toBase64()
        val key = pairingKey(secret, qr.exchangeId, verified.scannerDeviceId, qr.hostDeviceId)
        val mac = Crypto.hmacSha256(
            key,
            RESPONSE_CONTEXT,
            unsignedWire.encodeToByteArray(),
            signature.encodeToByteArray(),
        ).toBase64()
        val responseWire = encodeOrdered(unsigned + signatureFields(signature, mac))
        // Both nonces feed the trust key, so neither side alone fixes it. verifyResponse must use
        // the same argument order to reach the same key.
        val ltk = ltk(
            secret,
            scannerNonce,
            hostNonce,
            qr.exchangeId,
            verified.scannerDeviceId,
            qr.hostDeviceId,
        )
        val peer = PairingV2Peer(
            exchangeId = qr.exchangeId,
            deviceId = verified.scannerDeviceId,
            publicKeyBase64 = verified.scannerPublicSpkiBase64,
            name = verified.scannerName,
            platform = verified.scannerPlatform,
            localTrustKeyBase64 = ltk.toBase64(),
        )
        return PairingV2Answer(wireJson = responseWire, peer = peer)
    }

    fun verifyResponse(
        qr: PairingV2Qr,
        requestWire: String,
        responseWire: String,
    ): PairingV2Peer? {
        // Passing qr.createdAt as the host time makes the age zero, so the TTL check always passes
        // here. This re-checks the request's fields, signature and MAC without relying on the
        // scanner's clock.
        verifyRequest(qr, requestWire, qr.createdAt) ?: return null
        val request = decodeOrdered(requestWire, REQUEST_KEYS, MAX_WIRE_BYTES) ?: return null
        if (request.stringValue("protocol") != PROTOCOL) return null
        val requestExchangeId = request.idField("exchangeId") ?: return null
        val requestHostDeviceId = request.idField("hostDeviceId") ?: return null
        val requestRequestId = request.idField("requestId") ?: return null
        val requestScannerDeviceId = request.idField("scannerDeviceId") ?: return null
        val requestScannerRole = request.roleField("scannerRole") ?: return null
        val scannerNonce = request.b64Field("scannerNonceBase64")
            ?.let(::canonicalBase64)
            ?.takeIf { it.size == 16 }
            ?: return null
        if (requestExchangeId != qr.exchangeId || requestHostDeviceId != qr.hostDeviceId) return null
        if (requestScannerRole != qr.hostRole.opposite()) return null
        // The scanner key field must still be canonical base64 in the stored request text.
        request.b64Field("scannerPublicSpkiBase64")?.let(::canonicalBase64) ?: return null
        val response = decodeOrdered(responseWire, RESPONSE_KEYS, MAX_WIRE_BYTES) ?: return null
        if (response.stringValue("protocol") != PROTOCOL) return null
        val exchangeId = response.idField("exchangeId") ?: return null
        if (exchangeId != qr.exchangeId) return null
        val requestId = response.idField("requestId") ?: return null
        if (requestId != requestRequestId) return null
        val requestHashBase64 = response.b64Field("requestHashBase64") ?: return null
        val requestHashBytes = canonicalBase64(requestHashBase64) ?: return null
        // The hash ties the response to the exact request text. Re-encoding the same fields
        // differently would change the hash and be rejected.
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
        // The key text must match the QR exactly, not just decode to the same key.
        if (hostPublicKeyBase64 != qr.hostPublicSpkiBase64) return null
        val hostRole = response.roleField("hostRole") ?: return null
        if (hostRole != qr.hostRole) return null
        val hostPlatform = response.platformField("hostPlatform") ?: return null
        val hostName = response.nameField("hostName") ?: return null
        val hostNonceBase64 = response.b64Field("hostNonceBase64") ?: return null
        val hostNonce = canonicalBase64(hostNonceBase64)?.takeIf { it.size == 16 } ?: return null
        val signatureBase64 = response.b64Field("signatureBase64") ?: return null
        val signature = canonicalBase64(signatureBase64)?.takeIf { it.isNotEmpty() } ?: return null
        val macBase64 = response.b64Field("macBase64") ?: return null
        val mac = canonicalBase64(macBase64)?.takeIf { it.size == 32 } ?: return null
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
        val unsignedWire = encodeOrdered(unsigned)
        if (!Crypto.verifyP256(
                qrPublicKey,
                RESPONSE_CONTEXT + unsignedWire.encodeToByteArray(),
                signature,
            )
        ) return null
        val secret = qrSecret(qr) ?: return null
        val key = pairingKey(secret, exchangeId, scannerDeviceId, hostDeviceId)
        val expectedMac = Crypto.hmacSha256(
            key,
            RESPONSE_CONTEXT,
            unsignedWire.encodeToByteArray(),
            signatureBase64.encodeToByteArray(),
        )
        if (!Crypto.constantTimeEquals(expectedMac, fromBase64(macBase64))) return null
        val ltk = ltk(
            secret,
            scannerNonce,
            hostNonce,
            exchangeId,
            scannerDeviceId,
            hostDeviceId,
        )
        return PairingV2Peer(
            exchangeId = exchangeId,
            deviceId = hostDeviceId,
            publicKeyBase64 = hostPublicKeyBase64,
            name = hostName,
            platform = hostPlatform,
            localTrustKeyBase64 = ltk.toBase64(),
        )
    }
}
