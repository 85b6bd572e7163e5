/*
 * Converts Kotlin values to AMF0 bytes and parses AMF0 bytes back into Kotlin values. encode
 * passes each argument to write, which picks a type marker from the value's runtime type and
 * recurses into maps, EcmaArray and lists through properties. decodeAll wraps the buffer in a
 * Reader whose pos cursor advances value by value until the buffer is used up. All lengths, counts
 * and doubles are big-endian.
 */
package video.pose.app.media.live.rtmp

import java.io.ByteArrayOutputStream

/**
 * AMF0 codec. Encodes number, boolean, string, null, object, ecma array and strict array values,
 * and decodes those plus undefined, date and long string values.
 */
internal object Amf0 {
    const val NUMBER = 0x00
    const val BOOLEAN = 0x01
    const val STRING = 0x02
    const val OBJECT = 0x03
    const val NULL = 0x05
    const val UNDEFINED = 0x06
    const val ECMA_ARRAY = 0x08
    const val OBJECT_END = 0x09
    const val STRICT_ARRAY = 0x0A
    const val DATE = 0x0B
    const val LONG_STRING = 0x0C

    /** Ecma array: an object written with a leading entry count. */
    class EcmaArray(val entries: Map<String, Any?>)

    fun encode(vararg values: Any?): ByteArray {
        val out = ByteArrayOutputStream()
        for (v in values) write(out, v)
        return out.toByteArray()
    }

    private fun write(out: ByteArrayOutputStream, v: Any?) {
        when {
            v == null -> out.write(NULL)
            v is Number -> {
                out.write(NUMBER)
                // Every Number, Int and Long included, is sent as an 8-byte double, most
                // significant byte first; for example 1.0 becomes 3F F0 00 00 00 00 00 00.
                val bits = java.lang.Double.doubleToRawLongBits(v.toDouble())
                for (i in 7 downTo 0) out.write(((bits ushr (i * 8)) and 0xFF).toInt())
            }
            v is Boolean -> { out.write(BOOLEAN); out.write(if (v) 1 else 0) }
            v is String -> {
                val b = v.toByteArray(Charsets.UTF_8)
                // Length counts UTF-8 bytes, not characters, so "é" has length 2; above 65535
                // bytes the 32-bit long-string form is used.
                if (b.size <= 0xFFFF) { out.write(STRING); u16(out, b.size) } else { out.write(LONG_STRING); u32(out, b.size.toLong()) }
                out.write(b)
            }
            // The count written is the map size, followed by the same key/value layout and end
            // marker as a plain object.
            v is EcmaArray -> { out.write(ECMA_ARRAY); u32(out, v.entries.size.toLong()); properties(out, v.entries) }
            // Keys are cast to String without a check, so a map with non-String keys throws
            // ClassCastException inside properties.
            v is Map<*, *> -> { out.write(OBJECT); @Suppress("UNCHECKED_CAST") properties(out, v as Map<String, Any?>) }
            // Elements are written one after another with no keys and no end marker.
            v is List<*> -> { out.write(STRICT_ARRAY); u32(out, v.size.toLong()); for (e in v) write(out, e) }
            else -> throw IllegalArgumentException("AMF0 cannot encode ${v::class.java.simpleName}")
        }
    }

    private fun properties(out: ByteArrayOutputStream, map: Map<String, Any?>) {
        for ((k, value) in map) {
            val key = k.toByteArray(Charsets.UTF_8)
            // Keys have no long form, so a key must fit the 16-bit length prefix.
            require(key.size <= 0xFFFF) { "AMF0 key too long" }
            u16(out, key.size); out.write(key); write(out, value)
        }
        // object end: 0x000009
        out.write(0); out.write(0); out.write(OBJECT_END)
    }

    private fun u16(out: ByteArrayOutputStream, v: Int) { out.write((v ushr 8) and 0xFF); out.write(v and 0xFF) }
    private fun u32(out: ByteArrayOutputStream, v: Long) { for (i in 3 downTo 0) out.write(((v ushr (i * 8)) and 0xFF).toInt()) }

    /** Decodes the whole buffer as consecutive AMF0 values. */
    fun decodeAll(bytes: ByteArray): List<Any?> {
        val r = Reader(bytes)
        val out = ArrayList<Any?>()
        // Decoding stops exactly at the buffer end; a value cut short throws from a require in the
        // reader.
        while (r.pos < bytes.size) out.add(r.value())
        return out
    }

    private class Reader(val b: ByteArray) {
        var pos = 0
        /**
         * Masking turns the signed byte into 0..255; for example byte -1 reads as 255.
         */
        fun u8(): Int { require(pos < b.size) { "AMF0 truncated" }; return b[pos++].toInt() and 0xFF }
        fun u16(): Int { val a = u8(); val b = u8(); return (a shl 8) or b }
        fun u32(): Long { val a = u16().toLong(); val b = u16().toLong(); return (a shl 16) or b }
        fun utf8(len: Int): String {
            require(len >= 0 && pos + len <= b.size) { "AMF0 string truncated" }
            val s = String(b, pos, len, Charsets.UTF_8); pos += len; return s
        }
        fun double(): Double { var bits = 0L; for (i in 0 until 8) bits = (bits shl 8) or u8().toLong(); return Double.fromBits(bits) }

        fun value(): Any? {
            val t = u8()
            return when (t) {
                Amf0.NUMBER -> double()
                Amf0.BOOLEAN -> u8() != 0
                Amf0.STRING -> utf8(u16())
                Amf0.OBJECT -> properties()
                Amf0.NULL, Amf0.UNDEFINED -> null
                // The declared count is read and discarded; entries are read until the end marker
                // instead.
                Amf0.ECMA_ARRAY -> { u32(); properties() }
                Amf0.STRICT_ARRAY -> {
                    // Each element takes at least one byte, so a count above the buffer size
                    // cannot be valid; this check also keeps a corrupt count from preallocating a
                    // huge list.
                    val n = u32(); require(n <= b.size) { "AMF0 array too long" }
                    ArrayList<Any?>(n.toInt()).also { repeat(n.toInt()) { _ -> it.add(value()) } }
                }
                // The date is returned as a Double of milliseconds, just like NUMBER, and the
                // 16-bit timezone field is skipped.
                Amf0.DATE -> { val ms = double(); u16(); ms }
                // A length above Int.MAX_VALUE turns negative after toInt and is rejected by the
                // check in utf8.
                Amf0.LONG_STRING -> utf8(u32().toInt())
                else -> throw IllegalArgumentException("AMF0 type 0x${t.toString(16)} not supported")
            }
        }

        fun properties(): LinkedHashMap<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            while (true) {
                val len = u16()
                // A zero-length key marks the end of the object, and the next byte must be 0x09.
                if (len == 0) { require(u8() == Amf0.OBJECT_END) { "AMF0 object end expected" }; break }
                val key = utf8(len)
                // The LinkedHashMap keeps keys in wire order, and a repeated key overwrites the
                // earlier value.
                map[key] = value()
            }
            return map
        }
    }
}
