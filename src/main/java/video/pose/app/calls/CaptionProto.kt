/*
 * Decodes a protobuf-encoded caption message into a CaptionMessage, with nested readers for words,
 * translations and an original transcript. decode checks the input size first. text then walks the
 * top-level tags and hands each length-delimited submessage, as a Reader bounded to its slice, to
 * word, translation or originalTranscript. Every Reader shares the one input array and only
 * narrows pos and end, so no bytes are copied until a string is built. Malformed input, an
 * unsupported wire type or an exceeded cap throws inside the parse, and decode turns that into
 * null.
 */
package video.pose.app.calls

object CaptionProto {
    const val MAX_BYTES: Int = 16 * 1024

    private const val MAX_WORDS = 400
    private const val MAX_TRANSLATIONS = 20

    /** Parse a caption message; null for malformed/empty/oversized input. Never throws. */
    fun decode(data: ByteArray?): CaptionMessage? {
        // Both empty and over-limit input are rejected before parsing, but a payload of exactly
        // 16384 bytes is still accepted.
        if (data == null || data.size !in 1..MAX_BYTES) return null
        // require failures anywhere in the nested readers surface as exceptions, which runCatching
        // converts to null instead of a partial message.
        return runCatching { text(Reader(data)) }.getOrNull()
    }

    private fun text(r: Reader): CaptionMessage {
        var uid = 0L
        var type = ""
        var sentence = 0L
        var culture = ""
        val words = ArrayList<CaptionWord>()
        val trans = ArrayList<CaptionTranslation>()
        var offset = 0L
        var original: List<CaptionWord>? = null
        var clock = 0L
        while (r.more()) {
            val t = r.varint()
            // A tag packs the field number above the low three wire-type bits: tag 82 gives field
            // 10 (82 ushr 3) and wire type 2 (82 and 7).
            val f = (t ushr 3).toInt()
            val w = (t and 7).toInt()
            when {
                // Scalar fields overwrite, so a repeated field keeps its last value; a known field
                // with an unexpected wire type falls through to skip.
                f == 4 && w == 0 -> uid = r.varint()
                f == 6 && w == 0 -> clock = r.varint()
                f == 10 && w == 2 -> {
                    // Checked before adding, so at most MAX_WORDS words are kept and one more
                    // fails the whole message.
                    require(words.size < MAX_WORDS) { "words" }
                    // bytes() returns a sub-reader bounded to the submessage and also advances
                    // this reader past it.
                    words.add(word(r.bytes()))
                }
                f == 13 && w == 2 -> type = r.string()
                f == 14 && w == 2 -> {
                    require(trans.size < MAX_TRANSLATIONS) { "trans" }
                    trans.add(translation(r.bytes()))
                }
                f == 15 && w == 2 -> culture = r.string()
                f == 16 && w == 0 -> offset = r.varint()
                f == 18 && w == 2 -> original = originalTranscript(r.bytes())
                f == 19 && w == 0 -> sentence = r.varint()
                else -> r.skip(w)
            }
        }
        return CaptionMessage(
            uid,
            type,
            sentence,
            culture,
            words,
            trans,
            offset,
            original,
            clock,
        )
    }

    private fun originalTranscript(r: Reader): List<CaptionWord> {
        val words = ArrayList<CaptionWord>()
        while (r.more()) {
            val t = r.varint()
            val f = (t ushr 3).toInt()
            val w = (t and 7).toInt()
            when {
                f == 2 && w == 2 -> {
                    require(words.size < MAX_WORDS) { "words" }
                    words.add(word(r.bytes()))
                }
                else -> r.skip(w)
            }
        }
        return words
    }

    private fun word(r: Reader): CaptionWord {
        var text = ""
        var fin = false
        while (r.more()) {
            val t = r.varint()
            val f = (t ushr 3).toInt()
            val w = (t and 7).toInt()
            when {
                f == 1 && w == 2 -> text = r.string()
                f == 4 && w == 0 -> fin = r.varint() != 0L
                else -> r.skip(w)
            }
        }
        return CaptionWord(text, fin)
    }

    private fun translation(r: Reader): CaptionTranslation {
        var lang = ""
        var fin = false
        val texts = ArrayList<String>()
        while (r.more()) {
            val t = r.varint()
            val f = (t ushr 3).toInt()
            val w = (t and 7).toInt()
            when {
                f == 1 && w == 0 -> fin = r.varint() != 0L
                f == 2 && w == 2 -> lang = r.string()
                f == 3 && w == 2 -> texts.add(r.string())
                else -> r.skip(w)
            }
        }
        // Pieces from repeated field 3 are joined with single spaces in arrival order; with none,
        // text is empty.
        return CaptionTranslation(lang, fin, texts.joinToString(" "))
    }

    /** Minimal protobuf wire reader over a slice of [buf]. */
    private class Reader(
        val buf: ByteArray,
        var pos: Int = 0,
        val end: Int = buf.size,
    ) {
        fun more(): Boolean = pos < end

        fun varint(): Long {
            var shift = 0
            var out = 0L
            while (true) {
                // Running past the slice end, or past ten bytes of continuation, throws instead of
                // reading further.
                require(pos < end && shift <= 63) { "varint" }
                val b = buf[pos++].toInt()
                out = out or ((b and 0x7F).toLong() shl shift)
                // Bytes are little-endian 7-bit groups: 0xAC 0x02 gives 0x2C + (2 shl 7) = 300.
                if (b and 0x80 == 0) return out
                shift += 7
            }
        }

        fun bytes(): Reader {
            val n = varint()
            // The length must fit in what remains of this reader's own slice, so a nested message
            // cannot read past its parent's end.
            require(n >= 0 && n <= end - pos) { "length" }
            val sub = Reader(buf, pos, pos + n.toInt())
            pos += n.toInt()
            return sub
        }

        fun string(): String {
            val r = bytes()
            // Builds the string straight from the shared buffer over the sub-reader's range;
            // malformed UTF-8 is replaced rather than thrown.
            return String(buf, r.pos, r.end - r.pos, Charsets.UTF_8)
        }

        /**
         * Wire types 3, 4, 6 and 7 throw, which makes decode return null.
         */
        fun skip(wire: Int) {
            when (wire) {
                0 -> varint()
                2 -> bytes()
                5 -> advance(4)
                1 -> advance(8)
                else -> throw IllegalArgumentException("wire")
            }
        }

        private fun advance(n: Int) {
            require(n <= end - pos) { "short" }
            pos += n
        }
    }
}
