/*
 * Reads the box structure of an MP4 (ISOBMFF) byte array and describes each box as offsets into
 * that array. children() splits a byte range into sibling boxes, and path() descends by searching
 * each found box's payload in turn. Built on these, helpers extract an init segment (ftyp plus
 * moov), the media timescale, the first sample entry, and a child box payload inside that entry.
 * Every lookup takes the first matching box, so with several tracks only the first trak is read.
 * Malformed sizes or missing boxes fail with IllegalArgumentException or IllegalStateException.
 */
package video.pose.app.media

/** MP4/ISOBMFF box parsing subset. */
internal object Mp4Boxes {
    private const val VISUAL_SAMPLE_ENTRY_FIELDS = 78
    private const val AUDIO_SAMPLE_ENTRY_FIELDS = 28
    private val AUDIO_ENTRIES = setOf("mp4a", "Opus", "ac-3", "ec-3")

    data class Box(val type: String, val start: Int, val headerSize: Int, val size: Int) {
        val payloadStart get() = start + headerSize
        val end get() = start + size
    }

    /** Direct children of the box interval [from,to); zero-size means "to interval end". */
    fun children(data: ByteArray, from: Int = 0, to: Int = data.size): List<Box> {
        require(from in 0..to && to <= data.size) { "bad range $from..$to of ${data.size}" }
        val out = ArrayList<Box>()
        var p = from
        while (p < to) {
            require(to - p >= 8) { "truncated box header at $p" }
            val raw = u32(data, p)
            val type = String(data, p + 4, 4, Charsets.ISO_8859_1)
            // A 32-bit size of 0 runs to the interval end. A size of 1 means a 64-bit size follows
            // the type, giving a 16-byte header. For example, a raw size of 16 is an 8-byte header
            // followed by an 8-byte payload.
            val (header, size) = when (raw) {
                0L -> 8 to (to - p).toLong()
                1L -> {
                    require(to - p >= 16) { "truncated largesize at $p" }
                    16 to u64(data, p + 8)
                }
                else -> 8 to raw
            }
            // Each box must fit in the remaining interval and be at least its header long, which
            // also guarantees that p advances.
            require(size >= header && size <= to - p) {
                "box '$type' at $p has size $size beyond ${to - p}"
            }
            out += Box(type, p, header, size.toInt())
            p += size.toInt()
        }
        return out
    }

    fun child(data: ByteArray, type: String, from: Int = 0, to: Int = data.size): Box? =
        children(data, from, to).firstOrNull { it.type == type }

    fun path(data: ByteArray, vararg types: String): Box? {
        var range = 0 to data.size
        var out: Box? = null
        for (type in types) {
            out = child(data, type, range.first, range.second) ?: return null
            range = out.payloadStart to out.end
        }
        return out
    }

    /** Keeps only the leading ftyp and the moov box. */
    fun initOnly(data: ByteArray): ByteArray {
        val boxes = children(data)
        require(boxes.firstOrNull()?.type == "ftyp") {
            "output does not start with ftyp"
        }
        val ftyp = boxes.first()
        val moov = boxes.firstOrNull { it.type == "moov" } ?: error("output has no moov")
        // The result is ftyp followed directly by moov, and every other top-level box is dropped.
        val out = ByteArray(ftyp.size + moov.size)
        System.arraycopy(data, ftyp.start, out, 0, ftyp.size)
        System.arraycopy(data, moov.start, out, ftyp.size, moov.size)
        return out
    }

    fun mdhdTimescale(init: ByteArray): Long {
        val mdhd = path(init, "moov", "trak", "mdia", "mdhd") ?: error("no mdhd")
        val v = mdhd.payloadStart
        require(mdhd.end - v >= 4) { "short mdhd" }
        // A version 1 mdhd has 64-bit creation and modification times, so the timescale sits 20
        // bytes into the payload. Version 0 uses 4 bytes of version and flags plus two 32-bit
        // times, so it sits at 12.
        val fieldsAt = v + if (init[v].toInt() == 1) 20 else 12
        require(mdhd.end - fieldsAt >= 4) { "short mdhd" }
        return u32(init, fieldsAt).also { require(it > 0) { "mdhd timescale 0" } }
    }

    fun sampleEntry(init: ByteArray): Box {
        val stsd = path(init, "moov", "trak", "mdia", "minf", "stbl", "stsd") ?: error("no stsd")
        val entries = stsd.payloadStart + 8 // version/flags + entry_count
        require(entries <= stsd.end) { "short stsd" }
        // Only the first sample entry is returned.
        return children(init, entries, stsd.end).firstOrNull() ?: error("stsd has no entries")
    }

    /** Payload of a child box inside one sample entry's extension area. */
    fun sampleEntryChild(init: ByteArray, entry: Box, type: String): ByteArray {
        // Child boxes follow the fixed fields, which take 78 bytes for visual entries and 28 for
        // the audio types in AUDIO_ENTRIES. Any other type is treated as visual.
        val fixed = if (entry.type in AUDIO_ENTRIES) AUDIO_SAMPLE_ENTRY_FIELDS else VISUAL_SAMPLE_ENTRY_FIELDS
        val from = entry.payloadStart + fixed
        require(from <= entry.end) { "short sample entry ${entry.type}" }
        val box = child(init, type, from, entry.end) ?: error("$type not found in ${entry.type}")
        return init.copyOfRange(box.payloadStart, box.end)
    }

    private fun u32(d: ByteArray, at: Int): Long =
        ((d[at].toLong() and 0xFFL) shl 24) or ((d[at + 1].toLong() and 0xFFL) shl 16) or
            ((d[at + 2].toLong() and 0xFFL) shl 8) or (d[at + 3].toLong() and 0xFFL)

    private fun u64(d: ByteArray, at: Int): Long =
        (u32(d, at) shl 32) or u32(d, at + 4)
}
