package video.pose.app.album

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import video.pose.core.util.toHex

class RunVoiceoversSync(
    private val owner: String,
    private val remote: RunVoiceoversRemote,
    private val files: VoiceoverFiles,
    private val dispatcher: CoroutineDispatcher,
    private val wallMs: () -> Long,
    private val foreground: () -> Boolean,
    private val threadGate: suspend (RunVoiceoverRow) -> ThreadCreateGate?,
    private val scope: CoroutineScope,
) {
    companion object {
        private val SHA = Regex("[0-9a-f]{64}")

        /** The file's key, or null when it is missing, not a regular file or unreadable. */
        private fun fileIdentity(file: File): Any? = runCatching {
            // Links are not followed, so a symlink yields null rather than its target's key.
            Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
                .takeIf { it.isRegularFile }
                ?.fileKey()
        }.getOrNull()

        /** Number of 256 KiB audio parts needed for [bytes]. */
        fun parts(bytes: Long): Int {
            val part = 262_144L
            // Ceiling division into 262,144-byte parts: 262,144 bytes gives 1 part, 262,145 gives
            // 2, and 0 gives 0, so an empty file uploads nothing.
            return ((bytes + part - 1L) / part).toInt()
        }
    }

    /**
     * Returns false when work stops without settling the row: the fence is invalid, a request
     * gives null, or the app left the foreground. Returns true otherwise, including when the row
     * disappeared.
     */
    private suspend fun createOne(asked: RunVoiceoverRow, fence: Fence): Boolean {
        if (!valid(fence) || !asked.ownedBy(fence.principal)) return false
        val key = keyOf(asked)
        val timeline = asked.timeline
        // A row with a bad timeline or digest is never uploaded. It is marked rejected only if it
        // is not a deletion.
        if (timeline == null || VoiceoverTimeline.decode(timeline) == null || !SHA.matches(asked.audioSha256)) {
            guarded(fence) {
                reread(asked)?.let { row -> dao.put(row.copy(dirty = false, rejected = !row.deleted)) }
            }
            return true
        }

        var row = asked
        var uploadedFromZero = false
        if (!row.deleted) {
            // Upload the audio part by part, resuming after the last stored part.
            val file = files.audio(row.audioStem)
            val total = parts(row.audioBytes)
            // Records that every part in this pass came from one read of the file. The
            // audio_mismatch restart below depends on it.
            if (row.partsDone == 0) uploadedFromZero = true
            while (row.partsDone < total) {
                val idx = row.partsDone
                val bytes = withContext(dispatcher) { readPart(file, idx, row.audioBytes) }
                    ?: run {
                        guarded(fence) {
                            reread(asked)?.let { dao.put(it.copy(dirty = false, rejected = true)) }
                        }
                        return true
                    }
                val sha = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()
                // Checked again because reading and hashing the part may outlast the fence.
                if (!valid(fence)) return false
                val answer = request(fence) { remote.putPart(key, idx, bytes, sha) } ?: return false
                when (answer) {
                    VoiceoverPartAnswer.Stored -> {
                        row = guarded(fence) {
                            val now = reread(asked) ?: return@guarded null
                            // Progress is stored after each part, so a later pass resumes at idx +
                            // 1 rather than re-sending.
                            now.copy(partsDone = idx + 1).also { dao.put(it) }
                        } ?: return true
                    }
                    VoiceoverPartAnswer.StagingFull -> {
                        // Staging is full: try again in ten minutes.
                        guarded(fence) {
                            reread(asked)?.let { dao.put(it.copy(retryAtMs = wallMs() + 600_000L)) }
                        }
                        return true
                    }
                }
            }
        }

        val face = row.face()
        if (!row.deleted && face != null && !row.faceOmitted) {
            while (row.facePartsDone < face.parts) {
                // Face parts are sent only while in the foreground. Leaving it stops the pass with
                // progress kept.
                if (!foreground()) return false
                val idx = row.facePartsDone
                val bytes = readPart(files.face(row.audioStem), idx, face.bytes, 8_388_608)
                if (!valid(fence)) return false
                val ok = if (bytes == null) {
                    false
                } else {
                    request(fence) { remote.putFacePart(key, idx, bytes) } ?: return false
                }
                // An unreadable or rejected face is dropped and the voiceover goes without it.
                row = guarded(fence) {
                    val held = reread(asked) ?: return@guarded null
                    (if (ok) held.copy(facePartsDone = idx + 1) else held.copy(faceOmitted = true))
                        .also { dao.put(it) }
                } ?: return true
                // After an omission or a deletion, no further face parts are sent.
                if (!ok || row.deleted) break
            }
        }

        val thread = reread(asked)?.let { threadGate(it) } ?: return true
        // A held thread blocks only creations. Deletions still go through.
        if (thread.hold && !asked.deleted) return true

        val sent = guarded(fence) {
            val now = reread(asked) ?: return@guarded null
            (if (now.sentAtMs == null) now.copy(sentAtMs = wallMs()) else now).also { dao.put(it) }
        } ?: return true
        if (sent.face() != null && !foreground()) return false
        if (!valid(fence)) return false

        var submitted = sent
        var result = (request(fence) { remote.create(listOf(createOf(submitted, thread.extension))) }
            ?: return false).single()
        // The server refused the face: send the voiceover again without it.
        if (result.error in setOf("face_invalid", "face_missing", "face_mismatch") && !sent.faceOmitted) {
            submitted = guarded(fence) {
                reread(asked)?.copy(faceOmitted = true)?.also { dao.put(it) }
            } ?: return true
            if (!valid(fence)) return false
            result = (request(fence) { remote.create(listOf(createOf(submitted, thread.extension))) }
                ?: return false).single()
        }

        if (result.error == null && result.voiceover?.deleted == false) {
            if (!valid(fence)) return false
            // Uses the timeline returned by create when present. Otherwise the voiceover is
            // fetched, and failing to confirm it stops the pass.
            val confirmed = if (result.voiceover?.timeline != null) {
                result.voiceover
            } else {
                (request(fence) { remote.one(key) } as? VoiceoverFetch.Found)?.wire ?: return false
            }
            if (!valid(fence)) return false
            if (confirmed == null || !matches(submitted, confirmed) ||
                VoiceoverTimeline.decode(confirmed.timeline) != VoiceoverTimeline.decode(submitted.timeline)
            ) {
                guarded(fence) {
                    reread(asked)?.let { dao.put(it.copy(dirty = false, rejected = true)) }
                }
                return true
            }
        }

        // Reconcile the local row with the server's answer.
        guarded(fence) {
            val held = reread(asked) ?: return@guarded
            val wire = result.voiceover
            // A reply for a different key, or a live voiceover that does not match the row,
            // rejects the row instead of merging it.
            if (result.key != keyOf(held) ||
                wire != null && (wire.key != keyOf(held) || !wire.deleted && !matches(held, wire))
            ) {
                dao.put(held.copy(dirty = false, rejected = true))
                return@guarded
            }
            val now = wallMs()
            when {
                result.error == "run_gone" -> clearRun(held)
                // The server reports a never-sequenced local creation (seq 0) as deleted. The
                // local row is rejected and a deleted published copy is stored from the server's
                // fields.
                wire != null && wire.deleted && submitted.seq == 0L && !submitted.deleted && !held.deleted -> {
                    dao.put(held.copy(dirty = false, retryAtMs = 0L, rejected = true))
                    publishConfirmed(
                        held.copy(
                            owner = voiceoverPublishedOwner(owner),
                            creator = wire.creator,
                            cameraId = wire.cameraId,
                            durationMs = wire.durationMs,
                            audioBytes = wire.audioBytes,
                            audioSha256 = wire.audioSha256,
                            audioStem = files.stem(voiceoverPublishedOwner(owner), wire.key),
                            timeline = null,
                            deleted = true,
                            seq = wire.seq,
                            dirty = false,
                            rejected = false,
                            faceJson = wire.face?.json()?.toString(),
                            pendingEdit = null,
                            pendingEditRevision = -1L,
                        ),
                    )
                }
                wire != null && wire.deleted -> settledRemoved(held.copy(seq = wire.seq))
                result.error == null && wire != null -> {
                    publishConfirmed(
                        held.copy(
                            owner = voiceoverPublishedOwner(owner),
                            state = "SYNCED",
                            deleted = false,
                            seq = wire.seq,
                            dirty = false,
                            rejected = false,
                            pendingEdit = null,
                            pendingEditRevision = -1L,
                            caption = wire.caption ?: held.caption,
                            captionRevision = maxOf(wire.captionRevision, held.captionRevision),
                            presentationKind = wire.presentationKind ?: held.presentationKind,
                        ),
                    )
                    // A local deletion stays dirty so it is still sent. Only its seq advances.
                    if (held.deleted) {
                        dao.put(held.copy(seq = maxOf(held.seq, wire.seq), retryAtMs = 0L))
                    } else {
                        dao.put(
                            held.copy(
                                state = "SYNCED",
                                seq = maxOf(held.seq, wire.seq),
                                dirty = false,
                                retryAtMs = 0L,
                                rejected = false,
                            ),
                        )
                    }
                }
                // Retried after 600,000 ms, that is ten minutes.
                result.error == "unavailable" -> dao.put(held.copy(retryAtMs = now + 600_000L))
                result.error == "audio_mismatch" && held.deleted ->
                    dao.delete(held.owner, held.riderId, held.sessionId, held.runId, held.id)
                // A resumed upload may have mixed old and new bytes: start over from the first part.
                result.error == "audio_mismatch" && !uploadedFromZero ->
                    dao.put(held.copy(retryAtMs = 0L, partsDone = 0))
                // Any other error on a deletion drops the row locally. On a live row it marks the
                // row rejected.
                held.deleted -> dao.delete(held.owner, held.riderId, held.sessionId, held.runId, held.id)
                else -> dao.put(held.copy(dirty = false, retryAtMs = 0L, rejected = true))
            }
        }
        return true
    }
}
