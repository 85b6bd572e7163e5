/*
 * Signs and checks camera receipts on command records with a P-256 key. Both sign and verify
 * rebuild the same message: a fixed domain prefix followed by canonical JSON of the record with
 * its proof cleared. writeCameraRecord builds that text by sorting object keys and reprinting
 * numbers through jsNumber, so the same record gives the same bytes however its keys were ordered
 * or its numbers spelled.
 */
package video.pose.core.interval

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import video.pose.core.crypto.Crypto
import video.pose.core.crypto.P256KeyPair
import video.pose.core.util.fromBase64
import video.pose.core.util.toBase64

/** Camera receipt proof construction and verification. */
object CameraReceipts {
    /** Canonical bytes of the record with `cameraProof` excluded. */
    fun canonical(record: CommandRecord): String =
        canonicalCameraRecord(V2Json.strict.encodeToJsonElement(CommandRecord.serializer(), record.copy(cameraProof = null)))

    fun isStageE(record: CommandRecord): Boolean = StageEProtocol.contextOf(record.command) != null

    fun sign(record: CommandRecord, cameraKey: P256KeyPair): CommandRecord {
        // The prefix ties the signature to camera receipts, so the same record text signed without
        // it does not verify here.
        val bytes = RECEIPT_DOMAIN.encodeToByteArray() + canonical(record).encodeToByteArray()
        return record.copy(
            cameraProof =
                CameraReceiptProof(
                    signatureBase64 = Crypto.signP256(cameraKey.privatePkcs8, bytes).toBase64(),
                ),
        )
    }

    /** Malformed bytes are invalid, not crashes. */
    fun verify(record: CommandRecord, cameraSpki: ByteArray): Boolean {
        val proof = record.cameraProof ?: return false
        return try {
            Crypto.verifyP256(
                cameraSpki,
                RECEIPT_DOMAIN.encodeToByteArray() + canonical(record).encodeToByteArray(),
                proof.signatureBase64.fromBase64(),
            )
        } catch (_: Throwable) {
            false
        }
    }

    fun canonicalCameraRecord(value: JsonElement): String =
        buildString { writeCameraRecord(value, this) }

    private fun writeCameraRecord(value: JsonElement, out: StringBuilder) {
        // JsonNull is itself a JsonPrimitive, so it must be matched first or it would fall into
        // the number branch.
        when (value) {
            JsonNull -> out.append("null")
            is JsonObject ->
                out.append('{').also { object_ ->
                    value.keys.sorted().forEachIndexed { index, key ->
                        if (index > 0) object_.append(',')
                        // Keys are quoted and escaped through JsonPrimitive, and sorted in String
                        // order, that is by UTF-16 code units.
                        object_.append(JsonPrimitive(key).toString()).append(':')
                        writeCameraRecord(value.getValue(key), object_)
                    }
                    object_.append('}')
                }
            is JsonArray ->
                out.append('[').also { array ->
                    value.forEachIndexed { index, item ->
                        if (index > 0) array.append(',')
                        writeCameraRecord(item, array)
                    }
                    array.append(']')
                }
            is JsonPrimitive ->
                out.append(
                    when {
                        value.isString -> value.toString()
                        // Only unquoted true and false reach this test, because a string "true"
                        // was already taken by the branch above.
                        value.content == "true" || value.content == "false" -> value.content
                        else -> jsNumber(value.content)
                    },
                )
        }
    }

    /** Formats a JSON number literal the way JavaScript prints the nearest double. */
    fun jsNumber(literal: String): String {
        val exact = BigDecimal(literal)
        val d = exact.toDouble()
        // A literal too big for a double becomes infinity and is rejected with
        // IllegalArgumentException.
        require(kotlin.math.abs(d) <= Double.MAX_VALUE) { "non-finite number" }
        // Zero, negative zero and literals that underflow all print as "0".
        if (d == 0.0) return "0"
        val negative = d < 0.0
        val magnitude = BigDecimal(kotlin.math.abs(d))
        var digits = ""
        var exponent = 0
        // Shortest precision that still round-trips to the same double.
        for (precision in 1..17) {
            // For example, for 1.50, precision 1 rounds to 2, which misses, and precision 2 gives
            // 1.5, so digits are "15" and the exponent is 1.
            val rounded = magnitude.round(MathContext(precision, RoundingMode.HALF_EVEN))
            if (rounded.toDouble() == kotlin.math.abs(d)) {
                digits = rounded.unscaledValue().toString().trimEnd('0').ifEmpty { "0" }
                // The exponent counts digits before the decimal point: for 100, rounding gives
                // unscaled 1 with scale -2, so it is 3.
                exponent = rounded.precision() - rounded.scale()
                break
            }
        }
        val k = digits.length
        val n = exponent
        val body =
            when {
                // Picks plain or exponent form like JavaScript: 100 prints "100" and 1.5 prints
                // "1.5", while 1e21 (n 22) prints "1e+21" and 1e-7 (n -6) prints "1e-7".
                k <= n && n < 22 -> digits + "0".repeat(n - k)
                1 <= n && n < 22 -> digits.substring(0, n) + "." + digits.substring(n)
                -5 <= n && n < 1 -> "0." + "0".repeat(-n) + digits
                else -> ((if (k == 1) digits else "${digits[0]}.${digits.substring(1)}") + "e" + (if (n - 1 >= 0) "+" else "-") + kotlin.math.abs(n - 1))
            }
        return if (negative) "-$body" else body
    }

    /**
     * The trailing NUL marks where the prefix ends and the record text begins.
     */
    private const val RECEIPT_DOMAIN = "pose.video/camera-receipt/v1\u0000"
}
