/*
 * Parses an ISO base media (MP4) file's single video track into a table of sample boundaries in
 * edited presentation order, and checks trim cuts against that table. An inspection resolves the
 * path one component at a time under a root and hashes the whole file. It then parses the moov
 * sample tables within fixed budgets and resolves the path again to detect a swap. prepare checks
 * a declared boundary basis against a fresh inspection and returns a Plan holding the caller's
 * half-up cut, a floor-rounded decoder cut and the selected samples. verifyInput later inspects
 * again and requires every recorded value to match. The checkActive callback is called before work
 * and inside long loops, so a caller can abort by throwing from it.
 */
package video.pose.app.album.imports

import java.io.File
import java.io.RandomAccessFile
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CancellationException
import video.pose.app.album.SafeTrimCoordinateBasis
import video.pose.app.album.SafeTrimCut
import video.pose.app.album.TrimCut

object SafeVideoPresentationTimeline {
    /**
     * Rule tag that a declared coordinate basis must carry; prepareAtRoot rejects any other value.
     */
    const val HALF_UP_RULE = "edited-presentation-half-up-v1"
    /**
     * Largest accepted input file, 900 MiB; identity also rejects empty files.
     */
    private const val MAX_FILE = 900L * 1024L * 1024L
    /**
     * Largest moov box in bytes, header included, because its whole payload is read into memory.
     */
    private const val MAX_MOOV = 8 * 1024 * 1024
    /**
     * Budget shared by one counter across the top-level walk and every nested box walk in one
     * parse.
     */
    private const val MAX_BOXES = 4096
    /**
     * Deepest nesting level boxes() accepts; the parser passes fixed depths from 1 to 7.
     */
    private const val MAX_DEPTH = 8
    /**
     * Ceiling for the sample, run, chunk and chunk-map entry counts read from the tables.
     */
    private const val MAX_SAMPLES = 100_000

    /**
     * A cut point in edited presentation time: either the start of a sample or the end of the
     * track's edited duration.
     */
    sealed interface Boundary {
        /**
         * presentationOrdinal is the position after sorting by edited time, decodeSampleIndex is
         * the index in the sample tables, and editedTicks is media-timescale ticks from the edit
         * start.
         */
        data class Sample(
            val presentationOrdinal: Int,
            val decodeSampleIndex: Int,
            val editedTicks: Long,
        ) : Boundary

        /**
         * Carries the edited duration in media ticks, equal to Inspection.terminal.
         */
        data class EndOfStream(val editedTicks: Long) : Boundary
    }

    /**
     * Snapshot of the resolved path, size, times, file key and each directory from the real root
     * down; data class equality compares it before and after reading.
     */
    data class Identity(
        val path: String,
        val size: Long,
        val modified: String,
        val created: String,
        val key: String?,
        val originalPath: String,
        val ownedRoot: String?,
        val realRoot: String,
        val directories: List<DirectoryIdentity>,
    )

    /**
     * created holds the creation time only when key is null, as directoryBinding fills it.
     */
    data class DirectoryIdentity(
        val path: String,
        val created: String,
        val key: String?,
    )

    /**
     * tableDigest hashes the movie header and the video track's boxes, while sourceSha256 hashes
     * the whole file; terminal is the edited duration in media ticks.
     */
    class Inspection(
        val sourceSha256: String,
        val videoTrackId: Long,
        val timescale: Long,
        val tableDigest: String,
        samples: List<Boundary.Sample>,
        internal val terminal: Long,
        internal val identity: Identity,
    ) {
        /**
         * Copied into a new list and wrapped unmodifiable, so later changes to the caller's list
         * do not reach the inspection.
         */
        internal val samples: List<Boundary.Sample> = Collections.unmodifiableList(ArrayList(samples))

        /**
         * Indexes the table directly; an ordinal outside it throws IndexOutOfBoundsException.
         */
        fun sampleBoundary(presentationOrdinal: Int): Boundary.Sample = samples[presentationOrdinal]

        fun endBoundary(): Boundary.EndOfStream = Boundary.EndOfStream(terminal)
    }

    /**
     * decoderCut is the original cut with the resolved path and floor-rounded times; selected runs
     * from the start ordinal up to, but not including, the end ordinal.
     */
    class Plan(
        val original: TrimCut,
        val decoderCut: TrimCut,
        selected: List<Boundary.Sample>,
        internal val inspection: Inspection,
    ) {
        val selected: List<Boundary.Sample> = Collections.unmodifiableList(ArrayList(selected))
    }

    /**
     * Only declared edited-sample boundaries pass; the other two bases throw IllegalStateException
     * through error().
     */
    internal fun requireDeclared(basis: SafeTrimCoordinateBasis): SafeTrimCoordinateBasis.DeclaredEditedSampleBoundaries =
        when (basis) {
            SafeTrimCoordinateBasis.Unspecified -> error("safe_coordinate_basis_unspecified")
            is SafeTrimCoordinateBasis.CameraElapsedWindow ->
                error("safe_camera_elapsed_mapping_unknown")

            is SafeTrimCoordinateBasis.DeclaredEditedSampleBoundaries -> basis
        }

    /**
     * Without an owned root the path lookup is bounded only by the file system root.
     */
    fun prepare(
        input: SafeTrimCut,
        checkActive: () -> Unit = {},
    ): Plan {
        return prepareAtRoot(input, null, checkActive)
    }

    fun prepare(
        input: SafeTrimCut,
        checkActive: () -> Unit = {},
        ownedRoot: File,
    ): Plan {
        return prepareAtRoot(input, ownedRoot, checkActive)
    }

    /**
     * Validates the declared basis, inspects the cut's input file and checks that the cut matches
     * the declared boundaries before building the decoder cut.
     */
    private fun prepareAtRoot(
        input: SafeTrimCut,
        ownedRoot: File?,
        checkActive: () -> Unit,
    ): Plan {
        val basis = requireDeclared(input.coordinateBasis)
        checkActive()
        require(basis.rule == HALF_UP_RULE) { "safe_coordinate_rule" }
        // Inspects the file before any boundary is checked, so the checks below compare against
        // the file's current contents.
        val table = inspectAtRoot(File(input.cut.inputPath), ownedRoot, checkActive)
        require(
            basis.sourceSha256 == table.sourceSha256 &&
                basis.videoTrackId == table.videoTrackId &&
                basis.tableDigest == table.tableDigest,
        ) { "safe_declared_source_identity" }
        // A cut must start at a sample; an end-of-stream start is rejected here.
        val from = basis.from as? Boundary.Sample ?: error("safe_start_requires_sample")
        // The declared sample must equal the table entry at its ordinal in all three fields, so a
        // stale decode index or tick value fails.
        require(
            from.presentationOrdinal in table.samples.indices &&
                table.samples[from.presentationOrdinal] == from,
        ) { "safe_from_identity" }
        val endOrdinal: Int
        val endTicks: Long
        when (val to = basis.to) {
            is Boundary.Sample -> {
                require(
                    to.presentationOrdinal in table.samples.indices &&
                        table.samples[to.presentationOrdinal] == to,
                ) { "safe_to_identity" }
                endOrdinal = to.presentationOrdinal
                endTicks = to.editedTicks
            }

            is Boundary.EndOfStream -> {
                // Data class equality here compares the declared ticks with the inspected terminal
                // duration.
                require(to == table.endBoundary()) { "safe_end_identity" }
                // For an end-of-stream cut the selection runs through the last sample.
                endOrdinal = table.samples.size
                endTicks = to.editedTicks
            }
        }
        // Requires at least one selected sample; from ordinal 3 to ordinal 3 is rejected.
        require(endOrdinal > from.presentationOrdinal) { "safe_boundary_order" }
        // The caller's microsecond times must equal half-up rounding of the boundary ticks; at
        // timescale 30000, 1001 ticks gives 33366.67 µs, so inputFromUs must be 33367.
        require(
            input.cut.inputFromUs == scale(from.editedTicks, table.timescale, true) &&
                input.cut.inputToUs == scale(endTicks, table.timescale, true),
        ) { "safe_original_boundary_mismatch" }
        require(
            input.cut.inputFromUs >= 0 &&
                input.cut.inputToUs > input.cut.inputFromUs &&
                input.cut.inputToUs <= input.probe.durationUs,
        ) { "safe_cut_outside_input" }
        // The decoder cut uses floor rounding and the resolved identity path; the 1001-tick start
        // above becomes 33366 µs.
        val decoder = input.cut.copy(
            inputPath = table.identity.path,
            inputFromUs = scale(from.editedTicks, table.timescale, false),
            inputToUs = scale(endTicks, table.timescale, false),
        )
        // Rejects a decoder window that is empty after the times are floored.
        require(decoder.inputToUs > decoder.inputFromUs) { "safe_decoder_empty" }
        val selected = table.samples.subList(from.presentationOrdinal, endOrdinal).toList()
        // Recomputes which samples the floored window would admit; this must equal the ordinal
        // slice, so rounding cannot pull in or drop a neighbouring sample.
        val actual = table.samples.filter { sample ->
            checkActive()
            val decoded = scale(sample.editedTicks, table.timescale, false)
            decoded >= decoder.inputFromUs && decoded < decoder.inputToUs
        }
        require(actual == selected) { "safe_decoder_identity_mismatch" }
        return Plan(input.cut, decoder, selected, table)
    }

    /**
     * Inspects the same input again under the same owned root and requires identical results. A
     * mismatch or inspection failure becomes IllegalArgumentException, except cancellation and the
     * caller's own guard failure.
     */
    fun verifyInput(
        plan: Plan,
        checkActive: () -> Unit = {},
    ) {
        val before = plan.inspection
        var guardFailure: Exception? = null
        // Wraps checkActive so the exact exception it throws is remembered and can be told apart
        // from parse failures.
        val guard = {
            try {
                checkActive()
            } catch (failure: Exception) {
                guardFailure = failure
                throw failure
            }
        }
        val again =
            try {
                inspectAtRoot(
                    File(plan.original.inputPath),
                    before.identity.ownedRoot?.let(::File),
                    guard,
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // Reference equality rethrows the caller's abort unchanged instead of reporting a
                // changed input.
                if (failure === guardFailure) throw failure
                throw IllegalArgumentException("safe_input_changed", failure)
            }
        // Compares the identity snapshot as well as the hashes, track, sample table and terminal,
        // so a rewritten file or a changed directory chain fails.
        require(
            again.identity == before.identity &&
                again.sourceSha256 == before.sourceSha256 &&
                again.videoTrackId == before.videoTrackId &&
                again.tableDigest == before.tableDigest &&
                again.samples == before.samples &&
                again.terminal == before.terminal,
        ) { "safe_input_changed" }
    }

    fun inspect(
        file: File,
        checkActive: () -> Unit = {},
    ): Inspection {
        return inspectAtRoot(file, null, checkActive)
    }

    fun inspect(
        file: File,
        checkActive: () -> Unit = {},
        ownedRoot: File,
    ): Inspection {
        return inspectAtRoot(file, ownedRoot, checkActive)
    }

    /**
     * Resolves and records the identity, hashes and parses through a single open handle, then
     * resolves again and requires the same identity and length.
     */
    private fun inspectAtRoot(
        source: File,
        ownedRoot: File?,
        checkActive: () -> Unit,
    ): Inspection {
        checkActive()
        val before = identity(source, ownedRoot)
        val identitySource = File(before.path)
        // Opens the resolved path, which identity has already required to have no link components.
        return RandomAccessFile(identitySource, "r").use { file ->
            require(file.length() == before.size) { "safe_input_changed" }
            val sha = MessageDigest.getInstance("SHA-256")
            val hash = ByteArray(64 * 1024)
            var fileRemaining = before.size
            // Hashes the entire file in 64 KiB chunks; readFully throws EOFException if the file
            // shrinks during the read.
            while (fileRemaining > 0) {
                checkActive()
                val chunk = minOf(fileRemaining, hash.size.toLong()).toInt()
                file.readFully(hash, 0, chunk)
                sha.update(hash, 0, chunk)
                fileRemaining -= chunk.toLong()
            }
            // The parser reads the same open handle, so the hash and the parsed tables come from
            // one opened file.
            val parsed =
                Parser(
                    file,
                    before.size,
                    checkActive,
                ).parse()
            checkActive()
            // Resolve again after reading so a swapped file or directory is detected.
            val after = try {
                identity(source, ownedRoot)
            } catch (failure: Exception) {
                // Any failure to resolve the path again is reported as a changed input.
                throw IllegalArgumentException("safe_input_changed", failure)
            }
            require(after == before && file.length() == before.size) {
                "safe_input_changed"
            }
            // The recorded identity is the one taken before reading, which the check above
            // requires to equal the one taken after.
            Inspection(
                sha.digest().hex(),
                parsed.track,
                parsed.timescale,
                parsed.digest,
                parsed.samples,
                parsed.terminal,
                before,
            )
        }
    }

    /**
     * Rejects any ".." element before normalizing, so a path such as /a/../b cannot move outside
     * the root through normalization.
     */
    private fun absolutePath(value: File): Path {
        val absolute = value.toPath().toAbsolutePath()
        require(absolute.none { it.toString() == ".." }) { "safe_input_outside_root" }
        return absolute.normalize()
    }

    /**
     * Reads attributes without following links, so a symlinked directory is rejected rather than
     * resolved.
     */
    private fun directoryAttributes(path: Path): BasicFileAttributes {
        val created = Files.readAttributes(
            path,
            BasicFileAttributes::class.java,
            LinkOption.NOFOLLOW_LINKS,
        )
        require(!created.isSymbolicLink && created.isDirectory) { "safe_input_link" }
        return created
    }

    /**
     * Prefers the file key; the creation time is stored only when no key exists, so the two are
     * not mixed in comparisons.
     */
    private fun directoryBinding(
        path: Path,
        attributes: BasicFileAttributes,
    ): DirectoryIdentity {
        val key = attributes.fileKey()?.toString()
        return DirectoryIdentity(
            path.toString(),
            if (key == null) attributes.creationTime().toString() else "",
            key,
        )
    }

    /**
     * Directories match when their keys are equal; when both keys are null the creation times must
     * also be equal.
     */
    private fun sameDirectory(
        left: BasicFileAttributes,
        right: BasicFileAttributes,
    ): Boolean {
        val leftKey = left.fileKey()?.toString()
        val rightKey = right.fileKey()?.toString()
        return leftKey == rightKey &&
            (leftKey != null || left.creationTime() == right.creationTime())
    }

    /**
     * Walks from the root to the file one component at a time, checking that each directory is a
     * real directory and not a link, and records the chain for later comparison.
     */
    private fun identity(
        file: File,
        ownedRoot: File?,
    ): Identity {
        val absolute = absolutePath(file)
        // An owned root bounds the lookup; without one the file system root does.
        val root = ownedRoot?.let(::absolutePath) ?: absolute.root
        val rootAttributes = directoryAttributes(root)
        // Resolves links in the root's ancestors but keeps the root's own name unresolved, so
        // directoryAttributes below rejects a root that is itself a link.
        val realRoot =
            if (ownedRoot != null && root.parent != null) {
                root.parent.toRealPath().resolve(root.fileName)
            } else {
                root
            }
        val realRootAttributes = directoryAttributes(realRoot)
        // The lexical root and the real root must be the same directory by key or creation time.
        require(sameDirectory(rootAttributes, realRootAttributes)) { "safe_input_changed" }
        // The file must lie strictly inside the root, matched either lexically or against the real
        // root; with root /data/x, /data/x/a/v.mp4 gives a/v.mp4.
        val relative =
            when {
                absolute != root && absolute.startsWith(root) -> root.relativize(absolute)
                absolute != realRoot && absolute.startsWith(realRoot) ->
                    realRoot.relativize(absolute)
                else -> throw IllegalArgumentException("safe_input_outside_root")
            }
        val directories =
        ArrayList<DirectoryIdentity>()
        directories += directoryBinding(realRoot, realRootAttributes)
        var current = realRoot
        // For a/v.mp4 this records the real root and realRoot/a, each checked as a non-link
        // directory.
        for (index in 0 until relative.nameCount - 1) {
            current = current.resolve(relative.getName(index))
            directories += directoryBinding(current, directoryAttributes(current))
        }
        val path = current.resolve(relative.fileName)
        // Guards against the resolved file path landing on or outside the real root.
        require(path != realRoot && path.startsWith(realRoot)) { "safe_input_outside_root" }
        val attributes = Files.readAttributes(
            path,
            BasicFileAttributes::class.java,
            LinkOption.NOFOLLOW_LINKS,
        )
        require(!attributes.isSymbolicLink) { "safe_input_link" }
        require(
            attributes.isRegularFile &&
                attributes.size() >= 1 &&
                attributes.size() <= MAX_FILE,
        ) { "safe_input_file_budget" }
        // The real path must equal the path built component by component, which catches a link
        // anywhere in the chain.
        require(path.toRealPath() == path) { "safe_input_link" }
        // Rereads the root after the walk and requires it unchanged, with its parent still
        // resolving to the same real root.
        val afterRoot = directoryAttributes(root)
        require(
            sameDirectory(afterRoot, realRootAttributes) &&
                (root.parent?.toRealPath()?.resolve(root.fileName) ?: root) == realRoot,
        ) {
            "safe_input_changed"
        }
        return Identity(
            path.toString(),
            attributes.size(),
            attributes.lastModifiedTime().toString(),
            attributes.creationTime().toString(),
            attributes.fileKey()?.toString(),
            absolute.toString(),
            ownedRoot?.let { root.toString() },
            realRoot.toString(),
            directories.toList(),
        )
    }

    /**
     * Offsets into the moov payload buffer: start is the box header, payload follows the header,
     * and end is exclusive.
     */
    private data class Box(
        val type: String,
        val start: Int,
        val payload: Int,
        val end: Int,
    )

    /**
     * A byte range [from, to) in the input file.
     */
    private data class Span(
        val from: Long,
        val to: Long,
    )

    private data class Parsed(
        val track: Long,
        val timescale: Long,
        val digest: String,
        val samples: List<Boundary.Sample>,
        val terminal: Long,
    )

    /**
     * Reads the top-level boxes from the file, loads moov into memory and validates the video
     * track's tables; data is filled in parse before any nested box walk runs.
     */
    private class Parser(
        val file: RandomAccessFile,
        val size: Long,
        val guard: () -> Unit,
    ) {
        var boxCount = 0
        val mdats = ArrayList<Span>()
        lateinit var data: ByteArray

        fun parse(): Parsed {
            var offset = 0L
            var moov: Span? = null
            val header = ByteArray(16)
            // Walks the top-level boxes; only the listed types are accepted and any other type
            // throws.
            while (offset < size) {
                guard()
                box()
                require(size - offset >= 8) { "safe_truncated_box" }
                file.seek(offset)
                file.readFully(header, 0, 8)
                val wrapped = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN)
                // Reads the 32-bit box size as unsigned.
                var declared = wrapped.int.toLong() and 0xffff_ffffL
                val type = String(header, 4, 4, Charsets.ISO_8859_1)
                var header64 = 8L
                // A size of 1 means a 64-bit size follows the type, giving a 16-byte header.
                if (declared == 1L) {
                    require(size - offset >= 16)
                    file.readFully(header, 8, 8)
                    declared = wrapped.getLong(8)
                    header64 = 16L
                }
                // A size of 0 means the box runs to the end of the file, which only mdat may do.
                if (declared == 0L) {
                    require(type == "mdat") { "safe_open_box" }
                    declared = size - offset
                }
                require(declared >= header64 && declared <= size - offset) { "safe_box_extent" }
                when (type) {
                    "mdat" -> {
                        // Records each mdat payload range so validateLayout can require every
                        // sample to lie inside one.
                        mdats += Span(offset + header64, offset + declared)
                        offset = Math.addExact(offset, declared)
                    }
                    "moov" -> {
                        // Allows only one moov, and caps its size before the payload is allocated.
                        require(moov == null && declared <= MAX_MOOV) { "safe_moov_budget_or_duplicate" }
                        moov = Span(offset + header64, offset + declared)
                        offset = Math.addExact(offset, declared)
                    }
                    "ftyp", "skip", "wide", "free" -> offset = Math.addExact(offset, declared)
                    else -> error("safe_top_box_unsupported:$type")
                }
            }
            val metadata = requireNotNull(moov) { "safe_moov_missing" }
            require(mdats.isNotEmpty()) { "safe_mdat_missing" }
            // Holds only the moov payload, so every Box offset is relative to it; toInt cannot
            // overflow because of MAX_MOOV.
            data = ByteArray((metadata.to - metadata.from).toInt())
            file.seek(metadata.from)
            var read = 0
            while (read < data.size) {
                guard()
                val chunk = minOf(64 * 1024, data.size - read)
                file.readFully(data, read, chunk)
                read += chunk
            }
            val top = boxes(0, data.size, 1)
            allow(top, setOf("mvhd", "trak", "udta", "free"))
            val movieHeader = one(top, "mvhd")
            val (movieTimescale, movieDuration) = clock(movieHeader, media = false)
            require(movieTimescale > 0 && movieDuration > 0) { "safe_movie_clock" }
            val tracks = top.filter { it.type == "trak" }
            require(tracks.isNotEmpty()) { "safe_track_missing" }
            var video: Pair<List<Box>, List<Box>>? = null
            val trackIds = HashSet<Long>()
            // Each track needs a unique positive ID and a sound or video handler; exactly one
            // video track is allowed.
            tracks.forEach { box ->
                guard()
                val items = boxes(box.payload, box.end, 2)
                allow(items, setOf("tkhd", "mdia", "edts", "udta", "free"))
                val header = one(items, "tkhd")
                val trackId = trackId(header)
                require(trackId > 0 && trackIds.add(trackId)) { "safe_track_identity" }
                val media = one(items, "mdia")
                val mediaItems = boxes(media.payload, media.end, 3)
                allow(mediaItems, setOf("mdhd", "hdlr", "minf", "elng"))
                // hdlr layout: 4 bytes pre_defined, the handler type, then 12 reserved bytes; the
                // trailing name is not read.
                val handlerReader = reader(one(mediaItems, "hdlr"))
                handlerReader.full(intArrayOf(0))
                handlerReader.skip(4)
                val handler = handlerReader.type()
                handlerReader.skip(12)
                if (handler == "vide") {
                    require(video == null) { "safe_multiple_video_tracks" }
                    video = items to mediaItems
                } else {
                    require(handler == "soun") { "safe_track_handler" }
                }
            }
            val (trackBoxes, videoMedia) = requireNotNull(video) { "safe_video_missing" }
            val trackId = trackId(one(trackBoxes, "tkhd"))
            trackDuration(one(trackBoxes, "tkhd"))
            // Media timescale and duration come from the video track's mdhd; all sample times
            // below use this timescale.
            val (timescale, mediaDuration) = clock(one(videoMedia, "mdhd"), media = true)
            require(timescale > 0 && mediaDuration > 0) { "safe_media_clock" }
            val minf = one(videoMedia, "minf")
            val minfItems = boxes(minf.payload, minf.end, 4)
            allow(minfItems, setOf("vmhd", "dinf", "stbl"))
            one(minfItems, "vmhd")
            validateDataReference(one(minfItems, "dinf"))
            val stbl = one(minfItems, "stbl")
            val sampleTable = boxes(stbl.payload, stbl.end, 5)
            allow(sampleTable, setOf("stsd", "stts", "ctts", "stsz", "stsc", "stco", "co64", "stss", "sdtp"))
            validateDescription(one(sampleTable, "stsd"))
            val sizes = sampleSizes(one(sampleTable, "stsz"))
            // stts durations expanded to one value per sample; every duration must be positive.
            val durations = runs(one(sampleTable, "stts"), sizes.size, composition = false)
            require(durations.all { it > 0 }) { "safe_sample_duration" }
            // Without ctts every composition offset is zero.
            val composition = optional(sampleTable, "ctts")?.let { runs(it, sizes.size, composition = true) } ?: LongArray(sizes.size)
            // Without stss every sample counts as a sync sample.
            val sync = BooleanArray(sizes.size) { true }
            optional(sampleTable, "stss")?.let { box ->
                sync.fill(false)
                val reader = reader(box)
                reader.full(intArrayOf(0))
                val count = reader.count(sizes.size)
                require(reader.remaining == count * 4) { "safe_sync_count" }
                var previous = 0
                repeat(count) {
                    guard()
                    val ordinal = reader.u32()
                    // Sync sample numbers are 1-based and strictly increasing; each marks sample
                    // number minus one.
                    require(ordinal in 1..sizes.size && ordinal > previous) { "safe_sync_index" }
                    previous = ordinal.toInt()
                    sync[previous - 1] = true
                }
            }
            optional(sampleTable, "sdtp")?.let { box ->
                val reader = reader(box)
                reader.full(intArrayOf(0))
                // sdtp must hold exactly one byte per sample.
                require(reader.remaining == sizes.size) { "safe_dependency_count" }
            }
            validateLayout(sampleTable, sizes)
            // Each entry is the sum of earlier durations plus the sample's composition offset;
            // with durations of 1001 and an offset of 2002 on sample 0, entry 0 is 2002.
            val decodeTicks = LongArray(sizes.size)
            var cursor = 0L
            sizes.indices.forEach { index ->
                guard()
                decodeTicks[index] = Math.addExact(cursor, composition[index])
                cursor = Math.addExact(cursor, durations[index])
            }
            // The summed durations must equal the media duration from mdhd.
            require(cursor == mediaDuration) { "safe_media_duration_mismatch" }
            // Without an edit list the edit covers the whole media timeline from tick 0.
            var editStart = 0L
            var editDuration = mediaDuration
            optional(trackBoxes, "edts")?.let { box ->
                val items = boxes(box.payload, box.end, 3)
                allow(items, setOf("elst"))
                val reader = reader(one(items, "elst"))
                // Exactly one edit entry is accepted, with a non-negative media time and a rate of
                // exactly 1.0 (integer part 1, fraction 0).
                val version = reader.full(intArrayOf(0, 1))
                require(reader.u32() == 1L) { "safe_edit_count" }
                val rawDuration = if (version == 0) reader.u32() else reader.u64()
                editStart = if (version == 0) reader.i32().toLong() else reader.i64()
                require(
                    rawDuration > 0 &&
                        editStart >= 0 &&
                        reader.u16() == 1 &&
                        reader.u16() == 0,
                ) { "safe_edit_semantics" }
                reader.done()
                // The edit duration is in movie ticks and is converted exactly to media ticks;
                // 6000 ticks at movie timescale 1000 becomes 180000 at media timescale 30000.
                editDuration = exactScale(rawDuration, timescale, movieTimescale)
                // The track header duration must equal the edit duration in movie ticks.
                require(trackDuration(one(trackBoxes, "tkhd")) == rawDuration) { "safe_track_edit_duration" }
            }
            // The first sample in decode order must be a sync sample starting exactly at the edit
            // start.
            require(editDuration > 0 && sync[0] && decodeTicks[0] == editStart) {
                "safe_edit_selection_unsupported"
            }
            val editEnd = Math.addExact(editStart, editDuration)
            // Every sample must lie inside [editStart, editEnd), so pre-roll and partly trimmed
            // samples are rejected; times are rebased to the edit start.
            val pending = decodeTicks.indices.map { index ->
                guard()
                require(decodeTicks[index] >= editStart && decodeTicks[index] < editEnd) {
                    "safe_partial_edit_or_preroll"
                }
                Boundary.Sample(0, index, Math.subtractExact(decodeTicks[index], editStart))
            }.sortedBy { it.editedTicks }
            val samples = pending.mapIndexed { index, sample ->
                sample.copy(presentationOrdinal = index)
            }
            require(samples.first().editedTicks == 0L) { "safe_presentation_origin" }
            // Samples must tile the edit with no gaps or overlaps: each start plus its own
            // duration must equal the next start, or the edit duration for the last sample. At
            // 1001 ticks each this gives 0, 1001, 2002 and so on.
            samples.indices.forEach { index ->
                guard()
                val sample = samples[index]
                val nextStart =
                    if (index + 1 < sizes.size) samples[index + 1].editedTicks else editDuration
                require(
                    Math.addExact(
                        sample.editedTicks,
                        durations[sample.decodeSampleIndex],
                    ) == nextStart &&
                        nextStart > sample.editedTicks,
                ) { "safe_presentation_raster" }
                // Neighbouring samples must map to different microsecond values under both floor
                // and half-up rounding, so every boundary has a unique time in both cuts.
                require(
                    index == 0 ||
                        scale(samples[index - 1].editedTicks, timescale, false) <
                        scale(sample.editedTicks, timescale, false) &&
                        scale(samples[index - 1].editedTicks, timescale, true) <
                        scale(sample.editedTicks, timescale, true),
                ) { "safe_timestamp_alias" }
            }
            val last = samples.last()
            // The last sample must also map strictly before the end boundary in both roundings.
            require(
                scale(last.editedTicks, timescale, false) < scale(editDuration, timescale, false) &&
                    scale(last.editedTicks, timescale, true) <
                    scale(editDuration, timescale, true),
            ) { "safe_terminal_alias" }
            // Hashes a fixed prefix, then the complete mvhd box and the video track's boxes other
            // than udta and free, headers included and in file order.
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update("safe-video-table-media3-1.11.1-v1\u0000".toByteArray())
            (listOf(one(top, "mvhd")) + trackBoxes.filter { it.type != "udta" && it.type != "free" })
                .forEach { box ->
                    var copied = box.start
                    while (copied < box.end) {
                        guard()
                        val chunk = minOf(64 * 1024, box.end - copied)
                        digest.update(data, copied, chunk)
                        copied += chunk
                    }
                }
            return Parsed(trackId, timescale, digest.digest().hex(), samples, editDuration)
        }

        /**
         * Counts every box visited at any level against the shared budget.
         */
        fun box() {
            boxCount += 1
            require(boxCount <= MAX_BOXES) { "safe_box_budget" }
        }

        /**
         * Parses sibling boxes within [start, end) of the moov buffer. A size of 1 reads a 64-bit
         * size; a size of 0 fails the extent check because it is smaller than the header.
         */
        fun boxes(
            start: Int,
            end: Int,
            depth: Int,
        ): List<Box> {
            require(depth <= MAX_DEPTH) { "safe_box_depth" }
            val result = ArrayList<Box>()
            var offset = start
            while (offset < end) {
                guard()
                box()
                require(end - offset >= 8) { "safe_truncated_box" }
                val reader = Reader(data, offset, end)
                var declared = reader.u32()
                val type = reader.type()
                if (declared == 1L) {
                    declared = reader.u64()
                }
                require(declared >= reader.position - offset &&
                    declared <= end - offset,
                ) { "safe_box_extent" }
                // declared fits in Int because it cannot exceed end - offset.
                val boxEnd = offset + declared.toInt()
                result += Box(type, offset, reader.position, boxEnd)
                offset = boxEnd
            }
            return result
        }

        /**
         * Every box type must be in the allowed set, and each type except free, trak and udta may
         * appear at most once.
         */
        fun allow(
            boxes: List<Box>,
            allowed: Set<String>,
        ) {
            require(boxes.all { it.type in allowed }) { "safe_unknown_box_semantics" }
            boxes.filterNot { it.type == "free" || it.type == "trak" || it.type == "udta" }
                .groupingBy { it.type }
                .eachCount()
                .values
                .all { it == 1 }
                .also { require(it) { "safe_duplicate_box" } }
        }

        /**
         * Throws unless exactly one box of that type is present.
         */
        fun one(
            boxes: List<Box>,
            name: String,
        ): Box = boxes.filter { it.type == name }.singleOrNull() ?: error("safe_required_box:$name")

        /**
         * Returns null when the box is absent and throws when there is more than one.
         */
        fun optional(
            boxes: List<Box>,
            name: String,
        ): Box? {
            val matches = boxes.filter { it.type == name }
            require(matches.size <= 1)
            return matches.singleOrNull()
        }

        fun reader(box: Box): Reader = Reader(data, box.payload, box.end)

        /**
         * Reads mvhd or mdhd: skips the creation and modification times, reads timescale and
         * duration, then skips 4 trailing bytes for mdhd or 80 for mvhd; done() forbids extra
         * bytes.
         */
        fun clock(
            box: Box,
            media: Boolean,
        ): Pair<Long, Long> {
            val reader = reader(box)
            val version = reader.full(intArrayOf(0, 1))
            reader.skip(if (version == 0) 8 else 16)
            val timescale = reader.u32()
            val duration = if (version == 0) reader.u32() else reader.u64()
            reader.skip(if (media) 4 else 80)
            reader.done()
            return timescale to duration
        }

        /**
         * Flags are not checked for tkhd; the track ID follows the two time fields.
         */
        fun trackId(box: Box): Long {
            val reader = reader(box)
            val version = reader.full(intArrayOf(0, 1), false)
            reader.skip(if (version == 0) 8 else 16)
            return reader.u32()
        }

        /**
         * Skips the times, track ID and reserved word, reads the duration, then skips the fixed
         * 60-byte tail; done() forbids extra bytes.
         */
        fun trackDuration(box: Box): Long {
            val reader = reader(box)
            val version = reader.full(intArrayOf(0, 1), false)
            reader.skip(if (version == 0) 16 else 24)
            val duration = if (version == 0) reader.u32() else reader.u64()
            reader.skip(60)
            reader.done()
            return duration
        }

        /**
         * Requires a single dref entry that is a self-contained url box, with flags value 1 and no
         * location string.
         */
        fun validateDataReference(box: Box) {
            val items = boxes(box.payload, box.end, 5)
            allow(items, setOf("dref"))
            val dref = one(items, "dref")
            val reader = reader(dref)
            reader.full(intArrayOf(0))
            require(reader.u32() == 1L) { "safe_data_reference" }
            val entries = boxes(reader.position, dref.end, 6)
            val url = one(entries, "url ")
            require(entries.size == 1)
            val flags = reader(url)
            require(flags.u32() == 1L) { "safe_external_reference" }
            flags.done()
        }

        /**
         * Requires one AVC or HEVC sample entry with data reference index 1; 6 reserved bytes, the
         * index and 70 more bytes fill the fixed visual entry before its child boxes.
         */
        fun validateDescription(box: Box) {
            val reader = reader(box)
            reader.full(intArrayOf(0))
            require(reader.u32() == 1L) { "safe_sample_description_count" }
            val entries = boxes(reader.position, box.end, 6)
            require(entries.size == 1)
            val entry = entries.single()
            require(entry.type in setOf("avc1", "avc3", "hvc1", "hev1")) { "safe_video_description" }
            val visual = reader(entry)
            visual.skip(6)
            require(visual.u16() == 1) { "safe_data_reference_index" }
            visual.skip(70)
            val children = boxes(visual.position, entry.end, 7)
            allow(children, setOf("avcC", "hvcC", "btrt", "pasp", "colr", "clap", "fiel"))
            val required = if (entry.type.startsWith("avc")) "avcC" else "hvcC"
            val config = one(children, required)
            // The matching configuration box must meet a minimum payload size (7 bytes for avcC,
            // 23 for hvcC), and the other codec's configuration box must be absent.
            require(config.end - config.payload >= if (required == "avcC") 7 else 23) { "safe_codec_config" }
            require(children.none { it.type == if (required == "avcC") "hvcC" else "avcC" }) { "safe_codec_config" }
        }

        /**
         * A nonzero fixed size applies to every sample and leaves no table; otherwise one 32-bit
         * size per sample must fill the box exactly.
         */
        fun sampleSizes(box: Box): IntArray {
            val reader = reader(box)
            reader.full(intArrayOf(0))
            val fixed = reader.u32()
            val count = reader.count(MAX_SAMPLES)
            require(count > 0)
            require(reader.remaining.toLong() == if (fixed == 0L) count.toLong() * 4L else 0L) {
                "safe_sample_size_count"
            }
            require(fixed <= Int.MAX_VALUE)
            return IntArray(count) {
                guard()
                val size = if (fixed == 0L) reader.u32() else fixed
                require(size in 1..Int.MAX_VALUE.toLong()) { "safe_sample_size" }
                size.toInt()
            }
        }

        /**
         * Expands run-length pairs of count and value into one value per sample; runs (3, 1001)
         * and (1, 2002) over 4 samples give [1001, 1001, 1001, 2002]. Only ctts version 1 is read
         * as signed.
         */
        fun runs(
            box: Box,
            sampleCount: Int,
            composition: Boolean,
        ): LongArray {
            val reader = reader(box)
            val version = if (composition) reader.full(intArrayOf(0, 1)) else reader.full(intArrayOf(0))
            val entries = reader.count(MAX_SAMPLES)
            require(reader.remaining.toLong() == entries.toLong() * 8L) { "safe_timing_count" }
            val value = LongArray(sampleCount)
            var index = 0
            repeat(entries) {
                guard()
                val count = reader.u32()
                val rawValue = if (composition && version == 1) reader.i32().toLong() else reader.u32()
                // A run may not be empty or go past the sample count, and the runs must cover
                // every sample exactly.
                require(count > 0 && count <= sampleCount - index) { "safe_timing_sample_count" }
                repeat(count.toInt()) {
                    guard()
                    value[index++] = rawValue
                }
            }
            require(index == sampleCount) { "safe_timing_sample_count" }
            return value
        }

        /**
         * Rebuilds each sample's file range from the chunk offsets, chunk map and sizes, and
         * requires all ranges to lie within mdat payloads without overlapping.
         */
        fun validateLayout(
            tables: List<Box>,
            sizes: IntArray,
        ) {
            val offsetsBox = tables.filter { it.type == "stco" || it.type == "co64" }.singleOrNull()
                ?: error("safe_chunk_offsets")
            val offsetReader = reader(offsetsBox)
            offsetReader.full(intArrayOf(0))
            val chunks = offsetReader.count(MAX_SAMPLES)
            require(chunks > 0)
            val item = if (offsetsBox.type == "stco") 4 else 8
            require(offsetReader.remaining.toLong() == chunks.toLong() * item) { "safe_chunk_count" }
            val offsets = LongArray(chunks) {
                guard()
                if (item == 4) offsetReader.u32() else offsetReader.u64()
            }
            val mapReader = reader(one(tables, "stsc"))
            mapReader.full(intArrayOf(0))
            val mapCount = mapReader.count(MAX_SAMPLES)
            require(mapCount > 0 && mapReader.remaining.toLong() == mapCount.toLong() * 12L) { "safe_chunk_map_count" }
            val firstChunks = IntArray(mapCount)
            val samplesPerChunk = IntArray(mapCount)
            var nextFirstChunk = 1L
            repeat(mapCount) { entry ->
                guard()
                val firstChunk = mapReader.u32()
                val samples = mapReader.u32()
                val descriptor = mapReader.u32()
                // Chunk map entries start at chunk 1, have strictly increasing first chunks, and
                // reference sample description 1.
                require(
                    firstChunk in 1..chunks.toLong() &&
                        (if (entry == 0) firstChunk == 1L else firstChunk > nextFirstChunk) &&
                        samples in 1..MAX_SAMPLES &&
                        descriptor == 1L,
                ) { "safe_chunk_map" }
                firstChunks[entry] = firstChunk.toInt()
                samplesPerChunk[entry] = samples.toInt()
                nextFirstChunk = firstChunk
            }
            val byDecodeOrder = ArrayList<Span>(sizes.size)
            var sample = 0
            var mapCursor = 0
            offsets.indices.forEach { chunk ->
                guard()
                // Chunks are 0-based here while the map's first chunks are 1-based, hence chunk +
                // 1.
                while (mapCursor + 1 < mapCount && firstChunks[mapCursor + 1] <= chunk + 1) {
                    mapCursor += 1
                }
                var offset = offsets[chunk]
                require(samplesPerChunk[mapCursor] <= sizes.size - sample) {
                    "safe_chunk_sample_count"
                }
                // Samples in a chunk are laid out back to back from the chunk offset, in decode
                // order.
                repeat(samplesPerChunk[mapCursor]) {
                    guard()
                    val size = sizes[sample++].toLong()
                    val end = Math.addExact(offset, size)
                    require(mdats.any { offset >= it.from && end <= it.to }) {
                        "safe_sample_outside_mdat"
                    }
                    byDecodeOrder += Span(offset, end)
                    offset = end
                }
            }
            require(sample == sizes.size) { "safe_chunk_sample_count" }
            // After sorting by start offset, each range must end at or before the next begins.
            val ordered = byDecodeOrder.sortedBy { it.from }
            require(ordered.indices.drop(1).all { index ->
                guard()
                ordered[index - 1].to <= ordered[index].from
            }) { "safe_sample_overlap" }
        }
    }

    /**
     * Big-endian cursor over bytes [position, end); every read checks the remaining length first.
     */
    private class Reader(
        val bytes: ByteArray,
        var position: Int,
        val end: Int,
    ) {
        val remaining: Int get() = end - position

        fun skip(value: Int) {
            require(value >= 0 && value <= remaining) { "safe_truncated_table" }
            position += value
        }

        fun i32(): Int {
            require(remaining >= 4) { "safe_truncated_table" }
            val value = ByteBuffer.wrap(bytes, position, 4).order(ByteOrder.BIG_ENDIAN).int
            position += 4
            return value
        }

        fun u32(): Long = i32().toLong() and 0xffff_ffffL

        /**
         * Combines two unsigned 32-bit halves into one 64-bit value.
         */
        fun i64(): Long = (u32() shl 32) or u32()

        /**
         * Rejects 64-bit values with the top bit set, since they cannot be held as a non-negative
         * Long.
         */
        fun u64(): Long = i64().also { require(it >= 0) { "safe_unsigned_overflow" } }

        fun u16(): Int {
            require(remaining >= 2)
            return ((bytes[position++].toInt() and 0xff) shl 8) or (bytes[position++].toInt() and 0xff)
        }

        fun type(): String {
            require(remaining >= 4)
            return String(bytes, position, 4, Charsets.ISO_8859_1).also { position += 4 }
        }

        /**
         * Splits the full-box header into an 8-bit version and 24-bit flags; the flags must be
         * zero unless flags is false.
         */
        fun full(
            versions: IntArray,
            flags: Boolean = true,
        ): Int {
            val head = i32()
            val version = head ushr 24
            require(version in versions && (!flags || (head and 0xff_ffff) == 0)) {
                "safe_full_box_version_flags"
            }
            return version
        }

        /**
         * Reads an unsigned 32-bit count and caps it at limit before it is used for sizing.
         */
        fun count(limit: Int): Int =
            u32().also { require(it <= limit) { "safe_table_budget" } }.toInt()

        fun done() {
            require(position == end) { "safe_table_size" }
        }
    }

    /**
     * Converts value from one timescale to another and requires the result to be an exact integer.
     */
    private fun exactScale(
        value: Long,
        from: Long,
        to: Long,
    ): Long {
        require(value >= 0 && from > 0 && to > 0) { "safe_timebase" }
        val scaled = BigInteger.valueOf(value).multiply(BigInteger.valueOf(from))
            .divideAndRemainder(BigInteger.valueOf(to))
        require(scaled[1] == BigInteger.ZERO) { "safe_edit_timebase_inexact" }
        return scaled[0].checkedTimeLong()
    }

    /**
     * Converts ticks to microseconds, truncating, or rounding half up when halfUp is set.
     */
    private fun scale(
        ticks: Long,
        timescale: Long,
        halfUp: Boolean,
    ): Long {
        require(ticks >= 0 && timescale > 0) { "safe_negative_time" }
        val numerator = BigInteger.valueOf(ticks).multiply(BigInteger.valueOf(1_000_000L))
        val denominator = BigInteger.valueOf(timescale)
        val split = numerator.divideAndRemainder(denominator)
        // Rounds up when twice the remainder reaches the divisor; 1001 ticks at 30000 leaves
        // remainder 20000, and 40000 >= 30000 gives 33367.
        return (if (halfUp && split[1].shiftLeft(1) >= denominator) {
            split[0].add(BigInteger.ONE)
        } else {
            split[0]
        }).checkedTimeLong()
    }

    /**
     * Requires a non-negative value that fits in a signed 64-bit Long.
     */
    private fun BigInteger.checkedTimeLong(): Long {
        require(signum() >= 0 && bitLength() <= 63) { "safe_time_overflow" }
        return toLong()
    }

    /**
     * Lowercase two-digit hex for each byte.
     */
    private fun ByteArray.hex(): String = joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
