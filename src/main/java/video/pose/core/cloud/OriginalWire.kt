/*
 * Converts originals descriptors and timing evidence into JSON objects and strictly parses server
 * responses back into receipts and remote-original states. Outgoing 64-bit numbers are written as
 * decimal strings, and incoming ones must be canonical decimal strings. The typed readers text,
 * long, int and optionalText are shared by receipt and remote, and throw IllegalArgumentException
 * on any mismatch.
 */
package video.pose.core.cloud

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ── wire form — JSON + canonical bytes ──

object OriginalWire {

    /**
     * Long values go out as decimal strings, and a null optional becomes an explicit JSON null
     * rather than a missing key.
     */
    fun descriptor(d: OriginalDescriptor): JsonObject = buildJsonObject {
        put("streamId", d.streamId)
        put("executionId", d.executionId.toString())
        put("bootId", d.bootId)
        put("codecMime", d.codecMime)
        put("audioEnabled", d.audioEnabled)
        put("startedElapsedMs", d.startedElapsedMs.toString())
        put("trackId", d.trackId)
        put("trackKind", d.trackKind.name)
        put("codecs", d.codecs)
        put("timescale", d.timescale.toString())
        put("initAssetId", d.initAssetId)
        put("assetId", d.assetId)
        put("kind", d.kind.name)
        put("segmentSequence", d.segmentSequence?.toString())
        put("partSequence", d.partSequence?.toString())
        put("independent", d.independent)
        put("dependencyStartPart", d.dependencyStartPart?.toString())
        put("decodeStartTicks", d.decodeStartTicks?.toString())
        put("durationTicks", d.durationTicks?.toString())
        put("firstSampleElapsedUs", d.firstSampleElapsedUs?.toString())
        put("lastSampleElapsedUs", d.lastSampleElapsedUs?.toString())
        put("sizeBytes", d.sizeBytes.toString())
        put("sha256Hex", d.sha256Hex)
    }

    /** The timing wire object for the evidence of [t]. */
    fun timing(t: OriginalTiming): JsonObject = buildJsonObject {
        // The canonical string follows the insertion order of these keys, so reordering them
        // changes the canonical bytes.
        put("version", "pose-asset-timing-v1")
        put("provenance", t.evidence.provenance.wire)
        put("policyVersion", t.evidence.policyVersion)
        put("errorBoundUs", t.evidence.errorBoundUs?.toString())
        put("reason", t.evidence.reason?.wire)
    }

    /**
     * The compact string of timing, so its byte form is fixed by timing's key order.
     */
    fun canonicalTiming(t: OriginalTiming): String = timing(t).toString()

    // ── response parsing ──
    private val LONG = Regex("^(0|-?[1-9][0-9]{0,18})$")
    /**
     * Only a JSON string primitive passes; a number, null, object or missing key throws.
     */
    fun text(o: JsonObject, name: String): String =
        (o[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw IllegalArgumentException("$name is not a string")
    /**
     * The regex rejects leading zeros, "-0" and a plus sign; a 19-digit value that passes it, such
     * as 9999999999999999999, still overflows Long and hits the range error.
     */
    fun long(o: JsonObject, name: String): Long {
        val s = text(o, name)
        require(LONG.matches(s)) { "$name is not a canonical decimal" }
        return s.toLongOrNull() ?: throw IllegalArgumentException("$name is out of range")
    }
    /**
     * Needs an unquoted primitive, so "5" as a string fails, and true fails toIntOrNull.
     */
    private fun int(o: JsonObject, k: String): Int =
        (o[k] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toIntOrNull()
            ?: throw IllegalArgumentException("$k is not a JSON integer")
    /**
     * An absent key or JSON null gives null; a present non-string value still throws through text.
     */
    private fun optionalText(o: JsonObject, k: String): String? =
        o[k]?.takeIf { it !is JsonNull }?.let { text(o, k) }

    /**
     * verifiedBy must equal an enum name exactly, case included.
     */
    fun receipt(o: JsonObject): OriginalReceipt = OriginalReceipt(
        receiptId = text(o, "receiptId"),
        owner = text(o, "owner"),
        assetId = text(o, "assetId"),
        streamId = text(o, "streamId"),
        trackId = int(o, "trackId"),
        identityDigest = text(o, "identityDigest"),
        objectKey = text(o, "objectKey"),
        sizeBytes = long(o, "sizeBytes"),
        sha256Hex = text(o, "sha256Hex"),
        crc64 = optionalText(o, "crc64"),
        verifiedBy = OriginalVerification.entries.firstOrNull { it.name == text(o, "verifiedBy") }
            ?: throw IllegalArgumentException("unknown verification method"),
        verifiedAtMs = long(o, "verifiedAtMs"),
        location = optionalText(o, "location"),
        etag = optionalText(o, "etag"))

    /**
     * A RETIRED status is rejected here, and a receipt must appear exactly when the status is
     * VERIFIED.
     */
    fun remote(o: JsonObject): RemoteOriginal {
        val status = RemoteOriginalStatus.entries.firstOrNull { it.name == text(o, "status") }
            ?: throw IllegalArgumentException("unknown status")
        val parsedReceipt = (o["receipt"] as? JsonObject)?.let(::receipt)
        // Catches a receipt that is present but not an object, which the cast above turned into
        // null.
        require(o["receipt"] == null || parsedReceipt != null) { "receipt is not an object" }
        require(status != RemoteOriginalStatus.RETIRED) { "retirement is an HTTP 410 response" }
        require((status == RemoteOriginalStatus.VERIFIED) == (parsedReceipt != null)) {
            "a receipt exists exactly when VERIFIED"
        }
        // A location equal to "us-cos" is stored as null.
        return RemoteOriginal(
            status,
            identityDigest = optionalText(o, "identityDigest"),
            expectedCrc64 = optionalText(o, "expectedCrc64"),
            receipt = parsedReceipt,
            location = optionalText(o, "location")?.takeIf { it != "us-cos" })
    }

    /** The field from the known conflict fields, when the server supplied one. */
    fun conflictField(o: JsonObject): String? =
        (o["field"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it in RemoteOriginal.CONFLICT_FIELDS }
}
