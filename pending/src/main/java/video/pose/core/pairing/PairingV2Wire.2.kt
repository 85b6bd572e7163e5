package video.pose.core.pairing

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import video.pose.core.crypto.Crypto
import video.pose.core.util.fromBase64
import video.pose.core.util.toBase64

// Fixed lengths of the cryptographic values carried by the protocol.
private const val EXCHANGE_ID_BYTES = 16
private const val SECRET_BYTES = 32
private const val NONCE_BYTES = 16
private const val MAC_BYTES = 32
/**
 * KEY_CHECK_MESSAGE is the bytes 0 through 31.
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
 * The unsigned fields come first, followed by signatureBase64 and macBase64, matching
 * requestUnsignedFields followed by signatureFields.
 */
internal val REQUEST_KEYS = listOf(
    "protocol", "exchangeId", "requestId", "hostDeviceId", "scannerDeviceId",
    "scannerPublicSpkiBase64", "scannerRole", "scannerPlatform", "scannerName",
    "scannerNonceBase64", "signatureBase64", "macBase64",
)

/**
 * The unsigned fields come first, followed by signatureBase64 and macBase64, matching
 * responseUnsignedFields followed by signatureFields.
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
 * The trailing NUL ends the context string before any signed data follows it.
 */
internal val RESPONSE_CONTEXT = "pose.video/pairing-v2/response\u0000".encodeToByteArray()

// HKDF salts, domain-separating the pairing key and the long-term key.
private val PAIRING_KEY_SALT = "pose.video/pairing-key/v2".encodeToByteArray()
/**
 * A salt distinct from PAIRING_KEY_SALT keeps the two derived keys independent even where their
 * inputs overlap.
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
    append('{')
    // No whitespace is written between tokens. This output is the canonical form that
    // decodeOrdered compares against.
    fields.forEachIndexed { index, (key, value) ->
        if (index > 0) append(',')
        // JsonPrimitive(key) produces the JSON escaping of the key (e.g. for a quote or a
        // backslash).
        append(JsonPrimitive(key))
        append(':')
        // The element's toString is its JSON text, so string values are quoted and escaped.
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
    // The limit is in UTF-8 bytes, not chars, and is checked before parsing so oversized input is
    // never parsed.
    if (raw.encodeToByteArray().size > maxBytes) return null
    val parsed = runCatching { Json.parseToJsonElement(raw) }.getOrNull() ?: return null
    val obj = parsed as? JsonObject ?: return null
    // JsonObject keeps keys in parse order, so comparing lists checks order as well as set and
    // count. With a duplicate key the parser keeps one entry, and the re-encoding check below
    // rejects the input.
    if (obj.keys.toList() != expectedKeys) return null
    // Re-encode and require byte equality: rejects any formatting other than the
    // canonical encoding.
    val ordered = expectedKeys.map { it to obj.getValue(it) }
    if (encodeOrdered(ordered) != raw) return null
    // toMap keeps the iteration order of the list, which is wire order.
    return ordered.toMap()
}

/**
 * isString is false for numbers, booleans and JSON null, so those give null rather than their
 * text.
 */
internal fun Map<String, JsonElement>.stringValue(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun Map<String, JsonElement>.idField(key: String): String? =
    stringValue(key)?.takeIf { ID_PATTERN.matches(it) }

/**
 * The limit counts UTF-8 bytes, so 43 three-byte characters (129 bytes) are rejected.
 */
internal fun Map<String, JsonElement>.nameField(key: String): String? =
    stringValue(key)?.takeIf { it.encodeToByteArray().size <= 128 }

internal fun Map<String, JsonElement>.roleField(key: String): PairingV2Role? =
    stringValue(key)?.let { PairingV2Role.fromWire(it) }

/**
 * The comparison is exact and case-sensitive, so "Android" is rejected.
 */
internal fun Map<String, JsonElement>.platformField(key: String): String? =
    stringValue(key)?.takeIf { it == "android" || it == "ios" }

// Accepts only values in canonical Base64.
internal fun Map<String, JsonElement>.b64Field(key: String): String? =
    stringValue(key)?.takeIf { canonicalBase64(it) != null }

internal fun Map<String, JsonElement>.longField(key: String): Long? {
    val primitive = this[key] as? JsonPrimitive ?: return null
    // A quoted number such as "123" is rejected. longOrNull also gives null for fractions and
    // values outside the Long range.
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
        val decoded = fromBase64(value)
        // Only a value that re-encodes to exactly the input passes. runCatching turns a decode
        // exception into null.
        if (toBase64(decoded) == value) decoded else null
    }.getOrNull()

/** The QR secret: canonical Base64 decoding to EXACTLY [SECRET_BYTES] bytes, else null. */
internal fun qrSecret(qr: PairingV2Qr): ByteArray? =
    canonicalBase64(qr.secretBase64)?.takeIf { it.size == SECRET_BYTES }

/** The QR host public key: canonical Base64 of a P-256 SPKI, else null (also when invalid). */
internal fun qrPublicKey(qr: PairingV2Qr): ByteArray? {
    val der = canonicalBase64(qr.hostPublicSpkiBase64) ?: return null
    // Bytes that fail public-key decoding give null instead of an exception.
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
 * The ID pattern excludes '|'. When all three values match it, the joined string splits back into
 * exactly one triple.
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
    // These are the same rules idField, nameField and platformField apply to received values.
    require(ID_PATTERN.matches(identity.deviceId)) { "deviceId must match [A-Za-z0-9_.:-]{1,128}" }
    require(identity.displayName.encodeToByteArray().size <= 128) { "displayName must be at most 128 UTF-8 bytes" }
    require(identity.platform == "android" || identity.platform == "ios") { "platform must be exactly 'android' or 'ios'" }
    // A signing exception becomes null so the require below reports it with its own message.
    val signature = runCatching {
        Crypto.signP256(identity.keyPair.privatePkcs8, KEY_CHECK_MESSAGE)
    }.getOrNull()
    require(signature != null) { "identity keyPair is not a P-256 private key" }
    require(Crypto.verifyP256(identity.keyPair.publicSpki, KEY_CHECK_MESSAGE, signature)) {
        "identity public key does not match its private key"
    }
}
