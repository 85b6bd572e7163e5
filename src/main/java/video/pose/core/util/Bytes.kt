/*
 * Converts between byte arrays and hex, standard Base64, URL-safe Base64 and big-endian integers,
 * with plain call forms at the end that delegate to the extensions.
 */
package video.pose.core.util

import kotlin.io.encoding.Base64

private const val HEX_DIGITS = "0123456789abcdef"

private val standard = Base64.Default
/**
 * Decoding accepts text with or without trailing padding, while encoding through standard always
 * pads.
 */
private val standardLenient = Base64.Default.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL)
/**
 * URL-safe encoding omits padding, and urlLenient decodes both padded and unpadded input.
 */
private val urlNoPadding = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
private val urlLenient = Base64.UrlSafe.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL)

fun ByteArray.toHex(): String {
    val out = StringBuilder(size * 2)
    for (b in this) {
        // Masking with 0xFF maps negative bytes into 0..255, so -1 becomes 255 and prints as ff.
        val v = b.toInt() and 0xFF
        out.append(HEX_DIGITS[v ushr 4]).append(HEX_DIGITS[v and 0x0F])
    }
    return out.toString()
}

fun String.hexToBytes(): ByteArray {
    if (length % 2 != 0) throw IllegalArgumentException("hex length must be even")
    val out = ByteArray(length / 2)
    for (i in out.indices) {
        // Each two-character pair parses in base 16, so "0aFF" gives bytes 0x0A and 0xFF; a pair
        // that is not hex throws NumberFormatException.
        out[i] = substring(i * 2, i * 2 + 2).toInt(16).toByte()
    }
    return out
}

fun ByteArray.toBase64(): String = standard.encode(this)

fun String.fromBase64(): ByteArray = standardLenient.decode(this)

fun ByteArray.toBase64Url(): String = urlNoPadding.encode(this)

fun String.fromBase64Url(): ByteArray = urlLenient.decode(this)

/** Big-endian (network order) integer encoding. */
fun Int.toBytesBE(): ByteArray {
    val n = this
    return byteArrayOf(
        (n ushr 24).toByte(),
        (n ushr 16).toByte(),
        (n ushr 8).toByte(),
        n.toByte(),
    )
}

fun Long.toBytesBE(): ByteArray {
    val out = ByteArray(8)
    for (i in 0 until 8) {
        val shift = 56 - i * 8
        // The shifts run 56, 48 and so on down to 0, so the most significant byte lands at index
        // 0.
        out[i] = (this ushr shift).toByte()
    }
    return out
}

/**
 * Inverse of Int.toBytesBE, reading four bytes starting at offset; offset + 3 must lie inside the
 * array or indexing throws.
 */
fun ByteArray.readIntBE(offset: Int = 0): Int =
    ((this[offset].toInt() and 0xFF) shl 24) or
        ((this[offset + 1].toInt() and 0xFF) shl 16) or
        ((this[offset + 2].toInt() and 0xFF) shl 8) or
        (this[offset + 3].toInt() and 0xFF)

// The same helpers in call form, as many callers write them: toHex(bytes), fromBase64(text)...
@JvmName("toHexOfBytes") fun toHex(bytes: ByteArray): String = bytes.toHex()
@JvmName("toBase64OfBytes") fun toBase64(bytes: ByteArray): String = bytes.toBase64()
@JvmName("fromBase64OfString") fun fromBase64(text: String): ByteArray = text.fromBase64()
@JvmName("toBase64UrlOfBytes") fun toBase64Url(bytes: ByteArray): String = bytes.toBase64Url()
@JvmName("fromBase64UrlOfString") fun fromBase64Url(text: String): ByteArray = text.fromBase64Url()
@JvmName("toBytesBEOfInt") fun toBytesBE(n: Int): ByteArray = n.toBytesBE()
@JvmName("toBytesBEOfLong") fun toBytesBE(n: Long): ByteArray = n.toBytesBE()
@JvmName("readIntBEOfBytes") fun readIntBE(bytes: ByteArray, offset: Int = 0): Int = bytes.readIntBE(offset)
