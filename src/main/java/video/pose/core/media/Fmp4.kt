/*
 * Writes and reads fragmented MP4 structures for one track at a time, working directly on byte
 * arrays through ByteSink and the readU32/readU64/fourcc helpers. On the write side, avcInit
 * builds an ftyp+moov init whose avcC declares 4-byte NAL lengths, sampleBytes and
 * toLengthPrefixed rewrite samples into that framing, and part wraps timed samples into a
 * moof+mdat whose trun offset points into its own mdat. On the read side, parseBoxes is the shared
 * box walker behind find, the init queries and the rotation patchers, while checkPart validates a
 * part and returns the sample table that demuxPart uses to slice the mdat. packagedPartOk joins
 * the two sides by running a TrackPackager and checking each part it emits with checkPart. The
 * object holds only constants, so no state carries over between calls.
 */
package video.pose.core.media

/**
 * Builds and checks fragmented MP4 (fmp4) init segments and self-contained
 * `moof+mdat` parts, and converts AVC/HEVC samples between Annex B and
 * 4-byte length-prefixed framing.
 */
object Fmp4 {
    /** Packed sample flags: `sample_depends_on=2`, a sync sample. */
    const val SYNC_SAMPLE_FLAGS = 0b0000_0010_0000_0000_0000_0000_0000_0000
    /**
     * Differs from SYNC_SAMPLE_FLAGS by carrying NON_SYNC_BIT, and that bit is all checkPart uses
     * to map any flag word onto one of the two constants.
     */
    const val NON_SYNC_SAMPLE_FLAGS = 0b0000_0001_0000_0001_0000_0000_0000_0000
    /**
     * Read with checkPart's bit tests, this is 0x001 data offset present, 0x100 per-sample
     * duration, 0x200 per-sample size and 0x400 per-sample flags, so each trun record partMoof
     * writes is 12 bytes.
     */
    const val TRUN_FLAGS = 0x701
    /**
     * partMoof always sets this tfhd flag, and checkPart rejects any tfhd that lacks it.
     */
    const val TFHD_DEFAULT_BASE_IS_MOOF = 0x20000

    /**
     * mimeForCodecString returns this for mp4a codec strings, and packagedPartOk treats only this
     * MIME as an audio track.
     */
    const val AAC_MIME = "audio/mp4a-latm"

    /**
     * Default for avcInit and avcInitFromCsd; at this rate one microsecond is 0.09 ticks, which is
     * why ticks has to round.
     */
    const val DEFAULT_VIDEO_TIMESCALE = 90000L

    /** Upper bound on the sample count accepted in one `trun`. */
    private const val MAX_PART_SAMPLES = 100_000L

    /** `sample_is_non_sync_sample` bit of the packed sample flags. */
    private const val NON_SYNC_BIT = 0x10000

    /** `trun` flags that [checkPart] understands. */
    private const val TRUN_SUPPORTED = 0x705

    /** Converts microseconds to ticks of [timescale], rounding half up. */
    fun ticks(us: Long, timescale: Long): Long {
        // Example: 33_333 us at timescale 90_000 gives (2_999_970_000 + 500_000) / 1_000_000 =
        // 3000. Adding half the divisor before integer division is what turns truncation into
        // rounding half up.
        require(us >= 0) { "negative media time $us" }
        require(timescale > 0) { "invalid timescale $timescale" }
        return (us * timescale + 500_000) / 1_000_000
    }

    /**
     * Only H.264 and HEVC samples are reframed between Annex B and length prefixes; sampleBytes
     * and encoderBytes pass every other MIME through untouched.
     */
    fun needsLengthPrefix(mime: String): Boolean =
        mime == VideoCodecFamily.H264.mime || mime == VideoCodecFamily.HEVC.mime

    /** Splits a sample into NAL units, accepting either 4-byte length prefixes or Annex B start codes. */
    fun nalUnits(bytes: ByteArray): List<ByteArray> {
        // A leading 00 00 00 01 also reads as a valid 4-byte length prefix of 1, so such samples
        // skip straight to Annex B. Example: 00 00 00 02 65 88 yields one 2-byte NAL, while 00 00
        // 01 65 88 fails as length-prefixed (prefix 0x165 overruns) and annexB yields 65 88.
        val fourByteStart = bytes.size >= 4 && bytes[0] == 0.toByte() && bytes[1] == 0.toByte() && bytes[2] == 0.toByte() && bytes[3] == 1.toByte()
        return (if (fourByteStart) null else lengthPrefixedOrNull(bytes))
            ?: annexB(bytes)
            ?: throw MediaFormatException("bad_nal_framing", "sample is neither Annex B nor valid length-prefixed")
    }

    /**
     * Reads a chain of 4-byte sizes, each followed by that many bytes. It returns null on a zero
     * size, a size running past the end, a leftover tail shorter than a prefix, or no NAL at all,
     * which lets callers fall back to another framing.
     */
    private fun lengthPrefixedOrNull(bytes: ByteArray): List<ByteArray>? {
        val result = ArrayList<ByteArray>()
        var position = 0
        while (position + 4 <= bytes.size) {
            val size = readU32(bytes, position); position += 4
            if (size <= 0 || size > bytes.size - position) return null
            result.add(bytes.copyOfRange(position, position + size.toInt())); position += size.toInt()
        }
        return result.takeIf { position == bytes.size && it.isNotEmpty() }
    }

    /**
     * Records every 3-byte or 4-byte start code, then returns the bytes between consecutive codes
     * as NAL units.
     */
    private fun annexB(bytes: ByteArray): List<ByteArray>? {
        data class Start(val offset: Int, val length: Int)
        val starts = ArrayList<Start>()
        var position = 0
        // A code is recorded only when at least one byte follows it; a start code at the very end
        // stays inside the preceding NAL.
        while (position + 3 < bytes.size) {
            // The 3-byte test fails on the third byte of 00 00 00 01, so the 4-byte test then
            // matches, and no stray zero is left on the previous NAL.
            val length = when {
                bytes[position] == 0.toByte() && bytes[position + 1] == 0.toByte() &&
                    bytes[position + 2] == 1.toByte() -> 3
                position + 4 < bytes.size && bytes[position] == 0.toByte() &&
                    bytes[position + 1] == 0.toByte() && bytes[position + 2] == 0.toByte() &&
                    bytes[position + 3] == 1.toByte() -> 4
                else -> 0
            }
            if (length == 0) { position++; continue }
            starts.add(Start(position, length)); position += length
        }
        // Leading bytes before the first start code would otherwise be dropped silently, so the
        // whole buffer is declared not Annex B.
        if (starts.isEmpty() || starts[0].offset != 0) return null
        // Each NAL runs from the end of its start code to the next code's offset. Empty results,
        // such as those from back-to-back codes, are filtered out.
        return starts.mapIndexed { index, start ->
            bytes.copyOfRange(start.offset + start.length,
                starts.getOrNull(index + 1)?.offset ?: bytes.size)
        }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
    }

    /**
     * Input may use either framing via nalUnits, so a length-prefixed sample comes back unchanged
     * unless it starts with 00 00 00 01. The 16 extra bytes of capacity allow for 3-byte start
     * codes that each grow into 4-byte prefixes.
     */
    fun toLengthPrefixed(raw: ByteArray): ByteArray = ByteSink(raw.size + 16).apply {
        for (nal in nalUnits(raw)) { u32(nal.size); bytes(nal) }
    }.toByteArray()

    /** Converts a length-prefixed fmp4 sample to Annex B. The framing must be exact. */
    fun toAnnexB(lengthPrefixed: ByteArray): ByteArray {
        // There is no Annex B fallback here: the input must parse exactly as length-prefixed, or
        // bad_nal_framing is thrown.
        val nals = lengthPrefixedOrNull(lengthPrefixed)
            ?: throw MediaFormatException("bad_nal_framing", "sample is not length-prefixed")
        return ByteSink(lengthPrefixed.size).apply {
            // u32(1) writes a 4-byte start code in place of each 4-byte prefix, so the output is
            // exactly as long as the input.
            for (nal in nals) { u32(1); bytes(nal) }
        }.toByteArray()
    }

    /** Returns the MediaCodec input form for one fmp4 sample; other codecs than AVC/HEVC remain unchanged. */
    fun encoderBytes(mime: String, mp4: ByteArray): ByteArray =
        if (needsLengthPrefix(mime)) toAnnexB(mp4) else mp4

    /** Converts an AVC/HEVC sample to length-prefixed framing for fmp4; other codecs remain unchanged. */
    fun sampleBytes(mime: String, raw: ByteArray): ByteArray =
        if (needsLengthPrefix(mime)) toLengthPrefixed(raw) else raw

    class Sample(val ptsUs: Long, val sync: Boolean, val bytes: ByteArray)

    /** Builds a self-contained one-track `moof+mdat` part; the last sample's duration ends at [nextPtsUs]. */
    fun part(
        sequence: Int,
        trackId: Int,
        samples: List<Sample>,
        nextPtsUs: Long,
        mediaBasePtsUs: Long,
        timescale: Long
    ): ByteArray {
        /**
         * Timestamps must strictly increase because the PTS is written as decode time, with no
         * composition offsets in the trun.
         */
        require(sequence >= 1) { "part sequences are 1-based" }
        require(trackId >= 1) { "invalid trackId $trackId" }
        require(samples.isNotEmpty()) { "empty part" }
        for (index in 1 until samples.size) {
            if (samples[index].ptsUs <= samples[index - 1].ptsUs) {
                throw MediaFormatException("nonmonotonic_pts", "B-frames/reordered PTS need explicit DTS")
            }
        }
        require(nextPtsUs > samples.last().ptsUs) { "next PTS must follow the last sample" }
        require(samples.first().ptsUs >= mediaBasePtsUs) { "sample before media base" }
        /**
         * Holds n+1 tick values relative to mediaBasePtsUs, the last one taken from nextPtsUs.
         * Durations are differences of these rounded values, so rounding error never accumulates.
         * Example at 90000: PTS 0, 33_333, 66_667 with next 100_000 give 0, 3000, 6000, 9000, so
         * each duration is 3000.
         */
        val absolute = LongArray(samples.size + 1) { index ->
            ticks((samples.getOrNull(index)?.ptsUs ?: nextPtsUs) - mediaBasePtsUs, timescale)
        }
        val payloadSize = samples.sumOf { it.bytes.size.toLong() }
        // Rejects parts whose estimated size would not fit in an Int.
        require(8 + payloadSize + 64 + samples.size * 12L <= Int.MAX_VALUE) { "part too large" }
        /**
         * This first pass uses a zero data offset only to learn the moof size. The size does not
         * depend on the offset, because the offset is always a 4-byte field.
         */
        val moofSize = partMoof(samples, sequence, trackId, absolute, 0).size
        return ByteSink(moofSize + 8 + payloadSize.toInt()).apply {
            // moofSize + 8 is the distance from the start of moof to the first mdat payload byte,
            // past the 8-byte mdat size-and-type header; checkPart verifies the same relation.
            bytes(partMoof(samples, sequence, trackId, absolute, moofSize + 8))
            box("mdat") { samples.forEach { bytes(it.bytes) } }
        }.toByteArray()
    }

    /**
     * Writes an mfhd with the sequence, then one traf holding a tfhd, a version-1 tfdt with
     * absolute[0] as a 64-bit base decode time, and a trun with one duration/size/flags record per
     * sample.
     */
    private fun partMoof(samples: List<Sample>, sequence: Int, trackId: Int, absolute: LongArray, dataOffset: Int) =
        ByteSink(samples.size * 12 + 64).apply {
            box("moof") {
                box("mfhd") { full(0, 0); u32(sequence) }
                box("traf") {
                    // default-base-is-moof: the trun data offset counts from the start of this moof.
                    box("tfhd") { full(0, TFHD_DEFAULT_BASE_IS_MOOF); u32(trackId) }
                    box("tfdt") { full(1, 0); u64(absolute[0]) }
                    box("trun") {
                        full(0, TRUN_FLAGS)
                        u32(samples.size)
                        u32(dataOffset)
                        for (index in samples.indices) {
                            val duration = absolute[index + 1] - absolute[index]
                            // Zero is allowed, which happens when two PTS round to the same tick.
                            // The upper bound keeps the value within the unsigned 32-bit field
                            // that toInt carries as raw bits.
                            require(duration in 0L..0xFFFF_FFFFL) { "sample duration out of range" }
                            u32(duration.toInt()); u32(samples[index].bytes.size)
                            u32(if (samples[index].sync) SYNC_SAMPLE_FLAGS else NON_SYNC_SAMPLE_FLAGS)
                        }
                    }
                }
            }
        }.toByteArray()

    /** Like [part], first converting each sample with [sampleBytes]. */
    fun part(
        sequence: Int,
        trackId: Int,
        samples: List<Sample>,
        nextPtsUs: Long,
        mediaBasePtsUs: Long,
        timescale: Long,
        mime: String
    ): ByteArray = part(sequence, trackId, samples.map {
        // Only the payload is converted; PTS and sync pass through, so the main overload checks
        // the same timing.
        Sample(it.ptsUs, it.sync, sampleBytes(mime, it.bytes))
    }, nextPtsUs, mediaBasePtsUs, timescale)

    /** Display matrix for a rotation of 0, 90, 180 or 270 degrees. */
    fun rotationMatrix(degrees: Int) = when (degrees) {
        // Nine entries in tkhd/mvhd order. 180 negates both diagonal entries, while 90 and 270
        // move the non-zero entries off the diagonal with opposite signs. parseRotation and
        // turnPatch recognise a rotation only by exact equality with these arrays.
        0 -> intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        90 -> intArrayOf(0, 0x10000, 0, -0x10000, 0, 0, 0, 0, 0x40000000)
        180 -> intArrayOf(-0x10000, 0, 0, 0, -0x10000, 0, 0, 0, 0x40000000)
        270 -> intArrayOf(0, -0x10000, 0, 0x10000, 0, 0, 0, 0, 0x40000000)
        else -> throw IllegalArgumentException("rotation must be 0/90/180/270: $degrees")
    }

    /** Codec string `avc1.PPCCLL` from the SPS profile, compatibility and level bytes. */
    fun avcCodecString(sps: ByteArray): String {
        // Byte 0 must carry NAL type 7 in its low five bits. Bytes 1 to 3 then go through hexByte
        // in order, so the string depends on those three bytes alone.
        if (sps.size < 4 || sps[0].toInt() and 0x1F != 7) throw MediaFormatException("no_sps", "not an SPS")
        return "avc1." + hexByte(sps[1].toInt() and 0xFF) +
            hexByte(sps[2].toInt() and 0xFF) + hexByte(sps[3].toInt() and 0xFF)
    }

    /** Builds an AVC init from codec-specific data, taking the first SPS and PPS found in [csd0] and [csd1]. */
    fun avcInitFromCsd(
        csd0: ByteArray,
        csd1: ByteArray,
        width: Int,
        height: Int,
        rotationDegrees: Int = 0,
        timescale: Long = DEFAULT_VIDEO_TIMESCALE
    ): InitResult {
        // Both buffers are searched as one list, so the SPS and PPS may sit in either buffer and
        // in either order; an empty buffer adds nothing.
        val all = nalUnitBytes(csd0) + nalUnitBytes(csd1)
        val sps = all.firstOrNull { it[0].toInt() and 0x1F == 7 } ?: throw MediaFormatException("no_sps")
        val pps = all.firstOrNull { it[0].toInt() and 0x1F == 8 } ?: throw MediaFormatException("no_pps")
        return avcInit(sps, pps, width, height, rotationDegrees, timescale)
    }

    private fun nalUnitBytes(sample: ByteArray): List<ByteArray> {
        // Unlike nalUnits, this never tries length prefixes. Data without a leading start code, or
        // a failed Annex B split, is returned as one bare NAL.
        if (sample.isEmpty()) return emptyList()
        val startCoded = sample.size > 3 && sample[0] == 0.toByte() && sample[1] == 0.toByte() &&
            (sample[2] == 1.toByte() || sample[2] == 0.toByte() && sample[3] == 1.toByte())
        return (if (startCoded) annexB(sample) else null)?.filter { it.isNotEmpty() } ?: listOf(sample)
    }

    /**
     * Takes the first NAL of nalType, so both a bare NAL and an Annex B buffer holding other NALs
     * work; reason names the failure when none matches.
     */
    private fun parameterSet(bytes: ByteArray, nalType: Int, reason: String) =
        nalUnitBytes(bytes).firstOrNull { it[0].toInt() and 0x1F == nalType }
            ?: throw MediaFormatException(reason)

    fun avcInit(spsNal: ByteArray, ppsNal: ByteArray, width: Int, height: Int,
                rotationDegrees: Int = 0, timescale: Long = DEFAULT_VIDEO_TIMESCALE): InitResult {
        // The parameter sets are re-extracted even when bare NALs are passed in, so every caller's
        // input goes through the same type check.
        val sps = parameterSet(spsNal, 7, "no_sps")
        val pps = parameterSet(ppsNal, 8, "no_pps")
        val codec = avcCodecString(sps)
        // These bounds match the 16-bit width and height fields of the avc1 entry.
        require(width in 1..0xFFFF && height in 1..0xFFFF) { "invalid size ${width}x$height" }
        require(timescale in 1..0xFFFF_FFFFL) { "invalid timescale $timescale" }
        val rotation = rotationMatrix(rotationDegrees)
        // The movie header always gets the identity matrix. Rotation goes only into tkhd, which is
        // where parseRotation and patchTkhdRotation read and write it.
        val matrix = rotationMatrix(0)
        val init = ByteSink(sps.size + 512 + pps.size).apply {
            box("ftyp") { ascii("iso6"); u32(1); ascii("iso6"); ascii("mp41"); ascii("cmfc") }
            box("moov") {
                box("mvhd") {
                    // The version 0 layout puts the timescale at payload offset 12, followed by a
                    // zero duration, rate, volume, reserved bytes and the matrix at offset 36,
                    // which turnPatch expects.
                    full(0, 0); zeros(8); u32(timescale.toInt()); u32(0); u32(0x10000); u16(0x100); zeros(10)
                    for (value in matrix) u32(value)
                    zeros(24); u32(2) // next_track_id
                }
                box("trak") {
                    box("tkhd") {
                        full(0, 7) // enabled | in-movie | in-preview
                        // Track ID 1 lands at payload offset 12, where parseTrackId reads it. The
                        // matrix then starts at offset 40, which is where matrixOffset looks for
                        // version 0.
                        zeros(8); u32(1); u32(0); u32(0); zeros(8); u16(0); u16(0); u16(0); u16(0)
                        for (value in rotation) u32(value)
                        // Width and height are stored as 16.16 fixed point, with the integer part
                        // in the upper 16 bits.
                        u32(width shl 16); u32(height shl 16)
                    }
                    box("mdia") {
                        // Version 0 mdhd places the timescale at payload offset 12, where
                        // parseTimescale reads it.
                        box("mdhd") { full(0, 0); zeros(8); u32(timescale.toInt()); u32(0); u16(0x55C4); u16(0) }
                        // handlerOf reads the vide type at payload offset 8, and the rotation
                        // functions use it to pick out video tracks.
                        box("hdlr") { full(0, 0); u32(0); ascii("vide"); zeros(12); ascii("VideoHandler"); u8(0) }
                        box("minf") {
                            box("vmhd") { full(0, 1); zeros(8) }
                            box("dinf") { box("dref") { full(0, 0); u32(1); box("url ") { full(0, 1) } } }
                            box("stbl") {
                                box("stsd") {
                                    full(0, 0); u32(1)
                                    box("avc1") {
                                        zeros(6); u16(1); zeros(16); u16(width); u16(height)
                                        u32(0x0048_0000); u32(0x0048_0000); u32(0) // resolutions; reserved
                                        u16(1); zeros(32); u16(24); u16(0xFFFF)
                                        box("avcC") {
                                            // The avcC profile, compatibility and level come from
                                            // the same SPS bytes avcCodecString formats. The low
                                            // two bits of 0xFF declare 4-byte NAL lengths, which
                                            // matches the prefixes toLengthPrefixed writes.
                                            u8(1); u8(sps[1].toInt()); u8(sps[2].toInt()); u8(sps[3].toInt()); u8(0xFF)
                                            // The low five bits of 0xE1 give a count of one SPS,
                                            // followed by one PPS; each parameter set is stored
                                            // with a 16-bit length.
                                            u8(0xE1); u16(sps.size); bytes(sps); u8(1); u16(pps.size); bytes(pps)
                                        }
                                    }
                                }
                                // Sample tables are present but empty in a fragmented init.
                                box("stts") { full(0, 0); u32(0) }
                                box("stsc") { full(0, 0); u32(0) }
                                box("stsz") { full(0, 0); u32(0); u32(0) }
                                box("stco") { full(0, 0); u32(0) }
                            }
                        }
                    }
                }
                // trex for track 1, the ID written in tkhd, with zero default duration, size and
                // flags. Parts therefore need per-sample values, which partMoof's trun supplies.
                box("mvex") { box("trex") { full(0, 0); u32(1); u32(1); u32(0); u32(0); u32(0) } }
            }
        }.toByteArray()
        return InitResult(init, codec)
    }

    /**
     * Only the text before the first dot is matched. Unknown prefixes return null, which
     * packagedPartOk turns into a failed check.
     */
    fun mimeForCodecString(codecString: String): String? = when (codecString.substringBefore('.')) {
        "avc1", "avc3" -> VideoCodecFamily.H264.mime
        "av01" -> VideoCodecFamily.AV1.mime
        "hev1", "hvc1" -> VideoCodecFamily.HEVC.mime
        "mp4a" -> AAC_MIME
        else -> null
    }

    /**
     * Packages [samples] with a [TrackPackager] for [init] and checks that the
     * first resulting part is independent and that every part is well formed,
     * carries the init's track ID and its own part sequence.
     */
    fun packagedPartOk(init: InitResult, samples: List<EncodedSample>): Boolean {
        // An IllegalArgumentException or IllegalStateException from any step, including the
        // packager, becomes false; other exceptions propagate.
        return try {
            val mime = mimeForCodecString(init.codecString) ?: throw MediaFormatException("unknown_codec")
            val kind = if (mime == AAC_MIME) TrackKind.AUDIO else TrackKind.VIDEO
            val firstSync = samples.firstOrNull { it.sync } ?: throw MediaFormatException("no_sync_sample")
            // The first sync sample's elapsed PTS becomes the packager's base time.
            val packager = TrackPackager.forInit(kind, mime, init, firstSync.ptsElapsedUs)
            // Each add may emit zero or more parts and flush at most one more. Their order is
            // kept, so the first entry is the first emitted part.
            val serialized = (samples.flatMap { packager.add(it) } + listOfNotNull(packager.flush()))
            // Throws unless the init has exactly one trak.
            val trackId = parseTrackId(init.bytes)
            // An empty output gives false. Otherwise the first part must be independent, and each
            // part must validate, name the init's track ID and carry its own partSequence in mfhd.
            serialized.isNotEmpty() && serialized.first().independent && serialized.all { part ->
                val check = checkPart(part.bytes)
                check.valid && check.trackId == trackId && check.sequence.toLong() == part.partSequence
            }
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: IllegalStateException) {
            false
        }
    }

    /**
     * offset and size cover the whole box including its header. headerSize is 16 when a 64-bit
     * largesize follows the type, and 8 otherwise.
     */
    data class Box(val type: String, val offset: Int, val size: Int, val headerSize: Int) {
        val payloadOffset get() = offset + headerSize
        val end get() = offset + size
    }

    fun parseBoxes(bytes: ByteArray, from: Int = 0, to: Int = bytes.size): List<Box> {
        // from..to bounds the walk so nested parsing stays inside the parent box; an empty range
        // yields an empty list.
        require(from in 0..to && to <= bytes.size) { "invalid range $from..$to" }
        val result = ArrayList<Box>(); var position = from
        while (position < to) {
            if (to - position < 8) throw MediaFormatException("truncated_box", "truncated box header at $position")
            var size = readU32(bytes, position)
            val type = fourcc(bytes, position + 4)
            var header = 8
            // A size of 0 runs the box to the end of the range. A size of 1 means a 64-bit size
            // follows the type.
            if (size == 0L) size = (to - position).toLong()
            else if (size == 1L) {
                if (to - position < 16) throw MediaFormatException("truncated_box", "truncated largesize at $position")
                size = readU64(bytes, position + 8); header = 16
            }
            // Every returned box lies inside the range, so size.toInt() cannot overflow. Example:
            // 24 bytes holding size 24 and type moof give Box(moof, 0, 24, 8), with its payload at
            // 8 to 24.
            if (size < header || size > to - position) throw MediaFormatException("bad_box_size", "box '$type' at $position has size $size")
            result.add(Box(type, position, size.toInt(), header)); position += size.toInt()
        }
        return result
    }

    fun children(bytes: ByteArray, parent: Box) = parseBoxes(bytes, parent.payloadOffset, parent.end)

    /**
     * Descends one level per path element, taking the first box of each type, and returns null as
     * soon as one is missing; only intermediate matches get their payload parsed.
     */
    fun find(bytes: ByteArray, vararg path: String): Box? {
        var level = parseBoxes(bytes); var match: Box? = null
        for (type in path.indices) {
            val name = path[type]
            match = level.firstOrNull { it.type == name } ?: return null
            if (type < path.size - 1) level = children(bytes, match)
        }
        return match
    }

    /**
     * A missing top-level moov throws no_moov, while a moov with no trak yields an empty list.
     */
    private fun traks(init: ByteArray): List<Box> =
        find(init, "moov")?.let { children(init, it).filter { box -> box.type == "trak" } }
            ?: throw MediaFormatException("no_moov")

    private fun child(init: ByteArray, parent: Box, type: String) =
        children(init, parent).firstOrNull { it.type == type }

    private fun handlerOf(init: ByteArray, trak: Box): String? {
        val hdlr = child(init, child(init, trak, "mdia") ?: return null, "hdlr") ?: return null
        // handler_type sits after version/flags and pre_defined. A payload shorter than 12 bytes
        // gives null.
        return if (hdlr.payloadOffset + 12 > hdlr.end) null else fourcc(init, hdlr.payloadOffset + 8)
    }

    /**
     * Every init query that uses this throws track_count unless there is exactly one trak.
     */
    private fun singleTrak(init: ByteArray) =
        traks(init).also { if (it.size != 1) throw MediaFormatException("track_count", "expected one trak, found ${it.size}") }[0]

    fun parseTimescale(init: ByteArray): Long {
        val mdhd = child(init, child(init, singleTrak(init), "mdia") ?: throw MediaFormatException("no_mdia"), "mdhd")
            ?: throw MediaFormatException("no_mdhd")
        // Version 1 widens the creation and modification times to 64 bits, which moves the
        // timescale from offset 12 to 20. Zero is rejected.
        val version = init[mdhd.payloadOffset].toInt() and 0xFF
        return readU32(init, mdhd.payloadOffset + if (version == 1) 20 else 12).takeIf { it > 0 }
            ?: throw MediaFormatException("bad_timescale")
    }

    fun parseTrackId(init: ByteArray): Int {
        val tkhd = child(init, singleTrak(init), "tkhd") ?: throw MediaFormatException("no_tkhd")
        val version = init[tkhd.payloadOffset].toInt() and 0xFF
        // track_ID follows the two times in both tkhd versions, at the same offsets as the mdhd
        // timescale. Only 1 to Int.MAX_VALUE is accepted.
        return readU32(init, tkhd.payloadOffset + if (version == 1) 20 else 12)
            .takeIf { it in 1L..0x7FFF_FFFFL }?.toInt()
            ?: throw MediaFormatException("bad_track_id")
    }

    private fun matrixOffset(init: ByteArray, tkhd: Box): Int {
        val version = init[tkhd.payloadOffset].toInt() and 0xFF
        // Version 1 has 64-bit times and duration, so its matrix starts 12 bytes later; all nine
        // 4-byte entries must fit inside the box.
        val at = tkhd.payloadOffset + if (version == 1) 52 else 40
        if (at + 36 > tkhd.end) throw MediaFormatException("short_tkhd")
        return at
    }

    /** Writes the rotation matrix into every video trak's `tkhd`, leaving all other fields byte-identical. */
    fun patchTkhdRotation(init: ByteArray, degrees: Int): ByteArray {
        // Offsets are found in init and written into the copy, which shares its layout, so init
        // itself is never modified. Non-video traks are skipped, and finding none throws.
        val matrix = rotationMatrix(degrees); val out = init.copyOf(); var patched = 0
        for (trak in traks(init)) {
            if (handlerOf(init, trak) != "vide") continue
            val tkhd = child(init, trak, "tkhd") ?: throw MediaFormatException("no_tkhd")
            val at = matrixOffset(init, tkhd)
            for (index in 0 until 9) writeU32(out, at + index * 4, matrix[index])
            patched++
        }
        if (patched == 0) throw MediaFormatException("no_video_track")
        return out
    }

    /**
     * For a lone top-level `moov` with an identity movie matrix and a single
     * video track, returns the offset of that track's `tkhd` matrix and the 36
     * bytes of its matrix turned by [quarterTurns] more quarter turns, or null
     * when `moov` does not have that shape.
     */
    fun turnPatch(moov: ByteArray, quarterTurns: Int): Pair<Int, ByteArray>? = try {
        // Failures of the three caught kinds return null, so malformed input and a moov of the
        // wrong shape look the same to the caller.
        val box = parseBoxes(moov).singleOrNull()?.takeIf { it.type == "moov" }
            ?: throw MediaFormatException("no_moov")
        val mvhd = children(moov, box).firstOrNull { it.type == "mvhd" }
            ?: throw MediaFormatException("no_mvhd")
        // The movie matrix is at offset 36 in version 0, after the times, timescale, duration,
        // rate, volume and reserved bytes, and at offset 48 in version 1.
        val movieAt = mvhd.payloadOffset + if (moov[mvhd.payloadOffset].toInt() and 0xFF == 1) 48 else 36
        if (movieAt + 36 > mvhd.end) throw MediaFormatException("movie_matrix")
        val movieMatrix = IntArray(9) { readU32(moov, movieAt + it * 4).toInt() }
        if (!movieMatrix.contentEquals(rotationMatrix(0))) throw MediaFormatException("movie_matrix")
        val video = children(moov, box).filter { it.type == "trak" && handlerOf(moov, it) == "vide" }
            .singleOrNull() ?: throw MediaFormatException("video_tracks")
        val tkhd = child(moov, video, "tkhd") ?: throw MediaFormatException("no_tkhd")
        val at = matrixOffset(moov, tkhd)
        val held = IntArray(9) { readU32(moov, at + it * 4).toInt() }
        // The held matrix must equal one of the StreamPlan.ROTATIONS matrices exactly; any other
        // matrix yields null.
        val source = StreamPlan.ROTATIONS.firstOrNull { rotationMatrix(it).contentEquals(held) }
            ?: throw MediaFormatException("matrix")
        // floorMod keeps negative turns in 0..3. Example: held 270 with quarterTurns -1 gives 270
        // + 3 * 90 = 540, and 540 % 360 = 180.
        val matrix = rotationMatrix((source + Math.floorMod(quarterTurns, 4) * 90) % 360)
        val patched = ByteArray(36).also { output -> repeat(9) { writeU32(output, it * 4, matrix[it]) } }
        // The offset indexes into the given moov array.
        at to patched
    } catch (malformed: MediaFormatException) { null }
    catch (malformed: IllegalArgumentException) { null }
    catch (malformed: IndexOutOfBoundsException) { null }

    /** Rotation of the first video track's `tkhd` matrix, or null when there is none or it is not a plain rotation. */
    fun parseRotation(init: ByteArray): Int? {
        // Only the first video trak is inspected. No video trak gives null, but a missing moov or
        // a short tkhd still throws.
        val trak = traks(init).firstOrNull { handlerOf(init, it) == "vide" } ?: return null
        val tkhd = child(init, trak, "tkhd") ?: return null
        val at = matrixOffset(init, tkhd)
        val matrix = IntArray(9) { readU32(init, at + it * 4).toInt() }
        return StreamPlan.ROTATIONS.firstOrNull { rotationMatrix(it).contentEquals(matrix) }
    }

    /** Splits a valid part into its samples with their decode times. */
    fun demuxPart(bytes: ByteArray): List<PartSample> {
        val check = checkPart(bytes)
        if (!check.valid) throw MediaFormatException("bad_part", check.reason ?: "malformed part")
        // checkPart has already proved the layout is moof then mdat, that the data offset hits
        // this payload and that the sizes fill it. So the samples are sliced back to back from
        // here.
        var dataOffset = parseBoxes(bytes)[1].payloadOffset
        var decodeTicks = check.baseDecodeTicks
        return List(check.sampleCount) { index ->
            PartSample(decodeTicks, check.sampleDurations[index], check.sampleFlags[index] == SYNC_SAMPLE_FLAGS,
                bytes.copyOfRange(dataOffset, dataOffset + check.sampleSizes[index])).also {
                dataOffset += check.sampleSizes[index]; decodeTicks += check.sampleDurations[index]
            }
        }
    }

    class PartSample(val decodeTicks: Long, val durationTicks: Long, val sync: Boolean, val bytes: ByteArray)
    /**
     * An invalid result carries only its reason; the other fields keep their defaults, so
     * sampleCount is 0 and firstSync is false.
     */
    data class PartCheck(val valid: Boolean, val reason: String?, val sequence: Int = 0, val trackId: Int = 0,
                         val baseDecodeTicks: Long = 0, val sampleDurations: List<Long> = emptyList(),
                         val sampleSizes: List<Int> = emptyList(), val sampleFlags: List<Int> = emptyList()) {
        val sampleCount get() = sampleDurations.size
        val durationTicks get() = sampleDurations.sum()
        val firstSync get() = sampleFlags.firstOrNull() == SYNC_SAMPLE_FLAGS
    }

    /**
     * Validates one self-contained `moof+mdat` part and returns its sample
     * table, or an invalid result carrying the reason.
     */
    fun checkPart(bytes: ByteArray): PartCheck = try {
        // Failures are thrown and caught at the end, so the first failing check supplies the
        // reason. Any RuntimeException, including an out-of-range read, becomes an invalid result
        // carrying the exception's message or malformed.
        val top = parseBoxes(bytes)
        if (top.size != 2 || top[0].type != "moof" || top[1].type != "mdat") {
            throw MediaFormatException("layout", "expected moof+mdat, got ${top.map { it.type }}")
        }
        val moof = top[0]; val mdat = top[1]
        val moofChildren = children(bytes, moof)
        val mfhd = moofChildren.firstOrNull { it.type == "mfhd" } ?: throw MediaFormatException("no_mfhd")
        val traf = moofChildren.singleOrNull { it.type == "traf" } ?: throw MediaFormatException("traf_count")
        // The sequence follows the 4-byte version/flags field of mfhd.
        val sequence = readU32(bytes, mfhd.payloadOffset + 4).toInt()
        val trafChildren = children(bytes, traf)
        val tfhd = trafChildren.firstOrNull { it.type == "tfhd" } ?: throw MediaFormatException("no_tfhd")
        val tfdt = trafChildren.firstOrNull { it.type == "tfdt" } ?: throw MediaFormatException("no_tfdt")
        val trun = trafChildren.singleOrNull { it.type == "trun" } ?: throw MediaFormatException("trun_count")
        val tfhdFlags = readU32(bytes, tfhd.payloadOffset).toInt() and 0xFF_FFFF
        if (tfhdFlags and TFHD_DEFAULT_BASE_IS_MOOF == 0) throw MediaFormatException("tfhd_flags", "tfhd lacks default-base-is-moof")
        val trackId = readU32(bytes, tfhd.payloadOffset + 4).toInt()
        // Only version 1 is accepted, which carries a 64-bit base decode time, the version
        // partMoof writes.
        if (bytes[tfdt.payloadOffset].toInt() and 0xFF != 1) throw MediaFormatException("tfdt_version", "tfdt must be version 1")
        val base = readU64(bytes, tfdt.payloadOffset + 4)
        if (tfhdFlags and 0x000001 != 0) throw MediaFormatException("tfhd_flags", "tfhd names a base data offset")
        // Optional tfhd fields follow the track ID in flag-bit order. The 0x2 field is skipped,
        // and 0x8, 0x10 and 0x20 supply the default duration, size and flags.
        var optional = tfhd.payloadOffset + 8
        if (tfhdFlags and 0x000002 != 0) optional += 4
        val defaultDuration = if (tfhdFlags and 0x000008 != 0) readU32(bytes, optional).also { optional += 4 } else null
        val defaultSize = if (tfhdFlags and 0x000010 != 0) readU32(bytes, optional).also { optional += 4 } else null
        val defaultFlags = if (tfhdFlags and 0x000020 != 0) readU32(bytes, optional).toInt().also { optional += 4 } else null
        // A tfhd too short for its declared fields is rejected here.
        if (optional > tfhd.end) throw MediaFormatException("tfhd_size")
        val trunFlags = readU32(bytes, trun.payloadOffset).toInt() and 0xFF_FFFF
        // Only bits in TRUN_SUPPORTED may be set, and 0x1 is required because the data offset
        // check below depends on it.
        if (trunFlags and TRUN_SUPPORTED.inv() != 0 || trunFlags and 1 == 0) {
            throw MediaFormatException("trun_flags", "trun flags 0x${trunFlags.toString(16)}")
        }
        val hasDuration = trunFlags and 0x100 != 0
        val hasSize = trunFlags and 0x200 != 0
        val hasFlags = trunFlags and 0x400 != 0
        val hasFirstFlags = trunFlags and 0x004 != 0
        val sampleCount = readU32(bytes, trun.payloadOffset + 4)
        val recordSize = ((if (hasDuration) 1 else 0) + (if (hasSize) 1 else 0) + (if (hasFlags) 1 else 0)) * 4
        val firstRecordAt = trun.payloadOffset + 12 + if (hasFirstFlags) 4 else 0
        // The trun must end exactly after its last record. Example: partMoof with 3 samples starts
        // the records 12 bytes into the payload and ends them 36 bytes later, at trun.end.
        if (sampleCount !in 1..MAX_PART_SAMPLES || sampleCount > bytes.size || firstRecordAt + recordSize * sampleCount != trun.end.toLong()) {
            throw MediaFormatException("trun_size")
        }
        // Each field a record omits must have a tfhd default.
        if (!hasDuration && defaultDuration == null || !hasSize && defaultSize == null) {
            throw MediaFormatException("trun_defaults")
        }
        // With one shared size, the sample count times that size must equal the mdat payload
        // length.
        if (!hasSize && (defaultSize!! <= 0 || defaultSize * sampleCount != (mdat.end - mdat.payloadOffset).toLong())) {
            throw MediaFormatException("mdat_size", "default sample size does not cover mdat")
        }
        val dataOffset = readU32(bytes, trun.payloadOffset + 8)
        // The offset counts from the moof start and must land on the first mdat payload byte.
        if (moof.offset + dataOffset != mdat.payloadOffset.toLong()) {
            throw MediaFormatException("data_offset", "data offset $dataOffset does not hit the mdat payload")
        }
        val firstFlags = if (hasFirstFlags) readU32(bytes, trun.payloadOffset + 12).toInt() else null
        val durations = ArrayList<Long>(); val sizes = ArrayList<Int>(); val flags = ArrayList<Int>()
        repeat(sampleCount.toInt()) { sample ->
            var at = firstRecordAt + sample * recordSize
            durations.add(if (hasDuration) readU32(bytes, at).also { at += 4 } else defaultDuration!!)
            sizes.add((if (hasSize) readU32(bytes, at).also { at += 4 } else defaultSize!!).toInt())
            // Per-sample flags take priority; otherwise sample 0 uses the first-sample flags and
            // the rest use the tfhd default.
            val flagValue = if (hasFlags) readU32(bytes, at).toInt()
                else if (sample == 0 && firstFlags != null) firstFlags else defaultFlags ?: throw MediaFormatException("trun_defaults")
            if (trunFlags == TRUN_FLAGS && flagValue != SYNC_SAMPLE_FLAGS && flagValue != NON_SYNC_SAMPLE_FLAGS) {
                // With the serializer's own trun flags, only its two packed sample-flag values are accepted.
                throw MediaFormatException("sample_flags")
            }
            // Only NON_SYNC_BIT decides which constant is stored, and demuxPart and firstSync
            // compare against that constant.
            flags.add(if (flagValue and NON_SYNC_BIT != 0) NON_SYNC_SAMPLE_FLAGS else SYNC_SAMPLE_FLAGS)
        }
        // Each sample must be non-empty, and together they must fill the mdat payload, so
        // demuxPart's slices leave no gap and no overlap.
        if (sizes.any { it <= 0 } || sizes.sumOf { it.toLong() } != (mdat.end - mdat.payloadOffset).toLong()) {
            throw MediaFormatException("mdat_size", "sample sizes do not cover mdat")
        }
        PartCheck(true, null, sequence, trackId, base, durations, sizes, flags)
    }
    catch (malformed: RuntimeException) { PartCheck(false, (malformed as? MediaFormatException)?.message ?: malformed.message ?: "malformed") }
}
