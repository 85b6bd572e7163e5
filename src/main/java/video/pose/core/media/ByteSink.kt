package video.pose.core.media

/** Big-endian byte writer with ISO-BMFF box helpers. */
class ByteSink(initial: Int = 256) {
    /**
     * The floor of 16 keeps capacity above zero, so doubling always grows it.
     */
    private var buf = ByteArray(maxOf(initial, 16))
    var size = 0
        private set

    private fun ensure(n: Int) {
        if (size + n <= buf.size) return
        var newCap = buf.size * 2
        // For example, capacity 16, size 10 and n 40 grows to 32, then 64.
        while (newCap < size + n) newCap *= 2
        buf = buf.copyOf(newCap)
    }

    fun u8(v: Int) {
        ensure(1)
        // Only the low 8 bits of v are kept.
        buf[size++] = v.toByte()
    }

    fun u16(v: Int) {
        u8(v ushr 8)
        u8(v)
    }

    fun u32(v: Int) {
        ensure(4)
        buf[size++] = (v ushr 24).toByte()
        buf[size++] = (v ushr 16).toByte()
        buf[size++] = (v ushr 8).toByte()
        buf[size++] = v.toByte()
    }

    fun u64(v: Long) {
        u32((v ushr 32).toInt())
        u32(v.toInt())
    }

    fun bytes(b: ByteArray) {
        ensure(b.size)
        b.copyInto(buf, size)
        size += b.size
    }

    /**
     * Each character writes the low byte of its code.
     */
    fun ascii(s: String) = s.forEach { u8(it.code) }

    fun zeros(n: Int) {
        ensure(n)
        buf.fill(0, size, size + n)
        size += n
    }

    /** version+flags word, ISO-BMFF FullBox header. */
    fun full(version: Int, flags: Int) = u32((version shl 24) or (flags and 0xFFFFFF))

    /** Overwrite a u32 at [pos] (box-size backpatch). */
    fun setU32(pos: Int, v: Int) = writeU32(buf, pos, v)

    /** Emit an ISO-BMFF box: fourcc + body written via [body], size backpatched. */
    inline fun box(type: String, body: ByteSink.() -> Unit) {
        require(type.length == 4) { "box type must be 4 chars: $type" }
        val start = size
        u32(0) // placeholder size
        ascii(type)
        body()
        // The size counts from start, so it includes the 8-byte header and any nested boxes.
        setU32(start, size - start)
    }

    fun toByteArray(): ByteArray = buf.copyOf(size)
}

/** Unsigned big-endian 32-bit value at [pos]. */
internal fun readU32(b: ByteArray, pos: Int): Long =
    ((b[pos].toLong() and 0xFF) shl 24) or ((b[pos + 1].toLong() and 0xFF) shl 16) or
        ((b[pos + 2].toLong() and 0xFF) shl 8) or (b[pos + 3].toLong() and 0xFF)

/** Big-endian 64-bit value at [pos]. */
internal fun readU64(b: ByteArray, pos: Int): Long = (readU32(b, pos) shl 32) or readU32(b, pos + 4)

internal fun writeU32(b: ByteArray, pos: Int, v: Int) {
    b[pos] = (v ushr 24).toByte(); b[pos + 1] = (v ushr 16).toByte(); b[pos + 2] = (v ushr 8).toByte(); b[pos + 3] = v.toByte()
}

/** The four ASCII characters of a box type at [pos]. */
internal fun fourcc(b: ByteArray, pos: Int): String = String(CharArray(4) { (b[pos + it].toInt() and 0xFF).toChar() })

internal fun hexByte(v: Int): String = "%02X".format(v and 0xFF)
