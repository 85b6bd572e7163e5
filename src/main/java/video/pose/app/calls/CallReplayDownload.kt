package video.pose.app.calls

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Downloads call replay media into [dir] so it can be played back from local files.
 *
 * Pure JVM (no Android classes).
 *
 * - Per-sha single-flight: concurrent fetches of the same sha serialize.
 * - Integrity: a part is accepted only when `.part`'s length EQUALS the ledger size and its
 *   SHA-256 matches the ledger sha. An oversized `.part` is deleted before resuming. While
 *   recording, downloading continues only while the projected remaining size still leaves
 *   `floorBytes` free.
 * - Errors (network, unexpected status, size overflow) retry up to `maxTries` times, asking
 *   `refresh` for a fresh source URL before each retry.
 */
class CallReplayDownload(
    private val dir: File,
    // Free space on the download partition.
    private val usable: () -> Long = {
        dir.mkdirs()
        dir.usableSpace
    },
    // Free space that must remain while recording.
    private val floorBytes: Long = 500L * 1024 * 1024,
    private val connect: (java.net.URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val maxTries: Int = 6,
    private val recording: () -> Boolean = { false },
    private val open: (File, Boolean) -> FileOutputStream = { f, append -> FileOutputStream(f, append) },
) {
    data class Item(val sha256: String, val bytes: Long, val url: String)

    sealed interface Result {
        data class Done(val files: Map<String, File>) : Result

        // Free space would fall below the floor. `needed` is what is still to be downloaded,
        // `total` the size of the whole set.
        data class NoSpace(val needed: Long, val total: Long) : Result
        data object Failed : Result
    }

    fun fileOf(sha: String) = File(dir, "$sha.mp4")

    // Prefers the replay rendition, then the merged one, then every part. Entries without a
    // valid sha, size or https URL are skipped; duplicate shas are kept once.
    fun items(media: SpanMedia): List<Item> {
        // Insertion order is kept and the first entry for a sha wins.
        val out = LinkedHashMap<String, Item>()
        val replay = media.replay
        val merged = media.merged
        if (replay != null) addItem(out, replay.sha256, replay.bytes, replay.url)
        else if (merged != null) addItem(out, merged.sha256, merged.bytes, merged.url)
        else media.parts.forEach { addItem(out, it.sha256, it.bytes, it.url) }
        return out.values.toList()
    }

    private fun addItem(out: LinkedHashMap<String, Item>, sha: String, bytes: Long, url: String) {
        if (sha.length == 64 && bytes > 0 && url.startsWith("https://")) {
            out.putIfAbsent(sha, Item(sha, bytes, url))
        }
    }

    suspend fun fetchAll(
        items: List<Item>,
        progress: (downloaded: Long, total: Long) -> Unit,
        refresh: suspend () -> Map<String, String>?,
    ): Result {
        dir.mkdirs()
        val total = items.sumOf { it.bytes }
        val missing = items.filterNot { fileOf(it.sha256).length() == it.bytes }
        var done = items.sumOf { if (fileOf(it.sha256).length() == it.bytes) it.bytes else 0L }
        // Bytes already in a `.part` count as present. E.g. a 100-byte item with 30 bytes on disk
        // needs 70.
        val need = missing.sumOf { it.bytes - partOf(it).length().coerceAtMost(it.bytes) }
        // The space check applies only while recording and only when something is left to fetch.
        if (need > 0 && recording() && usable() - need < floorBytes) return Result.NoSpace(need, total)
        progress(done, total)
        for (item in missing) {
            // Progress for this item is reported as `before` plus the bytes now in its `.part`,
            // which includes any resumed prefix.
            val before = done
            val result = lockOf(item.sha256).withLock {
                // Rechecked under the lock, since a concurrent fetch of the same sha may have
                // finished it meanwhile.
                if (fileOf(item.sha256).length() == item.bytes) Got.DONE
                else fetchOne(item, refresh) { downloaded -> progress(before + downloaded, total) }
            }
            when (result) {
                Got.DONE -> { done = before + item.bytes; progress(done, total) }
                Got.NO_SPACE, Got.PAUSED -> {
                    // Recomputed because the failing item's `.part` was deleted, so its full size
                    // counts again.
                    return Result.NoSpace(missing.filterNot { fileOf(it.sha256).length() == it.bytes }.sumOf { it.bytes - partOf(it).length().coerceAtMost(it.bytes) }, total)
                }
                Got.FAILED -> return Result.Failed
            }
        }
        // Includes items that were already present before this call.
        return Result.Done(items.associate { it.sha256 to fileOf(it.sha256) })
    }

    private fun lockOf(sha: String): Mutex = CallReplayLocks.of(dir, sha)

    private fun partOf(item: Item) = File(dir, "${item.sha256}.part")

    // A failed local write (e.g. a full disk) ends the download instead of being retried
    // like a remote error.
    private class LocalWriteFailed(cause: IOException) : IOException(cause)

    // Raised when writing on would take free space below `floorBytes` while recording.
    private class RecordingFloor : IOException()

    private enum class Got {
        DONE, FAILED, NO_SPACE, PAUSED
    }

    // Local stream failures are rewrapped so the catch below can tell them apart from network
    // IOExceptions.
    private inline fun <T> local(block: () -> T): T = try {
        block()
    } catch (e: IOException) {
        throw LocalWriteFailed(e)
    }

    private suspend fun fetchOne(
        item: Item,
        refresh: suspend () -> Map<String, String>?,
        onBytes: (Long) -> Unit,
    ): Got {
        var url = item.url
        for (attempt in 0 until maxTries) {
            currentCoroutineContext().ensureActive()
            if (attempt > 0) {
                try {
                    // The refreshed map is keyed by sha. A missing entry or a failed refresh keeps
                    // the previous URL.
                    refresh()?.get(item.sha256)?.let { url = it }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                }
            }
            val part = partOf(item)
            try {
                // An oversized `.part` can't be resumed from its length, so it restarts empty.
                if (part.length() > item.bytes) part.delete()
                val start = part.length()
                if (start == item.bytes) {
                    // A complete `.part` left from an earlier run is verified and committed
                    // without downloading it again.
                    if (sha256Of(part) == item.sha256 && part.renameTo(fileOf(item.sha256))) return Got.DONE
                    part.delete()
                    continue
                }
                val connection = connect(URL(url))
                try {
                    connection.connectTimeout = 15_000
                    connection.readTimeout = 30_000
                    if (start > 0) connection.setRequestProperty("Range", "bytes=$start-")
                    val code = connection.responseCode
                    // A server that ignores Range answers 200 with the whole body, so the partial
                    // file is dropped and rewritten from byte zero. Otherwise a resume must get
                    // 206 and a fresh start 200.
                    if (start > 0 && code == 200) part.delete()
                    else if (code != (if (start > 0) 206 else 200)) throw IOException("status $code")
                    val append = start > 0 && code == 206
                    connection.inputStream.use { input ->
                        local { open(part, append) }.use { output ->
                            var written = if (append) start else 0L
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                // Reaching exactly item.bytes is allowed; one byte past it aborts
                                // this attempt.
                                if (written + read > item.bytes) throw IOException("size_overflow")
                                // Checks what this item still needs, not the whole set. E.g. 100
                                // MB item, 40 MB written, 500 MB floor: writing goes on only while
                                // at least 560 MB is free.
                                if (recording() && usable() - (item.bytes - written) < floorBytes) {
                                    throw RecordingFloor()
                                }
                                local { output.write(buffer, 0, read) }
                                written += read
                                onBytes(written)
                            }
                            local {
                                output.flush()
                                // Forces the bytes to disk before the hash check and rename commit
                                // the file.
                                output.fd.sync()
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                // A body that ends short keeps the `.part`, so the next attempt resumes from its
                // length.
                if (part.length() != item.bytes) continue
                if (sha256Of(part) != item.sha256) {
                    part.delete()
                    continue
                }
                // A failed rename ends this item without further attempts.
                return if (part.renameTo(fileOf(item.sha256))) Got.DONE else Got.FAILED
            } catch (error: CancellationException) {
                throw error
            } catch (_: LocalWriteFailed) {
                part.delete()
                return Got.NO_SPACE
            } catch (_: RecordingFloor) {
                part.delete()
                return Got.PAUSED
            } catch (_: IOException) {
            } catch (_: RuntimeException) {
            }
        }
        return Got.FAILED
    }

    private fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, so only a lowercase ledger sha can ever match.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        // Points every media entry that has a downloaded file at that file's URI.
        private fun localizedUri(files: Map<String, File>, sha: String): String? = files[sha]?.toURI()?.toString()
        fun localized(media: SpanMedia, files: Map<String, File>): SpanMedia = media.copy(
            parts = media.parts.map { part -> localizedUri(files, part.sha256)?.let { part.copy(url = it) } ?: part },
            merged = media.merged?.let { merged -> localizedUri(files, merged.sha256)?.let { merged.copy(url = it) } ?: merged },
            replay = media.replay?.let { replay -> localizedUri(files, replay.sha256)?.let { replay.copy(url = it) } ?: replay },
        )
    }
}
