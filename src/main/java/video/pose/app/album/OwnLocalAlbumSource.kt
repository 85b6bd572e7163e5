/*
 * Turns finished album copy rows into playback streams and staged share or export files for one
 * device namespace. capture and captureCopy check the key, clean the title and bind a namespace
 * ticket into an AlbumReadRequest. Each later call re-checks request.current. The prepare paths
 * then run checks in this order: busy state, free space, validation of the row inside a database
 * transaction, and opening the inventory files. Lead lanes are then copied, with an optional moov
 * rotation patch laid over their bytes, or handed to the exporter to encode. copyReadHold is held
 * around each open and prepare, and copyReadUsed runs only after a foreign copy is staged.
 */
package video.pose.app.album

import android.content.Context
import android.os.ParcelFileDescriptor
import androidx.room.withTransaction
import video.pose.app.interval.PoseV2Database
import video.pose.core.media.Fmp4
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Reads completed album copies in this device namespace and prepares them
 * for playback, sharing and export.
 */
class OwnLocalAlbumSource internal constructor(
    private val context: Context,
    internal val deviceId: String,
    internal val db: PoseV2Database,
    private val files: AlbumCopyFiles,
    private val namespace: OwnLocalAlbumNamespace,
    private val exporter: OwnLocalAlbumExport? = null,
    private val freeBytes: () -> Long = { context.noBackupFilesDir.usableSpace },
    private val wallMs: () -> Long = { System.currentTimeMillis() },
    private val freeFloorBytes: Long = 500L * 1024 * 1024,
    private val captureBusy: () -> Boolean = { false },
    private val frames: ExportFrames,
    internal val copyReadHold: (AlbumReadKey) -> AutoCloseable = { AutoCloseable {} },
    internal val copyReadUsed: suspend (AlbumReadKey) -> Unit = {},
    internal val copyAdmitted: suspend (AlbumCopyRow) -> Boolean = { true }
) {
    // A row that passed published, with its decoded grant projection and its inventory sorted lead
    // lanes first and then by ordinal; inputs opens files in this same order, so list indexes line
    // up.
    internal data class Resolved(
        val row: AlbumCopyRow,
        val projection: CopyProjection,
        val inventory: List<CopyFile>
    )

    init {
        /**
         * Construction throws IllegalArgumentException when the namespace belongs to another
         * device or the free-space floor is negative.
         */
        require(deviceId == namespace.deviceId && freeFloorBytes >= 0L)
    }

    /**
     * Captures a read request for a clip recorded by this device. Returns
     * null for other cameras, invalid keys or a closed namespace.
     */
    fun capture(
        key: AlbumReadKey,
        displayName: String,
        edits: AlbumExportEdits = AlbumExportEdits(),
        current: () -> Boolean = { true }
    ): AlbumReadRequest? =
        key.takeIf { it.cameraId == deviceId }?.let {
            captured(it, displayName, current, edits)
        }

    /**
     * Captures a read request for a copy recorded by another camera. Returns
     * null for this device's own clips, invalid keys or a closed namespace.
     */
    fun captureCopy(
        key: AlbumReadKey,
        displayName: String,
        edits: AlbumExportEdits = AlbumExportEdits(),
        current: () -> Boolean = { true }
    ): AlbumReadRequest? =
        key.takeIf { it.cameraId != deviceId }?.let { captured(it, displayName, current, edits) }

    private fun captured(
        key: AlbumReadKey,
        displayName: String,
        current: () -> Boolean,
        edits: AlbumExportEdits
    ): AlbumReadRequest? {
        // Each of the four key parts must be non-blank and at most 256 chars, so an empty runId
        // rejects the key before any namespace ticket is taken.
        if (
            listOf(key.riderId, key.sessionId, key.runId, key.cameraId).any {
                it.isBlank() || it.length > 256
            }
        ) {
            return null
        }
        // A null ticket from namespace.capture() ends the capture with null.
        val namespaceTicket = namespace.capture() ?: return null
        // Keep whole code points within the first 160 chars, dropping NULs,
        // control characters and unpaired surrogates.
        val title = buildString {
            val limit = minOf(displayName.length, 160)
            var index = 0
            while (index < limit) {
                val codePoint = Character.codePointAt(displayName, index)
                val width = Character.charCount(codePoint)
                // A surrogate pair starting at index 159 needs width 2; since 161 > 160 the loop
                // stops rather than cutting the pair. An unpaired surrogate comes back from
                // codePointAt with width 1 and is removed by the range check below.
                if (index + width > limit) break
                index += width
                if (codePoint != 0 && !Character.isISOControl(codePoint) && codePoint !in 0xD800 until 0xE000) {
                    appendCodePoint(codePoint)
                }
            }
        }
        // A name made only of control characters or spaces comes out blank and becomes "Video".
        val safeTitle = title.ifBlank { "Video" }
        // The request is built first so its own current check can run at once; a request that is
        // already stale is never returned.
        return AlbumReadRequest(
            key,
            safeTitle,
            this,
            namespace,
            namespaceTicket,
            edits,
            current
        ).takeIf { it.current(this) }
    }

    /**
     * Finds the moov box among the first 16 top-level boxes and returns the
     * rotation patch for it as an absolute file offset and replacement bytes.
     */
    internal fun turnPatch(input: OwnLocalAlbumInput, quarterTurns: Int): Pair<Long, ByteArray>? = try {
        // Any read past the end or other I/O error lands in the catch and yields null, so callers
        // treat it as a turn that cannot be patched.
        RandomAccessFile(input.readPath, "r").use { file ->
            var offset = 0L
            var patch: Pair<Long, ByteArray>? = null
            var boxes = 0
            while (boxes++ < 16 && offset + 8 <= file.length()) {
                file.seek(offset)
                // The 32-bit box size is read as unsigned. A value of 1 means a 64-bit size
                // follows the type, and 0 means the box runs to the end of the file.
                val declared = file.readInt().toLong() and 0xffffffffL
                val typeBytes = ByteArray(4)
                file.readFully(typeBytes)
                val type = String(typeBytes, Charsets.US_ASCII)
                val size = when (declared) {
                    1L -> file.readLong()
                    0L -> file.length() - offset
                    else -> declared
                }
                // A box shorter than its own header or running past the file end stops the scan
                // with no patch.
                if (size < 8L || offset + size > file.length()) break
                if (type != "moov") {
                    offset += size
                    continue
                }
                // A moov over MAX_MOOV_BYTES is not loaded and gives null. Fmp4 returns an offset
                // inside the box, which is shifted to a file offset. Example: moov at 24 with an
                // inner offset of 100 gives 124.
                if (size <= MAX_MOOV_BYTES) {
                    val moov = ByteArray(size.toInt())
                    file.seek(offset)
                    file.readFully(moov)
                    patch = Fmp4.turnPatch(moov, quarterTurns)?.let { (at, bytes) -> (offset + at) to bytes }
                }
                break
            }
            patch
        }
    } catch (_: Exception) {
        null
    }

    /** Copies the part of [patch] that falls inside `[at, at + count)` into [buffer]. */
    internal fun overlay(buffer: ByteArray, at: Long, count: Int, patch: Pair<Long, ByteArray>) {
        val (offset, bytes) = patch
        // Writes only where the patch range [offset, offset + size) overlaps this buffer's window
        // [at, at + count). Example: an 8-byte patch at 100 and a buffer at 96 with count 8 fill
        // buffer[4..7] with bytes[0..3]. The next chunk at 104 takes the other four bytes. With no
        // overlap, from >= to and nothing is written.
        val from = maxOf(offset, at)
        val to = minOf(bytes.size + offset, count + at)
        var position = from
        while (position < to) {
            buffer[(position - at).toInt()] = bytes[(position - offset).toInt()]
            position++
        }
    }

    /** Shares the request with its recorded trim and resolved frame. */
    suspend fun prepareShare(
        request: AlbumReadRequest,
        maxItems: Int = 32
    ): AlbumShareResult {
        val trim = request.edits.trim
        // The frame is resolved before prepare runs, outside the IO context and outside
        // copyReadHold.
        return prepare(request, trim, resolve(request), maxItems)
    }

    /** Shares the untouched original. */
    suspend fun prepareOriginal(
        request: AlbumReadRequest,
        maxItems: Int = 32
    ): AlbumShareResult = prepare(request, null, ExportFrame(null, null, true), maxItems)

    /** Prepares an export of the request with the given trim. */
    suspend fun prepareExport(request: AlbumReadRequest, trim: RunTrim?): AlbumShareResult =
        prepare(request, trim, resolve(request))

    // Looks up the frame by session and run, camera id and the clip edits recorded on the request.
    private suspend fun resolve(request: AlbumReadRequest): ExportFrame =
        frames.resolve(
            ClipKey(request.key.sessionId, request.key.runId),
            request.key.cameraId,
            request.edits.clip
        )

    /**
     * Opens the completed clip for playback. The returned stream is owned by
     * the caller; any failure other than cancellation yields null.
     */
    suspend fun open(request: AlbumReadRequest): Playable? {
        // completed is handed to openPlayback, and whatever it holds is closed if a failure or
        // cancellation happens before the stream is returned.
        val completed = Ref.ObjectRef<Playable?>()
        return try {
            withContext<Playable?>(Dispatchers.IO) {
                copyReadHold(request.key).use {
                    val opened = openPlayback(request, completed) ?: return@withContext null
                    // The request may have gone stale while the file was opening. The ref is
                    // cleared first so that, if close throws, the catch blocks do not close what
                    // it held a second time.
                    if (!request.current(this@OwnLocalAlbumSource)) {
                        completed.element = null
                        opened.close()
                        return@withContext null
                    }
                    opened
                }
            }
        } catch (e: CancellationException) {
            completed.element?.close()
            throw e
        } catch (_: Exception) {
            completed.element?.close()
            null
        }
    }

    /** Whether a foreign clip has no copy row on this device. */
    suspend fun localOnlyMiss(key: AlbumReadKey): Boolean = try {
        // Gives true only for another camera's clip with no copy row. This device's own clips and
        // database errors both give false, while cancellation is rethrown.
        withContext(Dispatchers.IO) {
            key.cameraId != deviceId &&
                db.albumDao().copy(deviceId, key.sessionId, key.runId, key.cameraId) == null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        false
    }

    // Own clips are checked without copyAdmitted, while foreign copies must also pass it.
    internal suspend fun proof(key: AlbumReadKey): Resolved? =
        if (key.cameraId == deviceId) resolve(key) else resolveCopy(key)

    /**
     * Validates a finished copy row against [key]: it must belong to this
     * device, be offline with no progress, carry bounded inventory and grant
     * JSON, have every part done, and record the summed lead-lane duration.
     */
    internal fun published(row: AlbumCopyRow, key: AlbumReadKey): Resolved? {
        val filesJson = row.filesJson
        val grantJson = row.grantJson
        // Any mismatch with the key, a state other than OFFLINE, leftover progress, or missing or
        // oversized JSON rejects the row before anything is decoded.
        if (
            row.owner != deviceId ||
            row.sessionId != key.sessionId ||
            row.runId != key.runId ||
            row.cameraId != key.cameraId ||
            row.state != "OFFLINE" ||
            row.progressJson != null ||
            filesJson == null ||
            filesJson.length > 65536 ||
            grantJson == null ||
            grantJson.length > 262144
        ) {
            return null
        }
        val projection = CopyProjection.decode(grantJson) ?: return null
        val inventory = CopyFile.decode(filesJson) ?: return null
        if (!projection.validInventory(inventory)) return null
        // Every part must be done, there must be at least one, and the count must match the
        // projection's part count.
        if (row.totalParts != row.doneParts) return null
        if (row.doneParts <= 0 || row.doneParts != projection.parts) return null
        val recordedDuration = row.durationMs
        // Only lead lanes add to the recorded duration. Example: lead parts of 4000 and 6000 ms
        // with a 10000 ms follower need durationMs == 10000.
        val storedDuration = inventory.filterNot { it.follower }.sumOf { it.durationMs }
        if (recordedDuration == null || recordedDuration != storedDuration) {
            return null
        }
        return Resolved(row, projection, inventory.sortedWith(compareBy({ it.follower }, { it.ordinal })))
    }

    /** Whether a foreign copy is completed, valid and admitted. */
    suspend fun copyReady(key: AlbumReadKey): Boolean = try {
        withContext(Dispatchers.IO) { resolveCopy(key) != null }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        false
    }

    private suspend fun resolveCopy(key: AlbumReadKey): Resolved? {
        if (key.cameraId == deviceId) return null
        // The row is read and validated inside one transaction, and copyAdmitted runs only after
        // it commits.
        val copy = db.withTransaction {
            val row = db.albumDao().copy(deviceId, key.sessionId, key.runId, key.cameraId)
                ?: return@withTransaction null
            // Rows with a null exchangeId or exchangeId "self" are treated as missing.
            if (row.exchangeId != null && row.exchangeId != "self") published(row, key) else null
        } ?: return null
        // Any failure from copyAdmitted other than cancellation counts as not admitted.
        return copy.takeIf {
            // runCatching would also catch cancellation, so it is rethrown here; any other
            // failure, or false, drops the copy.
            runCatching { copyAdmitted(it.row) }.onFailure { e -> if (e is CancellationException) throw e }.getOrDefault(false)
        }
    }

    /**
     * Locate and parse one completed local run archive. Rows without an
     * exchange or from `self` are treated as absent.
     */
    private suspend fun resolve(key: AlbumReadKey): Resolved? = db.withTransaction {
        // Same check as resolveCopy but with no camera test and no copyAdmitted step; proof only
        // sends own clips here.
        val row = db.albumDao().copy(deviceId, key.sessionId, key.runId, key.cameraId)
            ?.takeIf { it.exchangeId != null && it.exchangeId != "self" } ?: return@withTransaction null
        published(row, key)
    }

    internal fun inputs(resolved: Resolved): List<OwnLocalAlbumInput> {
        val identity = files.identity(deviceId)
        // The identity's parent is the album root. It must not be a symlink, and its canonical
        // form is the base that every directory and file path is checked against.
        val root = checkNotNull(identity.parentFile)
        check(!Files.isSymbolicLink(root.toPath()))
        val albumRoot = root.canonicalFile
        val share = File(albumRoot, identity.name)
        val directory = File(share, files.copy(resolved.row.key).name)
        OwnLocalShareFiles.requirePath(albumRoot, directory, true)
        val held = mutableListOf<OwnLocalAlbumInput>()
        return try {
            for (file in resolved.inventory) {
                val source = File(directory, file.name)
                OwnLocalShareFiles.requirePath(albumRoot, source, false)
                // The size is checked both on the path before opening and on the opened channel,
                // so a file that does not match its recorded bytes fails with
                // IllegalStateException.
                check(source.length() == file.bytes)
                val descriptor = ParcelFileDescriptor.open(
                    source,
                    ParcelFileDescriptor.MODE_READ_ONLY
                )
                val playback = file.playbackSource(resolved.projection)
                val input = OwnLocalAlbumInput(descriptor, file.durationMs, playback, file.bytes)
                // The input is added to held before its channel check, so a failed check still
                // closes its descriptor in the catch.
                held += input
                check(input.input.channel.size() == file.bytes)
            }
            held
        } catch (failure: Throwable) {
            // Any failure closes every input opened so far, ignoring errors from close, and then
            // rethrows; on success the caller owns the list.
            held.forEach {
                runCatching { it.close() }
            }
            throw failure
        }
    }

    private suspend fun prepare(
        request: AlbumReadRequest,
        trim: RunTrim?,
        frame: ExportFrame,
        maxItems: Int = 32
    ): AlbumShareResult {
        var plan = exportPlan(frame, trim)
        // An Encode plan always goes through the exporter. A Remux plan copies files unless its
        // turn cannot be patched.
        var export = plan is ExportPlan.Encode
        var completed: AlbumShareOffer? = null
        return try {
            withContext(Dispatchers.IO) {
                copyReadHold(request.key).use {
                    if (!request.current(this@OwnLocalAlbumSource)) {
                        return@withContext AlbumShareResult.Unavailable
                    }
                    if (captureBusy()) return@withContext AlbumShareResult.Refused(AlbumReadRefusal.BUSY)
                    if (freeBytes() < freeFloorBytes) return@withContext AlbumShareResult.Refused(AlbumReadRefusal.NO_SPACE)
                    // Proof runs again at share time, so a row that changed since capture gives
                    // Unavailable instead of reading stale files.
                    val resolved = proof(request.key) ?: return@withContext AlbumShareResult.Unavailable
                    val inputs = inputs(resolved)
                    try {
                        // Follower lanes play beside the run; the share carries the lead lanes.
                        val lead = inputs.filterIndexed { index, _ -> !resolved.inventory[index].follower }
                        val turns = (plan as? ExportPlan.Remux)?.quarterTurns ?: 0
                        val patches = lead.map { if (turns == 0) null else turnPatch(it, turns) }
                        // A turn that no moov patch can carry is burnt in by an encode.
                        if (turns != 0 && null in patches) {
                            plan = (plan as ExportPlan.Remux).burnt(frame)
                            export = true
                        }
                        val current = { request.current(this@OwnLocalAlbumSource) }
                        val encoder = exporter
                        val offer = if (export) {
                            // Without an exporter, an encode plan cannot run and the share is
                            // Unavailable.
                            if (encoder == null) return@withContext AlbumShareResult.Unavailable
                            // The encode stages one item. A null result from encoder.write becomes
                            // IllegalStateException("export_failed"), which is not caught here and
                            // reaches the caller.
                            stageOwnLocalShare(context, request.title, 1, wallMs(), current) { _, temp ->
                                checkNotNull(encoder.write(lead, temp, trim, plan as ExportPlan.Encode, current)) { "export_failed" }
                            }
                        } else {
                            // A copy share stages one file per lead lane, each reporting its own
                            // duration, and is refused as Unavailable above maxItems.
                            if (lead.size > maxItems) return@withContext AlbumShareResult.Unavailable
                            stageOwnLocalShare(context, request.title, lead.size, wallMs(), current) { index, temp ->
                                copyPatched(lead[index], temp, patches[index])
                                lead[index].durationMs
                            }
                        }
                        // The offer is recorded so a cancellation arriving after staging closes
                        // the files it holds.
                        completed = offer
                        if (request.key.cameraId != deviceId) copyReadUsed(request.key)
                        AlbumShareResult.Ready(offer)
                    } finally {
                        // Inputs are closed whether staging succeeds or throws, and errors from
                        // close are ignored.
                        inputs.forEach { runCatching { it.close() } }
                    }
                }
            }
        } catch (e: CancellationException) {
            completed?.close()
            throw e
        }
    }

    /** Copies [input] to [target] with [patch], when there is one, laid over its bytes. */
    private fun copyPatched(input: OwnLocalAlbumInput, target: File, patch: Pair<Long, ByteArray>?) {
        FileOutputStream(target).use { out ->
            val buffer = ByteArray(64 * 1024)
            // at tracks the file offset of the current chunk, so overlay can place patch bytes
            // that span two 64 KiB reads.
            var at = 0L
            while (true) {
                val count = input.input.read(buffer)
                if (count < 0) break
                if (patch != null) overlay(buffer, at, count, patch)
                out.write(buffer, 0, count)
                at += count
            }
            // The data is synced to disk before the stream closes.
            out.fd.sync()
        }
    }

    companion object {
        /** Largest moov box that is read into memory. */
        private const val MAX_MOOV_BYTES = 32L * 1024 * 1024

        /** Project the absolute run trim into one lane's local time. */
        internal fun laneTrim(trim: RunTrim, offsetMs: Long, durationMs: Long): RunTrim? {
            // subtractExact throws ArithmeticException on overflow. Example: a trim of 5000..15000
            // at offset 8000 with duration 4000 becomes 0..4000, while 1000..3000 clamps to 0..0
            // and gives null.
            val from = Math.subtractExact(trim.fromMs, offsetMs).coerceIn(0L, durationMs)
            val to = Math.subtractExact(trim.toMs, offsetMs).coerceIn(0L, durationMs)
            return if (to > from) RunTrim(from, to) else null
        }
    }
}
