/*
 * Keeps annotation drafts, with their recorded audio originals under per-draft directories of
 * root, in step with run marks in the database. prepare persists a draft row and makes its
 * directory, and updateSeed may then edit it. adopt, importOriginal and recover each end in save,
 * which inserts the run mark, any cue card and the SAVED draft row in one transaction.
 * retainedStem, discard and sweepUnsaved inspect or remove unsaved drafts. The public entry points
 * other than importOriginal take the same mutex, so they never interleave; importOriginal is
 * covered through its call to adopt.
 */
package video.pose.app.album.annotation

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.album.CueCardRow
import video.pose.app.album.ClipMetadataItems
import video.pose.app.album.MarkDrawing
import video.pose.app.album.RoomRunMarks
import video.pose.app.album.RunMarkRow
import video.pose.app.album.RunMarkStorage
import video.pose.app.album.RunMarkStorageFull
import video.pose.app.album.annotation.AnnotationAdoption.Retained
import video.pose.app.album.annotation.AnnotationAdoption.Saved
import video.pose.app.album.markDirty
import video.pose.app.chat.TalkOpus
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID

/**
 * Coordinates annotation drafts, their recorded originals, recovery and adoption into run marks.
 */
class AnnotationAttachmentDomain internal constructor(
    internal val db: PoseV2Database,
    internal val dao: AnnotationAttachmentDao,
    internal val owner: String,
    internal val root: File,
    internal val current: () -> SpeechPrincipal,
    internal val capacity: (Long) -> Boolean = { true },
    private val changed: () -> Unit = {},
    internal val wallMs: () -> Long = System::currentTimeMillis,
) {
    // Mutex held by prepare, updateSeed, adopt, recover, retainedStem, discard and sweepUnsaved;
    // save runs only inside it, through adopt or recover.
    private val gate = Mutex()

    /** Stores the seed row for a new draft and creates its directory. */
    suspend fun prepare(seed: AnnotationSeed, principal: SpeechPrincipal): AnnotationDraftHandle = withContext(Dispatchers.IO) { gate.withLock {
        // Throws unless the caller's principal is the current one, so a draft is never created for
        // a stale account binding.
        check(principal == current())
        val draftId = UUID.randomUUID().toString()
        // A UUID string is 36 letters, digits and hyphens, so it passes the id check in owned.
        val directory = owned(draftId)
        // The row is written before the directory exists, and cueId is fixed now, so a later save
        // reuses the same cue card id.
        dao.put(AnnotationAttachmentDraftRow(
            owner = owner, draftId = draftId, accountId = principal.accountId, bindingVersion = principal.bindingVersion,
            riderId = seed.key.riderId, sessionId = seed.key.clip.sessionId, runId = seed.key.clip.runId,
            cameraId = seed.cameraId, streamId = seed.streamId, sourcePtsUs = seed.sourcePtsUs,
            text = seed.text, drawing = seed.drawing?.encode(), cueText = null, cueId = UUID.randomUUID().toString(),
            createdAtMs = wallMs(), state = "PREPARED", takeId = "", stem = "", bytes = 0L, sha256 = "",
            durationMs = 0L, preSkipSamples = 0, interrupted = false, failure = null,
        ))
        directory.mkdirs()
        AnnotationDraftHandle(owner, draftId, directory)
    } }

    /** Re-adopts a verified original retained before its mark existed. */
    @Suppress("TooGenericExceptionCaught")
    suspend fun importOriginal(seed: AnnotationSeed, capture: AnnotationAudioCapture): String {
        // The original's canonical parent must sit directly under root; that directory's name is
        // the draft id.
        val directory = capture.file.canonicalFile.parentFile
            ?: error("annotation original retained; prepare first")
        require(directory.parentFile == root.canonicalFile) { "annotation original retained; prepare before recording" }
        val row = dao.row(owner, directory.name) ?: error("annotation original retained; durable seed missing")
        // The stored seed must equal the caller's field by field, so a seed edited through
        // updateSeed after prepare is rejected here.
        require(row.riderId == seed.key.riderId && row.sessionId == seed.key.clip.sessionId && row.runId == seed.key.clip.runId &&
            row.cameraId == seed.cameraId && row.streamId == seed.streamId && row.sourcePtsUs == seed.sourcePtsUs &&
            row.text == seed.text && row.drawing == seed.drawing?.encode()) { "annotation seed conflict; original retained" }
        val handle = AnnotationDraftHandle(owner, row.draftId, directory)
        // The take id is the file name without extension, and the completion is marked as not
        // interrupted.
        val result = adopt(
            handle,
            AnnotationAudioCompletion(capture.file.nameWithoutExtension, false, capture),
        )
        (result as? AnnotationAdoption.Saved)?.let { return it.markId }
        // Any result other than Saved is treated as Retained and surfaced as an exception carrying
        // its reason.
        val retained = result as AnnotationAdoption.Retained
        throw IllegalStateException("annotation retained: ${retained.reason}")
    }

    // Unlike the other entry points, this does not switch to the IO dispatcher.
    suspend fun updateSeed(handle: AnnotationDraftHandle, text: String, drawing: MarkDrawing?, cueText: String?) {
        gate.withLock {
            RoomRunMarks.requireText(text); require(drawing == null || MarkDrawing.valid(drawing))
            // A cue text may be at most 80 characters, with no leading or trailing whitespace;
            // null means no cue card.
            require(cueText == null || (cueText.length <= 80 && cueText == cueText.trim()))
            db.withTransaction {
                val r = checkNotNull(dao.row(owner, handle.draftId))
                // The row is re-read inside the transaction, and it is rejected if already saved
                // or if its account or binding version differs from the current principal.
                check(r.state != "SAVED" && principal(r) == current())
                dao.put(r.copy(text = text, drawing = drawing?.encode(), cueText = cueText))
            }
        }
    }

    // Resolves a finished recording against its draft in a fixed order: a missing row is retained,
    // an already saved row is checked for sameness, a seal failure or a capture that fails
    // verification marks the row RECOVERABLE, and a missing capture with leftover audio is
    // retained. Only then does it call save.
    @Suppress("TooGenericExceptionCaught")
    suspend fun adopt(handle: AnnotationDraftHandle, completion: AnnotationAudioCompletion): AnnotationAdoption = withContext(Dispatchers.IO) { gate.withLock {
        require(handle.owner == owner && handle.root.canonicalFile == owned(handle.draftId).canonicalFile)
        val r0 = dao.row(owner, handle.draftId) ?: return@withLock Retained(handle.draftId, "draft_missing")
        if (r0.state == "SAVED") {
            // Repeated adoption of the same take is idempotent. With takeId "t1" and sha "ab…", a
            // second call with sessionId "t1" and the same hash returns Saved, while a different
            // take returns attachment_conflict. With no capture, the hash compared is empty.
            val same = r0.takeId == completion.sessionId && r0.sha256 == (completion.capture?.sha256 ?: "")
            return@withLock if (same) Saved(r0.draftId) else Retained(r0.draftId, "attachment_conflict")
        }
        completion.failure?.let { dao.put(r0.copy(state = "RECOVERABLE", takeId = completion.sessionId, interrupted = true, failure = "seal_failed")); return@withLock Retained(r0.draftId, "seal_failed") }
        completion.capture?.let {
            if (runCatching { verified(it, handle.root) }.getOrElse { false } == false) {
                dao.put(r0.copy(state = "RECOVERABLE", failure = "original_invalid")); return@withLock Retained(r0.draftId, "original_invalid")
            }
        }
        // An unlistable directory counts as still holding an original.
        val noCapture = completion.capture == null && (handle.root.listFiles()?.any { it.isFile && it.length() > 19L } ?: true)
        // This stops a capture-less completion from saving a mark that has no audio while the
        // directory still holds a file longer than the 19-byte header.
        if (noCapture) return@withLock Retained(r0.draftId, "original_retained")
        save(r0, completion.sessionId, completion.capture, completion.interrupted)
    } }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun save(r0: AnnotationAttachmentDraftRow, take: String, cap: AnnotationAudioCapture?, interrupted: Boolean): AnnotationAdoption {
        // The stem is the capture's path relative to root with '/' separators, for example
        // "<draftId>/take.ann", and it is empty without a capture.
        val stem = cap?.file?.relativeTo(root)?.invariantSeparatorsPath.orEmpty()
        val sourceBytes = RunMarkStorage.rowBytes(r0.text, r0.drawing)
        if (capacity(sourceBytes * 2 + RunMarkStorage.WRITE_OVERHEAD)) {
            db.withTransaction {
                val r = checkNotNull(dao.row(owner, r0.draftId))
                // A row that another path already saved is left as is; the call still reports
                // Saved and fires changed.
                if (r.state == "SAVED") return@withTransaction
                val marks = db.runMarkDao()
                // The mark is keyed by the draft id, so if it already exists, only the draft row
                // is marked saved.
                if (marks.mark(owner, r0.riderId, r0.sessionId, r0.runId, r0.draftId) == null) {
                    val budget = RunMarkStorage.budget(marks, owner, RunMarkStorage.Limits())
                    // Throwing inside withTransaction rolls back the transaction, and the
                    // exception propagates out of save.
                    if (!budget.take(sourceBytes * 2)) throw RunMarkStorageFull()
                    // The mark takes text and drawing from the freshly read row r, so edits made
                    // through updateSeed are kept.
                    marks.put(RunMarkRow(
                        owner, r0.riderId, r0.sessionId, r0.runId, r0.draftId, r0.cameraId, r0.streamId,
                        r0.sourcePtsUs, r.text, r.drawing, owner,
                        false, 0L, true, null, 0L, r0.createdAtMs,
                        audioBytes = cap?.bytes ?: 0L,
                        audioSha256 = cap?.sha256 ?: "", audioParts =
                            cap?.let { ((it.bytes + 32767) / 32768).toInt() } ?: 0,
                        audioDurationMs = cap?.durationMs ?: 0L, audioPreSkipSamples = cap?.preSkipSamples ?: 0,
                        audioStem = stem, audioState = if (cap == null) "NONE" else "LOCAL",
                        createText = r.text, principalAccount = r0.accountId,
                        creatorAccount = r0.accountId, principalVersion = r0.bindingVersion,
                    ))
                    // A cue card is written only when a cue text was set, and its clip metadata
                    // item is marked dirty in the same transaction.
                    r.cueText?.let {
                        db.cueCardDao().put(CueCardRow(
                            owner, r0.cueId, it, r0.sessionId, r0.runId, false, 0L,
                            r0.createdAtMs, r0.cameraId, r0.streamId, r0.sourcePtsUs,
                        ))
                        db.clipMetadataDao().markDirty(owner, ClipMetadataItems.CUE_KEY, ClipMetadataItems.cueItem(r0.cueId))
                    }
                }
                dao.put(r.copy(state = "SAVED", takeId = take, stem = stem, bytes = cap?.bytes ?: 0L,
                    sha256 = cap?.sha256 ?: "", durationMs = cap?.durationMs ?: 0L,
                    preSkipSamples = cap?.preSkipSamples ?: 0, interrupted = interrupted, failure = null))
            }
            // Runs only after the transaction commits.
            changed()
            return Saved(r0.draftId)
        }
        return Retained(r0.draftId, "storage_full")
    }

    @Suppress("TooGenericExceptionCaught")
    suspend fun recover(): List<AnnotationAdoption> = withContext(Dispatchers.IO) { gate.withLock {
        dao.rows(owner).filterNot { it.state == "SAVED" }.map { row ->
            val owned = owned(row.draftId)
            val parts = owned.listFiles().orEmpty().filter { it.isFile && (it.extension == "ann" || it.extension == "part") }
            val ann = parts.filter { it.extension == "ann" }
            val part = parts.filter { it.extension == "part" }
            // A partial file next to its own "-recovered" output is retried from the partial file.
            val selected = when {
                parts.size == 1 -> parts.single()
                // Choosing the partial file lets recoverFile re-derive and byte-compare the
                // recovered output instead of trusting it.
                ann.size == 1 && part.size == 1 && ann.single().nameWithoutExtension == part.single().nameWithoutExtension + "-recovered" -> part.single()
                else -> return@map Retained(row.draftId, "original_missing_or_ambiguous")
            }
            if (selected.canonicalFile.parentFile != owned.canonicalFile || Files.isSymbolicLink(selected.toPath())) Retained(row.draftId, "original_path_invalid") else {
                val capture = runCatching { recoverFile(selected) }.getOrNull()
                // The take id is the selected file's base name, and a recovered take is always
                // saved as interrupted, even when it is a lone .ann.
                if (capture == null) Retained(row.draftId, "original_invalid") else save(row, selected.nameWithoutExtension, capture, true)
            }
        }
    } }

    // Returns the take's base name only when the capture is the complete, verified original of an
    // unsaved draft in its own directory; otherwise it returns null.
    suspend fun retainedStem(capture: AnnotationAudioCapture): String? = withContext(Dispatchers.IO) { gate.withLock {
        val parent = capture.file.canonicalFile.parentFile ?: return@withLock null
        if (parent.parentFile != root.canonicalFile) return@withLock null
        val row = dao.row(owner, parent.name) ?: return@withLock null
        if (row.state == "SAVED") return@withLock null
        val owned = owned(row.draftId)
        val parts = owned.listFiles().orEmpty().filter { it.isFile && (it.extension == "ann" || it.extension == "part") }
        val ann = parts.filter { it.extension == "ann" }
        // Two shapes count as complete: the capture as the only .ann file, or the capture .ann
        // with its recorded length next to a .part of the same base name, as in "take.ann" with
        // "take.part".
        val complete = (parts.size == 1 && ann.singleOrNull() == capture.file) || (
            parts.size == 2 && capture.file.extension == "ann" &&
                parts.any { it.canonicalFile == capture.file.canonicalFile && it.length() == capture.bytes } &&
                parts.any { it.name == capture.file.nameWithoutExtension + ".part" }
            )
        if (!complete || capture.file.canonicalFile.parentFile != owned.canonicalFile ||
            !verified(capture, owned) || (parts + capture.file).any { Files.isSymbolicLink(it.toPath()) }
        ) return@withLock null
        capture.file.nameWithoutExtension
    } }

    // Returns false for a saved draft. Otherwise it returns the result of deleteRecursively, and
    // the directory is removed even when no row exists.
    suspend fun discard(handle: AnnotationDraftHandle): Boolean = withContext(Dispatchers.IO) { gate.withLock {
        require(handle.owner == owner && handle.root.canonicalFile == owned(handle.draftId).canonicalFile)
        val r = dao.row(owner, handle.draftId)
        // Saved drafts are never deleted.
        if (r?.state == "SAVED") false else {
            r?.let { dao.deleteUnsaved(owner, handle.draftId) }
            handle.root.deleteRecursively()
        }
    } }

    /** Deletes unsaved drafts older than [olderThanMs] with their originals; returns how many directories were removed. */
    suspend fun sweepUnsaved(olderThanMs: Long = 86_400_000): Int = withContext(Dispatchers.IO) { gate.withLock {
        // The default of 86,400,000 ms is 24 hours; with wallMs at 100,000,000 the cutoff is
        // 13,600,000, and only rows created before that are removed.
        val cutoff = wallMs() - olderThanMs
        // The row is deleted first, but the count includes only directories that were removed. A
        // failing id check in owned counts as false rather than throwing.
        dao.rows(owner).filter { it.state != "SAVED" && it.createdAtMs < cutoff }.count { r ->
            dao.deleteUnsaved(owner, r.draftId)
            runCatching { owned(r.draftId).deleteRecursively() }.getOrDefault(false)
        }
    } }

    // Maps a draft id to its directory under root and rejects anything that could resolve
    // elsewhere.
    internal fun owned(id: String): File {
        // Allows 1 to 64 letters, digits or hyphens, which excludes separators and dots, so ".."
        // is rejected.
        require(Regex("""[A-Za-z0-9-]{1,64}""").matches(id))
        val file = File(root, id)
        require(!Files.isSymbolicLink(file.toPath()) && file.canonicalFile.parentFile == root.canonicalFile)
        return file
    }
    private fun principal(r: AnnotationAttachmentDraftRow) = SpeechPrincipal(owner, r.accountId, r.bindingVersion)
    // A capture is verified when it lies directly in d, its length equals the recorded bytes and
    // falls between 20 and 196627, its SHA-256 matches, and a re-parse yields the same pre-skip.
    private fun verified(c: AnnotationAudioCapture, d: File) = c.file.canonicalFile.parentFile == d.canonicalFile && c.file.length() == c.bytes &&
        c.bytes in 20L until 196628L &&
        hash(c.file.readBytes()) == c.sha256 && recoverFile(c.file)?.preSkipSamples == c.preSkipSamples
    @Suppress("TooGenericExceptionCaught")
    private fun recoverFile(file: File): AnnotationAudioCapture? {
        // Parses an Ogg-less Opus stream and returns its capture description, or null if the
        // stream is unusable.
        val length = file.length(); if (length !in 20L until 196628L) return null
        val bytes = file.readBytes(); val skip = TalkOpus.preSkipOf(bytes.copyOfRange(0, TalkOpus.OPUS_HEAD_SIZE)) ?: return null
        // The header must equal the one rebuilt from its own pre-skip, byte for byte.
        if (!bytes.copyOfRange(0, TalkOpus.OPUS_HEAD_SIZE).contentEquals(TalkOpus.opusHead(skip))) return null
        // Walks the length-prefixed packets after the 19-byte header up to the first invalid one.
        var position = TalkOpus.OPUS_HEAD_SIZE; var samples = 0L
        while (position + 2 <= bytes.size) {
            // The size is a big-endian 16-bit prefix, so bytes 0x01 0x2C give a 300-byte packet.
            // Sizes from 1 to 4094 are accepted.
            val size = ((bytes[position].toInt() and 255) shl 8) or (bytes[position + 1].toInt() and 255)
            if (size <= 0 || size + 2 > 4096 || position + 2 + size > bytes.size) break
            val packet = bytes.copyOfRange(position + 2, position + 2 + size)
            val count = TalkOpus.packetSamples(packet) ?: break
            // Every packet must carry exactly SAMPLES_PER_PACKET samples, and the total is capped
            // at 1,488,000 samples, which is 31,000 ms at the 48 samples per millisecond used
            // below.
            if (count != TalkOpus.SAMPLES_PER_PACKET || samples + count > 1488000L) break
            samples += count.toLong(); position += size + 2
        }
        // At least one packet is required, and an .ann must be consumed exactly, while a .part may
        // end in a torn packet that is cut off.
        if (position <= TalkOpus.OPUS_HEAD_SIZE || (file.extension == "ann" && position != bytes.size)) return null
        // A partial file is truncated to its valid packets and written next to it as "-recovered.ann".
        val sealed = when (file.extension) {
            "ann" -> file
            else -> File(file.parentFile, "${file.nameWithoutExtension}-recovered.ann").also { target ->
                if (Files.isSymbolicLink(target.toPath()) || target.canonicalFile.parentFile != file.canonicalFile.parentFile) return null
                val finalBytes = bytes.copyOf(position)
                // Rewriting is skipped when the target already holds exactly these bytes, so
                // repeated recovery is stable.
                if (!target.isFile || target.length() != finalBytes.size.toLong() || !target.readBytes().contentEquals(finalBytes)) {
                    // The temporary file sits in the same directory, so the atomic move stays on
                    // one file system.
                    val temporary = Files.createTempFile(file.parentFile.toPath(), "${target.name}.", ".tmp").toFile()
                    try {
                        temporary.outputStream().use { output -> output.write(finalBytes); output.flush(); output.fd.sync() }
                        if (!temporary.readBytes().contentEquals(finalBytes)) { temporary.delete(); return null }
                        Files.move(
                            temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                    } finally {
                        // After a successful move the temporary path no longer exists, so this
                        // delete only cleans up failed attempts.
                        temporary.delete()
                    }
                }
                // The target is checked again after the move, so a target that is missing or holds
                // other content yields null.
                if (!target.isFile || target.length() != finalBytes.size.toLong() ||
                    !target.readBytes().contentEquals(finalBytes)
                ) return null
            }
        }
        // Duration in ms is samples minus pre-skip divided by 48, with at least 48 samples: 96000
        // samples and a skip of 312 give 1993 ms, and a skip above the total gives 1 ms.
        return AnnotationAudioCapture(sealed, sealed.length(), hash(sealed.readBytes()), 0, (samples - skip).coerceAtLeast(48) / 48, skip)
    }
    // Returns 64 lowercase hex characters, matching the sha256 strings stored on rows and
    // captures.
    companion object { internal fun hash(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) } }
}

