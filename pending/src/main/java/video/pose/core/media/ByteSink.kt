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
