package video.pose.app.chat.files

import java.io.IOException
import java.util.BitSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import video.pose.app.chat.ChatEnvelope

/**
 * Resumable encrypted uploader for one pending file transfer.
 * Stateless between runs: the confirmed bitset and the pending chunk binding
 * live on [ChatFileTransferRow]. [run] drives the whole transfer: it
 * reconciles with the server state, fetches grants for the missing chunks
 * page by page, then PUTs, confirms and persists each chunk. When the state
 * reports `more`, only the returned missing indexes are uploaded.
 *
 * Retry-safety binding. The pending row carries index + plaintext SHA-256.
 *   1. Source size is checked before anything else.
 *   2. Before the first PUT of a chunk its index and plaintext hash are stored
 *      (setPending). A pending entry for the same chunk must match the hash of
 *      the re-read source, otherwise the transfer fails.
 *   3. The pending entry is cleared once the chunk is confirmed.
 *   4. Done once the server reports COMPLETE with all indexes set.
 */
class ChatFileUploader(
    private val api: ChatFileApi,
    private val blob: BlobTransport,
    private val dao: ChatFileDao,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val pause: suspend (Long) -> Unit = { ms -> delay(ms) },
    /** PUT retry backoff per attempt. */
    private val backoffMs: LongArray = DEFAULT_BACKOFF_MS,
    /** Progress callback (confirmed done, total). */
    private val onProgress: suspend (uploaded: Int, total: Int) -> Unit = { _, _ -> },
) {
    suspend fun run(row: ChatFileTransferRow, ref: ChatEnvelope.FileRef, source: ChunkSource): FileOutcome {
        val key = ChatFileCrypto.Key(ref.id, ref.k, ref.n, ref.chunks)
        // Checked before any read or server call, so a source of the wrong length never gets a
        // pending binding.
        val verified = source.size() == ref.bytes
        if (!verified) return FileOutcome.Failed("source")
        val doneBits = BitSet.valueOf(row.doneBits) // stored little-endian bit order
        var pendingIdx = row.pendingIdx
        var pendingSha = row.pendingPlainSha
        // 4 MiB chunk buffer
        val plain = ByteArray(ChatFileCrypto.CHUNK_BYTES)
        for (round in 0 until 4) {
            // Reconcile with the server state first; awaitMessage keeps polling
            // while the file is still unknown to the server.
            val st = when (val gotState = awaitMessage(row, ref)) {
                is FileAnswer.Ok -> gotState.value
                is FileAnswer.Refused ->
                    return if (gotState.code == "unknown_file" || gotState.status == 404)
                        // Still unknown after awaitMessage stopped polling, so this stays
                        // retryable rather than failing.
                        FileOutcome.Retry("not yet") else FileOutcome.Failed("refused")
                is FileAnswer.Retry -> return FileOutcome.Retry("state ${gotState.status}")
            }
            when (st.state) {
                "COMPLETE" -> return finish(row, ref, doneBits)
                "UPLOADING" -> {}
                else -> return FileOutcome.Failed("unavailable")
            }
            // A final page means every index not listed as missing is done.
            if (!st.more) {
                // Clearing before setting drops any stored bits at or above ref.chunks.
                doneBits.clear()
                doneBits.set(0, ref.chunks)
            }
            for (missing in st.missing) {
                val clearIdx = missing
                // Out-of-range indexes from the server are ignored so the mask never grows past
                // ref.chunks.
                if (clearIdx in 0 until ref.chunks) doneBits.clear(clearIdx)
            }
            persist(row, doneBits, ref.chunks)
            // Only parts the server actually reported are touched, even when more=true.
            val needed = st.missing.filter { it in 0 until ref.chunks }.sorted()
            if (needed.isEmpty()) {
                // Nothing in range to upload yet the file is not COMPLETE, so a later run is asked
                // to reconcile again.
                return FileOutcome.Retry(if (!st.more) "complete not marked" else "empty page")
            }
            // Grants are requested 16 indexes at a time; 40 needed chunks make pages of 16, 16 and
            // 8.
            for (page in needed.chunked(16)) {
                val pageGrants = when (val gotGrants = api.grants(row.groupId, ref.id, page)) {
                    is FileAnswer.Ok -> gotGrants.value
                    is FileAnswer.Refused -> return refusal(gotGrants.status, gotGrants.code)
                    is FileAnswer.Retry -> return FileOutcome.Retry("grants ${gotGrants.status}")
                }
                // Mutable so a refreshed grant replaces the entry for just its chunk.
                val liveGrants = pageGrants.grants.associateBy { it.index }.toMutableMap()
                for (missingIdx in page) {
                    if (missingIdx in pageGrants.done) {
                        doneBits.set(missingIdx)
                        continue
                    }
                    val verifyLen = ChatFileCrypto.plainLength(ref.bytes, missingIdx)
                    val verifyRead = try {
                        // The offset uses the same 4 MiB stride as the buffer, so chunk 3 starts
                        // at byte 12_582_912; changing one size without the other misaligns every
                        // read.
                        source.read(missingIdx.toLong() * ChatFileCrypto.CHUNK_BYTES, plain, verifyLen)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        return FileOutcome.Failed("source")
                    }
                    if (verifyRead != verifyLen) return FileOutcome.Failed("source")
                    // Hashing only the first verifyLen bytes keeps leftovers from a longer earlier
                    // chunk in the shared buffer out of the hash.
                    val plainSha = ChatFileCrypto.sha256Hex(plain.copyOf(verifyLen))
                    // A pending chunk whose source bytes changed fails the whole transfer.
                    if (pendingIdx == missingIdx && pendingSha != plainSha) {
                        return FileOutcome.Failed("source")
                    }
                    // Bind the chunk's index and plaintext hash before its first PUT.
                    if (pendingIdx != missingIdx) {
                        dao.setPending(
                            row.owner, row.fileId, row.direction, missingIdx, plainSha,
                        )
                        pendingIdx = missingIdx
                        pendingSha = plainSha
                    }
                    val cipher = ChatFileCrypto.encrypt(key, missingIdx, plain, verifyLen)
                    val cipherSha = ChatFileCrypto.sha256Hex(cipher)
                    var attempt = 0
                    var regranted = false
                    var putOk = false
                    while (!putOk) {
                        val cached = liveGrants[missingIdx]
                        // A grant is reused only with at least 30 s left: expiresAtMs 100_000 at
                        // now 75_000 leaves 25 s, so it is replaced.
                        val grant = if (cached != null && cached.expiresAtMs - now() >= 30_000L) {
                            cached
                        } else {
                            // Missing or nearly expired grant: request a fresh one for this chunk, once.
                            if (regranted) return FileOutcome.Retry("grant")
                            // One regrant per chunk is shared by the expiry path and the 403 path;
                            // a second need for a grant returns Retry.
                            regranted = true
                            val regrant = when (val gotRegrant = api.grants(row.groupId, ref.id, listOf(missingIdx))) {
                                is FileAnswer.Ok -> gotRegrant.value
                                is FileAnswer.Refused -> return refusal(gotRegrant.status, gotRegrant.code)
                                is FileAnswer.Retry -> return FileOutcome.Retry("grants ${gotRegrant.status}")
                            }
                            // Already stored by the server: go straight to confirm.
                            if (missingIdx in regrant.done) {
                                putOk = true
                                continue
                            }
                            val fresh = regrant.grants.firstOrNull { g -> g.index == missingIdx }
                                ?: return FileOutcome.Retry("grant")
                            liveGrants[missingIdx] = fresh
                            fresh
                        }
                        val code = try {
                            blob.put(grant.url, grant.headers, cipher)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: IOException) {
                            -1
                        }
                        // 409/412 = already present from an earlier attempt, so confirming is safe.
                        if (code in 200..299 || code == 409 || code == 412) {
                            putOk = true
                            continue
                        }
                        // A 403 does not use a backoff attempt; with the cached grant removed, the
                        // next pass regrants unless that was already done.
                        if (code == 403) {
                            // Grant refused/expired at PUT time: reallocate just this chunk once.
                            liveGrants.remove(missingIdx)
                            if (regranted) return FileOutcome.Retry("expired")
                            continue
                        }
                        // With N backoff entries a chunk gets at most N+1 PUTs that fail without a
                        // 403 before the run gives up.
                        if (attempt >= backoffMs.size) return FileOutcome.Retry("put $code")
                        pause(backoffMs[attempt++])
                    }
                    if (missingIdx in pageGrants.done) {
                        doneBits.set(missingIdx)
                        continue
                    }
                    val conf = when (val gotConf = api.confirm(row.groupId, ref.id, listOf(FilePart(missingIdx, cipher.size, cipherSha)))) {
                        is FileAnswer.Ok -> gotConf.value
                        is FileAnswer.Refused -> return refusal(gotConf.status, gotConf.code)
                        is FileAnswer.Retry -> return FileOutcome.Retry("confirm ${gotConf.status}")
                    }
                    // The pending binding is kept, so a later run still checks the re-read source
                    // against the stored hash.
                    if (missingIdx in conf.missing) return FileOutcome.Retry("confirm missing")
                    // The pending binding is no longer needed once the chunk is confirmed.
                    dao.setPending(row.owner, row.fileId, row.direction, null, null)
                    pendingIdx = null
                    pendingSha = null
                    doneBits.set(missingIdx)
                    persist(row, doneBits, ref.chunks)
                    // Finishing needs both the server's COMPLETE and every local bit; otherwise
                    // the loop keeps uploading.
                    if (conf.state == "COMPLETE" && doneBits.cardinality() == ref.chunks) return finish(row, ref, doneBits)
                }
            }
        }
        // Four rounds of state plus uploads ended without COMPLETE.
        return FileOutcome.Retry("no progress")
    }

    /** Fetches the file state, polling up to 8 more times (2 s apart) while the file is still unknown. */
    private suspend fun awaitMessage(row: ChatFileTransferRow, ref: ChatEnvelope.FileRef): FileAnswer<FileServerState> {
        var answer = api.state(row.groupId, ref.id)
        var tries = 0
        while (answer is FileAnswer.Refused &&
            (answer.code == "unknown_file" || answer.status == 404) &&
            tries++ < 8
        ) {
            pause(2000L)
            answer = api.state(row.groupId, ref.id)
        }
        return answer
    }

    private suspend fun persist(row: ChatFileTransferRow, doneBits: BitSet, total: Int) {
        val done = doneBits.cardinality()
        // toByteArray uses the same little-endian layout that valueOf reads back, and omits
        // trailing zero bytes.
        dao.setProgress(row.owner, row.fileId, row.direction, doneBits.toByteArray(), done, now())
        onProgress(done, total)
    }

    private suspend fun finish(
        row: ChatFileTransferRow,
        ref: ChatEnvelope.FileRef,
        doneBits: BitSet,
    ): FileOutcome {
        // The server already reported COMPLETE, so every index is marked even if some bits were
        // never set locally.
        doneBits.set(0, ref.chunks) // canonical all-done mask
        persist(row, doneBits, ref.chunks)
        return FileOutcome.Done
    }

    private fun refusal(status: Int, code: String?): FileOutcome =
        when {
            // 404 reconciles like state and stays retryable; 410/409/domain codes are terminal.
            status == 404 || code == "unknown_file" -> FileOutcome.Retry("not yet")
            code == "channel_archived" -> FileOutcome.Retry("archived")
            // && binds tighter than ||, so a 409 is terminal only when it carries a code; a bare
            // 409 falls through to "refused".
            status == 410 || status == 409 && code != null || code == "file_deleted" ||
                code == "file_failed" || code == "chunk_mismatch" -> FileOutcome.Failed("unavailable")
            else -> FileOutcome.Failed("refused")
        }
}
