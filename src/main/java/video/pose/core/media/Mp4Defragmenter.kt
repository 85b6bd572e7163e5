/*
 * Joins a clip's fragmented MP4 parts into one non-fragmented MP4 and streams it to a
 * caller-supplied sink as ftyp, moov and a single 64-bit mdat. Each part is read once to be
 * checked and added to its track's Table, which gathers sample sizes, durations, sync samples and
 * per-part sample counts. Parts are then ordered by start time, and each part becomes one chunk.
 * The moov is built twice: first with zero chunk offsets to learn its size, then with real offsets
 * into the mdat that follows it. Finally each part is read a second time, and only its mdat
 * payload is written.
 */
package video.pose.core.media

/**
 * Builds one ordinary MP4 from the fragmented parts of a clip.
 */
object Mp4Defragmenter {
    /**
     * Timescale of the mvhd and of every elst duration, so movie durations are plain microseconds.
     */
    const val MOVIE_TIMESCALE = 1_000_000L

    /**
     * Track IDs written into the output tkhd, independent of the IDs in the init segments; the
     * mvhd next_track_ID of tracks.size + 1 relies on them running from 1.
     */
    private const val VIDEO_ID = 1
    private const val AUDIO_ID = 2

    private const val MDAT_HEADER = 16L // size 1 followed by a 64-bit largesize.

    /**
     * Each part is a function rather than bytes so it can be read twice, once to check and once to
     * write; write fails if the second read has a different mdat payload length. startUs and endUs
     * bound the presented window in microseconds.
     */
    class Input(
        val videoInit: ByteArray,
        val video: List<() -> ByteArray>,
        val audioInit: ByteArray?,
        val audio: List<() -> ByteArray>,
        val startUs: Long,
        val endUs: Long,
    )

    /**
     * audioSamples is zero and audioPresented false whenever the sound track is left out of the
     * moov, even if sound parts were read.
     */
    data class Output(
        val durationUs: Long,
        val sizeBytes: Long,
        val videoSamples: Int,
        val audioSamples: Int,
        val audioPresented: Boolean,
    )

    /** The first track tick at or after the later of [startUs] and the first sample. */
    fun editStartTicks(startUs: Long, firstTicks: Long, timescale: Long): Long {
        val start = maxOf(startUs, OriginalTickTime.us(firstTicks, timescale))
        val product = OriginalTickTime.mul(start, timescale)
        /**
         * Ceiling division: a product of 90_000_090_000 gives 90_000 with remainder 90_000, so the
         * result is tick 90_001, never before the requested moment.
         */
        return product / 1_000_000L + if (product % 1_000_000L == 0L) 0 else 1
    }

    /** How long the picture is shown between the bounds, in microseconds. */
    fun presentedUs(startUs: Long, endUs: Long, firstTicks: Long, totalTicks: Long, timescale: Long): Long {
        // reach is the end of the last sample in microseconds; the window is the overlap of the
        // bounds with the track, and an empty overlap is an error rather than a zero duration.
        val reach = OriginalTickTime.us(OriginalTickTime.add(firstTicks, totalTicks), timescale)
        val start = maxOf(startUs, OriginalTickTime.us(firstTicks, timescale))
        val end = minOf(endUs, reach)
        if (end <= start) {
            throw MediaFormatException("empty_bounds", "no picture inside the bounds")
        }
        // Example: bounds 0 to 5_000_000 on a track reaching 6_000_000 give 4_999_999, while
        // bounds 0 to 7_000_000 end at the track and give the full 6_000_000.
        return presentedLength(start, end, end < reach)
    }

    // A window cut short of the track's end loses one microsecond.
    private fun presentedLength(from: Long, to: Long, cuts: Boolean): Long =
        to - from - if (cuts && to - from > 1L) 1 else 0

    /**
     * Returns the video edit's duration as the movie duration and the final write offset as the
     * file size. Throws MediaFormatException when a part is malformed, belongs to another track or
     * leaves a gap, when the video does not start at a sync sample, when the bounds miss the
     * video, or when a part's payload changes between reads.
     */
    fun write(input: Input, sink: (ByteArray, Int, Int) -> Unit): Output {
        val video = Table(TrackKind.VIDEO, input.videoInit)
        val audio = input.audioInit?.let { Table(TrackKind.AUDIO, it) }
        // Sound parts need an init segment; with no sound parts, a missing init just leaves the
        // sound track out.
        if (audio == null && input.audio.isNotEmpty()) {
            throw MediaFormatException("part_track", "sound without its init")
        }

        val chunks = ArrayList<Chunk>(input.video.size + input.audio.size)
        // The audio table is null only when the sound list is empty, as checked above, so the
        // inner loop never reaches table!! with null.
        for ((table, parts) in listOf(video to input.video, audio to input.audio)) {
            for (read in parts) {
                val check = Fmp4.checkPart(read())
                if (!check.valid) {
                    throw MediaFormatException("bad_part", check.reason ?: "malformed part")
                }
                table!!.add(check)
                // payload is the sum of the trun sample sizes and is later compared with the mdat
                // payload of the second read; timeUs is the part's absolute decode start.
                chunks += Chunk(table, read, check.sampleSizes.sumOf { it.toLong() }, table.us(check.baseDecodeTicks))
            }
        }
        // Interleaves parts by start time, with ties going to the kind with the lower ordinal. The
        // sort is stable, so each track's parts keep the order they were added in, which keeps its
        // co64 entries in step with chunkSamples.
        chunks.sortWith(compareBy({ it.timeUs }, { it.table.kind.ordinal }))

        // sync holds one-based sample numbers, so its first entry must be 1; an all-sync track
        // also lists sample 1 here.
        if (video.samples == 0 || video.sync.firstOrNull() != 1) {
            throw MediaFormatException("no_sync_sample", "the picture does not start at a sync sample")
        }

        val videoEnd = video.us(video.firstTicks + video.totalTicks)
        val movieStart = maxOf(input.startUs, video.us(video.firstTicks))
        val movieEnd = minOf(input.endUs, videoEnd)

        // Throws when the bounds do not overlap the video, before any byte reaches the sink.
        val videoShift = presentedUs(input.startUs, input.endUs, video.firstTicks, video.totalTicks, video.timescale)
        // elst media time counts ticks from the track's first sample.
        val videoEdit = Edit(
            durationUs = videoShift,
            mediaTicks = editStartTicks(input.startUs, video.firstTicks, video.timescale) - video.firstTicks,
        )

        // Sound is clipped to the movie window; a track with no samples or no overlap gives null
        // and is left out of the moov.
        val audioEdits: List<Edit>? = audio?.takeIf { it.samples > 0 }?.let { table ->
            val tableEnd = table.us(table.firstTicks + table.totalTicks)
            val tableStart = table.us(table.firstTicks)
            val start = maxOf(movieStart, tableStart) // before the first sample there is nothing to play
            val end = minOf(movieEnd, tableEnd)
            if (end <= start) {
                null
            } else {
                // Example: a movie from 0 to 10_000_000 with sound starting at 200_000 gives an
                // empty edit of 200_000 (media time -1), then an edit from the first sound tick at
                // or after 200_000.
                listOf(
                    (if (start > movieStart) Edit(start - movieStart, -1) else null), // empty edit: silence until the sound starts
                    Edit(presentedLength(start, end, cuts = end < tableEnd), table.ticksAtOrAfter(start) - table.firstTicks),
                ).filterNotNull()
            }
        }

        // Video is always the first trak; sound follows only when it has edits.
        val tracks = listOfNotNull(video to listOf(videoEdit), if (audio != null && audioEdits != null) audio to audioEdits else null)

        // Major brand isom, minor version 512, compatible brands isom, iso2 and mp41.
        val ftyp = ByteSink(32).apply {
            box("ftyp") {
                ascii("isom")
                u32(512)
                ascii("isom")
                ascii("iso2")
                ascii("mp41")
            }
        }.toByteArray()

        // Chunk offsets point into mdat behind the moov, so the moov is first
        // built with placeholder offsets to learn its size.
        chunks.forEach { it.table.chunkOffsets += 0L }
        val moovSize = writeMoov(tracks, videoEdit).size.toLong()
        // Payload bytes start right after the 16-byte mdat header. The second moov keeps the first
        // one's size because co64 entries are a fixed 8 bytes and their count does not change.
        var nextOffset = ftyp.size + moovSize + MDAT_HEADER
        val firstDataOffset = nextOffset
        (video to audio).let { listOfNotNull(it.first, it.second) }.forEach { it.chunkOffsets.clear() }
        for (chunk in chunks) {
            chunk.table.chunkOffsets += nextOffset
            // After the loop, nextOffset is the end of the last payload, which is the whole file
            // size returned in Output.
            nextOffset = OriginalTickTime.add(nextOffset, chunk.payload)
        }
        sink(ftyp, 0, ftyp.size)
        val movie = writeMoov(tracks, videoEdit)
        sink(movie, 0, movie.size)
        val mdatHeader = ByteSink(MDAT_HEADER.toInt()).apply {
            u32(1)
            ascii("mdat")
            // largesize counts the 16-byte header itself plus every payload.
            u64(MDAT_HEADER + (nextOffset - firstDataOffset))
        }.toByteArray()
        sink(mdatHeader, 0, mdatHeader.size)
        for (chunk in chunks) {
            // Each part is read again here; its moof is dropped, because the moov now describes
            // its samples.
            val part = chunk.read()
            // mdat always follows moof, so the payload is the second box.
            val mdat = Fmp4.parseBoxes(part).getOrNull(1)?.takeIf { it.type == "mdat" }
                ?: throw MediaFormatException("bad_part", "malformed part")
            // A part must still hold the payload it had when it was checked.
            if ((mdat.end - mdat.payloadOffset).toLong() != chunk.payload) {
                throw MediaFormatException("part_changed", "a part changed while it was written")
            }
            sink(part, mdat.payloadOffset, mdat.end - mdat.payloadOffset)
        }

        return Output(
            durationUs = videoEdit.durationUs,
            sizeBytes = nextOffset,
            videoSamples = video.samples,
            audioSamples = if (audioEdits != null) audio.samples else 0,
            audioPresented = audioEdits != null,
        )
    }

    /**
     * mvhd version 1 with zero creation and modification times; its duration is the video edit's
     * duration in microseconds.
     */
    private fun writeMoov(tracks: List<Pair<Table, List<Edit>>>, videoEdit: Edit): ByteArray =
        ByteSink(4096).apply {
            box("moov") {
                box("mvhd") {
                    full(1, 0)
                    u64(0); u64(0) // creation, modification
                    u32(MOVIE_TIMESCALE.toInt())
                    u64(videoEdit.durationUs)
                    u32(0x0001_0000) // rate 1.0
                    u16(0x0100) // volume 1.0
                    zeros(10)
                    for (value in Fmp4.rotationMatrix(0)) u32(value)
                    zeros(24) // pre_defined
                    u32(tracks.size + 1) // next_track_ID
                }
                for ((table, edits) in tracks) trak(table, edits)
            }
        }.toByteArray()

    // The sample descriptions and the other boxes of minf are copied byte for
    // byte from the init segment.
    private fun ByteSink.trak(table: Table, edits: List<Edit>) {
        val init = table.init
        // Only the first trak found under the init's moov is used; a missing child box raises
        // MediaFormatException named after its type.
        val trak = Fmp4.find(init, "moov", "trak") ?: throw MediaFormatException("no_trak")
        fun child(parent: Fmp4.Box, type: String) =
            Fmp4.children(init, parent).firstOrNull { it.type == type } ?: throw MediaFormatException("no_$type")
        fun copy(box: Fmp4.Box) = bytes(init.copyOfRange(box.offset, box.end))

        val tkhd = child(trak, "tkhd")
        val mdia = child(trak, "mdia")
        val minf = child(mdia, "minf")
        val mdhd = child(mdia, "mdhd")
        val stsd = child(child(minf, "stbl"), "stsd")

        box("trak") {
            // The 60 bytes after the duration are copied from the init segment.
            val tkhdStart = tkhd.payloadOffset + (if (init[tkhd.payloadOffset].toInt() and 0xFF == 1) 36 else 24)
            // Rejects a tkhd that is shorter or has trailing bytes, since only those 60 bytes are
            // carried over.
            if (tkhdStart + 60 != tkhd.end) throw MediaFormatException("short_tkhd")
            // Keeps the source's tkhd flags, the low 24 bits of the version/flags word.
            val flags = readU32(init, tkhd.payloadOffset).toInt() and 0xFFFFFF
            box("tkhd") {
                full(1, flags)
                u64(0); u64(0)
                u32(if (table.kind == TrackKind.VIDEO) VIDEO_ID else AUDIO_ID)
                u32(0)
                // Track duration in movie units (microseconds) is the sum of its edits, including
                // any empty edit.
                u64(edits.sumOf { it.durationUs })
                bytes(init.copyOfRange(tkhdStart, tkhdStart + 60))
            }

            box("edts") {
                box("elst") {
                    full(1, 0)
                    u32(edits.size)
                    for (edit in edits) {
                        u64(edit.durationUs)
                        // -1 marks an empty edit; otherwise the value counts ticks from the first
                        // sample in the media timescale.
                        u64(edit.mediaTicks)
                        // media_rate 1.0 as integer 1 and fraction 0.
                        u16(1)
                        u16(0)
                    }
                }
            }

            box("mdia") {
                box("mdhd") {
                    // Skips version/flags, both times, timescale and duration (32 bytes for
                    // version 1, 20 for version 0) to reach the 4 bytes of language and
                    // pre_defined.
                    val mdhdStart = mdhd.payloadOffset + if (init[mdhd.payloadOffset].toInt() and 0xFF == 1) 32 else 20
                    if (mdhdStart + 4 > mdhd.end) throw MediaFormatException("short_mdhd")
                    full(1, 0)
                    u64(0); u64(0)
                    u32(table.timescale.toInt())
                    // The media duration covers all samples, not just the edited window.
                    u64(table.totalTicks)
                    bytes(init.copyOfRange(mdhdStart, mdhdStart + 4))
                }
                copy(child(mdia, "hdlr"))
                box("minf") {
                    for (box in Fmp4.children(init, minf)) {
                        // stbl is rebuilt below; other minf children such as the media header are
                        // copied as they are.
                        if (box.type != "stbl") copy(box)
                    }
                    box("stbl") {
                        copy(stsd)
                        box("stts") {
                            full(0, 0)
                            u32(table.deltas.size)
                            for (run in table.deltas) {
                                u32(run[0].toInt())
                                u32(run[1].toInt())
                            }
                        }
                        // With no stss every sample counts as sync, so the box is written only
                        // when some sample is not.
                        if (!table.allSync) {
                            box("stss") {
                                full(0, 0)
                                u32(table.sync.size)
                                for (n in table.sync) u32(n)
                            }
                        }
                        box("stsc") {
                            val runs = ArrayList<IntArray>() // first_chunk, samples_per_chunk
                            for ((i, n) in table.chunkSamples.withIndex()) {
                                // Run-length codes samples per chunk: counts 30, 30, 29, 30 give
                                // runs (1, 30), (3, 29), (4, 30), with one-based chunk numbers.
                                if (runs.lastOrNull()?.get(1) != n) runs += intArrayOf(i + 1, n)
                            }
                            full(0, 0)
                            u32(runs.size)
                            for (run in runs) {
                                u32(run[0])
                                u32(run[1])
                                u32(1) // sample_description_index
                            }
                        }
                        box("stsz") {
                            full(0, 0)
                            u32(0) // every sample has its own size.
                            u32(table.samples)
                            // sizes may have spare capacity, so only the first samples entries are
                            // written.
                            repeat(table.samples) { u32(table.sizes[it]) }
                        }
                        // Offsets are 64-bit, so payloads beyond 4 GiB are still addressable;
                        // there is one entry per part of this track.
                        box("co64") {
                            full(0, 0)
                            u32(table.chunkOffsets.size)
                            for (offset in table.chunkOffsets) u64(offset)
                        }
                    }
                }
            }
        }
    }

    /** A checked part: how to read it again, its payload size to verify it
     *  when it is written, and its start time for ordering. */
    private class Chunk(val table: Table, val read: () -> ByteArray, val payload: Long, val timeUs: Long)

    /**
     * durationUs is in the movie timescale; mediaTicks is in the track's timescale, or -1 for an
     * empty edit.
     */
    private class Edit(val durationUs: Long, val mediaTicks: Long)

    /**
     * Gathers one track's sample tables across its parts in the order they are added; write fills
     * chunkOffsets separately.
     */
    private class Table(val kind: TrackKind, val init: ByteArray) {
        val timescale = Fmp4.parseTimescale(init)
        val sourceTrackId = Fmp4.parseTrackId(init)
        /**
         * -1 until the first part sets it to that part's base decode time.
         */
        var firstTicks = -1L
        var samples = 0
        var totalTicks = 0L
        /**
         * Capacity grows by doubling; only the first samples entries are meaningful.
         */
        var sizes = IntArray(1024)
        val deltas = ArrayList<LongArray>() // sample_count, sample_delta
        val sync = ArrayList<Int>()
        var allSync = true
        val chunkSamples = ArrayList<Int>() // one entry per part
        val chunkOffsets = ArrayList<Long>()

        fun add(check: Fmp4.PartCheck) {
            // Parts are matched to the track ID in the init segment, not to the output ID.
            if (check.trackId != sourceTrackId) {
                throw MediaFormatException("part_track", "a part of another track")
            }
            if (firstTicks < 0) firstTicks = check.baseDecodeTicks
            // Each part must begin exactly where the previous one ended in decode ticks; the first
            // part always passes, because totalTicks is still 0.
            if (check.baseDecodeTicks != firstTicks + totalTicks) {
                throw MediaFormatException("part_gap", "a part does not continue its track")
            }
            for (i in 0 until check.sampleCount) {
                val delta = check.sampleDurations[i]
                // stts run-length coding: equal consecutive deltas extend the last run, so deltas
                // 3000, 3000, 3001 give runs (2, 3000), (1, 3001).
                deltas.lastOrNull()?.takeIf { it[1] == delta }?.let { it[0]++ } ?: deltas.add(longArrayOf(1, delta))
                if (samples == sizes.size) sizes = sizes.copyOf(samples * 2)
                sizes[samples] = check.sampleSizes[i]
                // Only flags exactly equal to 0x02000000 count as sync, recorded after the
                // increment as a one-based sample number; any other value clears allSync.
                samples++
                if (check.sampleFlags[i] == 0x0200_0000) sync += samples else allSync = false
                totalTicks = OriginalTickTime.add(totalTicks, delta)
            }
            // One entry per part, since each part becomes one chunk.
            chunkSamples += check.sampleCount
        }

        fun us(ticks: Long) = OriginalTickTime.us(ticks, timescale)

        /** The first tick at or after the moment. */
        fun ticksAtOrAfter(us: Long): Long {
            // The same ceiling as editStartTicks, so the sound edit never starts before the
            // requested moment.
            val product = OriginalTickTime.mul(us, timescale)
            return product / 1_000_000L + if (product % 1_000_000L == 0L) 0 else 1
        }
    }
}
