/*
 * Resumes or starts a chunked download of an encrypted chat file, decrypting each chunk into a
 * local part file and then handing the finished file to the publish callback. `run` works out
 * where to resume from the stored progress row and the part file's length, asks the API for
 * batches of chunk URLs, fetches each chunk through the blob transport and checks its length and
 * optional digest before decrypting. Progress is written to the DAO after every chunk so a later
 * call can resume. Once every chunk is written, the whole file is checked against the expected
 * length and SHA-256 before publishing.
 */
package video.pose.app.chat.files

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.BitSet
import java.util.concurrent.CancellationException
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.delay
import video.pose.app.chat.ChatEnvelope

/**
 * Downloads an encrypted file chunk by chunk into a part file, decrypting each chunk,
 * and publishes the finished file to the transfer's target.
 */
class ChatFileDownloader(
    private val api: ChatFileApi,
    private val blob: BlobTransport,
    private val dao: ChatFileDao,
    private val partDir: File,
    private val publish: suspend (File, name: String, mime: String, target: String) -> String,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private val backoffMs: LongArray = DEFAULT_BACKOFF_MS,
    private val onProgress: suspend (done: Int, chunks: Int) -> Unit = { _, _ -> },
    private val canWrite: (Long) -> Boolean = { true },
) {
    suspend fun run(row: ChatFileTransferRow, ref: ChatEnvelope.FileRef): FileOutcome {
        val key = ChatFileCrypto.Key(ref.id, ref.k, ref.n, ref.chunks)
        val target = row.target ?: return FileOutcome.Failed("storage")
        partDir.mkdirs()
        val part = File(partDir, "${ref.id}.part")
        // The resume point is the smaller of the stored count and the whole chunks present on
        // disk, and zero if the part file is gone; for example, a stored count of 5 with 3 chunks
        // on disk resumes at chunk 3.
        var next = row.doneCount.coerceIn(0, ref.chunks)
        val onDisk = (part.length() / CHUNK_BYTES).toInt()
        if (!part.exists() || onDisk < next) next = if (part.exists()) onDisk else 0
        // Space is checked for the rest of the part file plus a full copy for publishing; for
        // example, 10 MiB total resumed at chunk 1 asks for 6 MiB plus 10 MiB.
        if (!canWrite(runRemaining(ref, next) + ref.bytes)) return FileOutcome.Failed("space")

        try {
            RandomAccessFile(part, "rw").use { out ->
                out.channel.truncate(next * CHUNK_BYTES)
                out.seek(next * CHUNK_BYTES)
                var urls = emptyMap<Int, FileReadUrl>()
                while (next < ref.chunks) {
                    // URLs are requested for up to 8 chunks at a time; for example, next 5 of 10
                    // chunks gives indices 5 to 9.
                    val batch = (next until minOf(next + 8, ref.chunks)).toList()
                    when (val r = api.read(row.groupId, ref.id, batch)) {
                        is FileAnswer.Ok -> urls = r.value.associateBy { it.index }
                        is FileAnswer.Retry -> return FileOutcome.Retry("read ${r.status}")
                        is FileAnswer.Refused -> return when (val s = api.state(row.groupId, ref.id)) {
                            is FileAnswer.Ok -> if (s.value.state == "UPLOADING") FileOutcome.Retry("uploading")
                            else FileOutcome.Failed("unavailable")
                            is FileAnswer.Retry -> FileOutcome.Retry("state")
                            is FileAnswer.Refused -> if (s.status == 404 || s.status == 410) {
                                FileOutcome.Failed("unavailable")
                            } else {
                                FileOutcome.Failed("refused")
                            }
                        }
                    }
                    for (i in batch) {
                        if (!canWrite(runRemaining(ref, i) + ref.bytes)) return FileOutcome.Failed("space")
                        // A chunk the server returned no URL for ends this run as retryable rather
                        // than skipping it.
                        var url = urls[i] ?: return FileOutcome.Retry("no url")
                        var refreshed = false
                        var attempt = 0
                        while (true) {
                            // The expected ciphertext length for chunk i is used both as the fetch
                            // length and as the size check below.
                            val want = ChatFileCrypto.cipherLength(ref.bytes, i)
                            // A failed fetch is treated like an unknown status and retried with backoff.
                            val (code, ct) = try {
                                blob.get(url.url, want)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: IOException) {
                                -1 to ByteArray(0)
                            }
                            when {
                                // A 2xx with the wrong length or digest falls through to the backoff below.
                                code in 200..299 && ct.size == want &&
                                    (url.ctSha256 == null || ChatFileCrypto.sha256Hex(ct) == url.ctSha256) -> {
                                    val plain = try {
                                        ChatFileCrypto.decrypt(key, i, ct)
                                    } catch (e: AEADBadTagException) {
                                        // An authentication failure means the stored data cannot
                                        // be trusted, so the part file and progress are discarded.
                                        return fail(row, ref, part)
                                    }
                                    if (plain == null) return FileOutcome.Retry("no data")
                                    out.write(plain)
                                    // Forcing the write to disk before saving progress keeps the
                                    // recorded count from running ahead of the bytes on disk.
                                    out.channel.force(false)
                                    next = i + 1
                                    // Chunks are written strictly in order, so the progress bitmap
                                    // is always the first `next` bits set.
                                    val bits = BitSet()
                                    bits.set(0, next)
                                    dao.setProgress(row.owner, row.fileId, row.direction, bits.toByteArray(), next, now())
                                    onProgress(next, ref.chunks)
                                    break
                                }
                                // Each chunk gets one URL refresh on 401 or 403; a second
                                // rejection ends the run as retryable.
                                code == 401 || code == 403 -> if (refreshed) return FileOutcome.Retry("expired") else {
                                    refreshed = true
                                    when (val r = api.read(row.groupId, ref.id, listOf(i))) {
                                        is FileAnswer.Ok -> url = r.value.firstOrNull { it.index == i } ?: return FileOutcome.Retry("no url")
                                        is FileAnswer.Retry -> return FileOutcome.Retry("read ${r.status}")
                                        is FileAnswer.Refused -> return FileOutcome.Failed("refused")
                                    }
                                }
                                code == 404 -> return FileOutcome.Failed("unavailable")
                                // Other failures wait through each backoff delay in turn before
                                // giving up.
                                attempt < backoffMs.size -> {
                                    pause(backoffMs[attempt])
                                    attempt++
                                }
                                else -> return if (code in 200..299) fail(row, ref, part) else FileOutcome.Retry("get $code")
                            }
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            return FileOutcome.Failed("storage")
        }
        // The whole-file length and digest are checked once more, because chunk checks alone do
        // not prove the chunks form the expected file.
        if (part.length() != ref.bytes ||
            ChatFileCrypto.sha256Hex(part.inputStream().buffered()) != ref.sha256
        ) return fail(row, ref, part)
        if (!canWrite(ref.bytes)) return FileOutcome.Failed("space")
        val saved = try {
            publish(part, ref.name, ref.mime, target)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return FileOutcome.Failed("storage")
        }
        // The part file is removed only after publishing succeeds, and the DAO records where the
        // file was saved.
        part.delete()
        dao.downloaded(row.owner, row.fileId, saved, now())
        return FileOutcome.Done
    }

    // Deletes the part file, clears the stored progress to zero chunks and reports the file as
    // corrupt, so the next attempt starts from scratch.
    private suspend fun fail(row: ChatFileTransferRow, ref: ChatEnvelope.FileRef, part: File): FileOutcome {
        part.delete()
        dao.setProgress(row.owner, row.fileId, row.direction, ByteArray(0), 0, now())
        return FileOutcome.Failed("corrupt")
    }

    // Counts the bytes not yet written when starting at chunk `from`, using the fixed chunk size.
    private fun runRemaining(ref: ChatEnvelope.FileRef, from: Int): Long =
        ref.bytes - from.toLong() * CHUNK_BYTES

    private companion object {
        /**
         * Each plaintext chunk is 4 MiB, so seek and truncate offsets are the chunk index times
         * this size.
         */
        const val CHUNK_BYTES = 4_194_304L
    }
}
