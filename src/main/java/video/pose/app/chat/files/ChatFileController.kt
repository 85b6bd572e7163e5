/*
 * Turns picked files into chat file messages, queues uploads and downloads through ChatFileWork,
 * and exports shared pictures and voice notes to device storage. Transfer state lives in
 * ChatFileDao rows keyed by owner, file id and direction, and most actions write or update a row
 * and then enqueue or cancel its work. [transfers] mirrors those rows, [preparing] counts sends
 * still being read and hashed, and [saved] carries outcomes of open, share and save. Call
 * [reconcile] to resume unfinished rows, both once at start and again on every [entryChanges]
 * emission.
 */
package video.pose.app.chat.files

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import video.pose.app.chat.ChatComposer
import video.pose.app.chat.ChatDao
import video.pose.app.chat.ChatEnvelope

/**
 * Chat file transfers: sending picked files, downloads, pause and retry,
 * and saving shared pictures and voice notes.
 */
class ChatFileController internal constructor(
    private val context: Context,
    internal val owner: String,
    private val dao: ChatFileDao,
    private val chatDao: ChatDao,
    private val scope: CoroutineScope,
    private val composer: () -> ChatComposer?,
    private val expect: () -> Pair<String?, Long?>,
    private val pictureBytes: suspend (ChatEnvelope.Envelope) -> ByteArray?,
    private val voiceChunks: suspend (String) -> List<ByteArray>?,
    private val entryChanges: Flow<Unit> = emptyFlow(),
    private val saver: ChatFileSaver = ChatFileSaver(context),
    private val canWrite: (Long) -> Boolean = { true },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val report: (String) -> Unit = {},
    private val mediaDeviceZone: (String, String) -> ZoneId = { _, _ -> ZoneId.systemDefault() },
) : ChatFileSurface {
    // Rows are keyed by file id alone, so if one file id has both an up and a down row,
    // associateBy keeps only the later one in the list. Until the first database emission the map
    // is empty, which [retryUpload] and [savedIntent] also see.
    override val transfers: StateFlow<Map<String, ChatFileTransferRow>> =
        dao.watchAll(owner).map { rows -> rows.associateBy { it.fileId } }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    // Incremented at the start of each send coroutine and decremented in its finally block, so it
    // returns to zero even after early returns or failures.
    private val preparingFlow = MutableStateFlow(0)
    override val preparing: StateFlow<Int> get() = preparingFlow
    // With no replay, a result emitted while nobody collects is lost. If collectors lag and the
    // four buffer slots are full, tryEmit returns false and drops the result.
    private val savedFlow = MutableSharedFlow<Boolean>(extraBufferCapacity = 4)
    override val saved: SharedFlow<Boolean> get() = savedFlow

    /** Start observing entry changes, sweep stale rows and re-enqueue every
     *  unfinished file transfer. */
    fun reconcile() {
        // Re-enqueues every unfinished row on each entry change. A database error becomes an empty
        // list, so that round queues nothing. With the default emptyFlow this coroutine ends at
        // once.
        scope.launch(Dispatchers.IO) {
            entryChanges.collect {
                runCatching { dao.unfinished(owner) }.getOrDefault(emptyList())
                    .forEach { row ->
                        ChatFileWork.enqueue(context, owner, row.direction, row.fileId, false)
                    }
            }
        }
        // Runs concurrently with the collector above, with no ordering between them. Sweep
        // failures are swallowed so the re-enqueue still happens.
        scope.launch(Dispatchers.IO) {
            runCatching { sweeper.sweep(owner) }
            runCatching { dao.unfinished(owner) }.getOrDefault(emptyList()).forEach { row ->
                ChatFileWork.enqueue(context, owner, row.direction, row.fileId, false)
            }
        }
    }

    // Works on the no-backup "chat-files" directory. The first lambda reports whether a row's
    // message is missing or hidden, along with its direction, age and the current time, and
    // ChatFileSweeper.messageGone decides. The second lambda cancels the row's work.
    internal val sweeper = ChatFileSweeper(
        dao, File(context.noBackupFilesDir, "chat-files"),
        { live, row ->
            val m = chatDao.message(live, row.messageId)
            ChatFileSweeper.messageGone(
                m == null,
                m?.hidden == true,
                row.direction, row.updatedAtMs, clock(),
            )
        },
        { dir, id -> ChatFileWork.cancel(context, dir, id) },
    )

    /** Grants, describes, hashes and sends one picked file, then queues its
     *  upload. */
    override fun send(uri: Uri) {
        val resolver = context.contentResolver
        scope.launch(Dispatchers.IO) {
            preparingFlow.update { it + 1 }
            try {
            // Persistable read grant; failure is ignored.
            runCatching {
                resolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            // The name falls back from the provider's display name to the URI's last path segment
            // and then to "file". The MIME type may be null here.
            val (rawName, mime) = describe(uri)
            // A null stream and a zero-byte file are both rejected, and the finally block still
            // decrements [preparing].
            val hashed = resolver.openInputStream(uri)?.use { hash(it) }
            if (hashed == null || hashed.second < 1) {
                report("event=chat file unreadable")
                return@launch
            }
            val (sha, bytes) = hashed
            // Each send draws a fresh file id, key and nonce. The chunk count is derived from the
            // hashed byte total.
            val file = ChatEnvelope.FileRef(
                id = ChatFileCrypto.newFileId(),
                name = sanitizeName(rawName),
                mime = normalizeMime(mime),
                bytes = bytes,
                sha256 = sha,
                chunk = ChatFileCrypto.CHUNK_BYTES,
                chunks = ChatFileCrypto.chunkCount(bytes),
                k = ChatFileCrypto.newKey(),
                n = ChatFileCrypto.newNonce(),
            )
            // The expectation is passed only when both parts are non-null. A missing composer or a
            // null message id means nothing is enqueued or reported.
            val id = composer()?.sendFile(file, uri.toString(), expect = expect().let { (g, n) -> if (g != null && n != null) g to n else null })
            if (id != null) {
                ChatFileWork.enqueue(context, owner, "up", file.id, true)
                report("event=chat file queued message=$id")
            }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine can stop; every other exception ends
                // in a report.
                if (e is CancellationException) throw e
                // Failures are reported, not retried.
                report("event=chat file prepare failed ${e.javaClass.simpleName}")
            } finally {
                preparingFlow.update { it - 1 }
            }
        }
    }

    private fun describe(uri: Uri): Pair<String, String?> {
        val resolver = context.contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment ?: "file"
        return name to resolver.getType(uri)
    }

    // Reads the whole stream in 64 KiB blocks, feeding both the digest and the byte count from a
    // single pass.
    private fun hash(input: InputStream): Pair<String, Long> {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
            total += n
        }
        // Each byte becomes two lowercase hex digits, with negative bytes shown unsigned, giving a
        // 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) } to total
    }

    /** Queues a download of the message's file to [safTarget] (or downloads).
     *  Partial progress is kept unless the prior row is done or corrupt. */
    override fun download(messageId: String, safTarget: String?) {
        scope.launch(Dispatchers.IO) {
            // A missing message or an envelope without a file reference ends the request silently.
            val msg = chatDao.message(owner, messageId) ?: return@launch
            val ref = runCatching { ChatEnvelope.decodeEnvelope(msg.envelope).file }
                .getOrNull() ?: return@launch
            val prior = dao.get(owner, ref.id, "down")
            // For example, a paused prior row with doneCount 3 keeps its bits and count 3 under
            // the new queued state. A done or corrupt row restarts from an empty bitmap.
            val keep = prior?.takeUnless { it.state == "done" || it.error == "corrupt" }
            // Replaces any prior row. The uri is cleared, the error is reset, and the target
            // defaults to "downloads".
            dao.put(
                ChatFileTransferRow(
                    owner = owner, fileId = ref.id, direction = "down",
                    groupId = msg.groupId, messageId = messageId, uri = null,
                    target = safTarget ?: "downloads",
                    doneBits = keep?.doneBits ?: ByteArray(0), doneCount = keep?.doneCount ?: 0,
                    state = "queued", error = null,
                    updatedAtMs = clock(),
                ),
            )
            ChatFileWork.enqueue(context, owner, "down", ref.id, true)
        }
    }

    /** User-initiated pause: an unfinished transfer is marked paused and its
     *  work cancelled. */
    override fun pause(fileId: String, direction: String) {
        scope.launch(Dispatchers.IO) {
            // A completed transfer keeps its "done" state.
            val row = dao.get(owner, fileId, direction)
            // A missing or done row is left untouched, but the work is cancelled in every case.
            if (row != null && row.state != "done") {
                dao.setState(owner, fileId, direction,
                    "paused", null, clock())
            }
            ChatFileWork.cancel(context, direction, fileId)
        }
    }

    /** Requeues the upload belonging to [messageId]. */
    override fun retryUpload(messageId: String) {
        scope.launch(Dispatchers.IO) {
            // Searches the snapshot in [transfers], so an upload row whose entry was replaced by a
            // down row for the same file id is not found.
            val row = transfers.value.values.find {
                it.messageId == messageId && it.direction == "up"
            } ?: return@launch
            // Clears the previous error before requeueing the work.
            dao.setState(owner, row.fileId, row.direction, "queued", null, clock())
            ChatFileWork.enqueue(context, owner, row.direction, row.fileId, true)
        }
    }

    /** A view or send intent with a read grant for a completed download, or
     *  null when there is no saved file. */
    private fun savedIntent(fileId: String, forShare: Boolean): Intent? {
        // Only a finished download with a recorded uri qualifies. If the provider gives no type,
        // the generic binary type is used.
        val row = transfers.value[fileId]
            ?.takeIf { it.direction == "down" && it.state == "done" }
            ?: return null
        val uri = Uri.parse(row.uri ?: return null)
        val mime = runCatching { context.contentResolver.getType(uri) }
            .getOrNull() ?: "application/octet-stream"
        val intent = if (forShare) {
            Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
        } else {
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
        }
        // The read grant lets the receiving app read the content URI.
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** Open a saved file with a read grant; failure is emitted on [saved]. */
    override fun open(fileId: String) {
        // Runs on the caller's thread. A missing saved file returns without emitting anything.
        // NEW_TASK is needed when the context is not an activity.
        val intent = savedIntent(fileId, forShare = false) ?: return
        runCatching {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { savedFlow.tryEmit(false) }
    }

    /** Share a saved file through a chooser; failure is emitted on [saved]. */
    override fun share(fileId: String) {
        val intent = savedIntent(fileId, forShare = true) ?: return
        runCatching {
            context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { savedFlow.tryEmit(false) }
    }

    /**
     * Save-to-gallery for a shared picture: the fetched bytes must match the
     * blob's size and hash before they are published to pictures. The
     * outcome is emitted on [saved].
     */
    override fun savePicture(messageId: String) {
        scope.launch(Dispatchers.IO) {
            // Every failure (missing message, blob or bytes, a mismatch, no space, or a publish
            // error) is caught here and reported as false.
            val saved = try {
                val envelope = ChatEnvelope.decodeEnvelope(chatDao.message(owner, messageId)!!.envelope)
                val blob = envelope.blob!!
                val bytes = pictureBytes(envelope)!!
                // Both the byte count and the SHA-256 hex must match the blob before anything is
                // written.
                check(bytes.size.toLong() == blob.size &&
                    ChatEnvelope.sha256Hex(bytes) == blob.sha256)
                // Receives the byte count; the default always allows the write.
                check(canWrite(bytes.size.toLong()))
                // The file name is built from the MIME type, the send time and the zone chosen for
                // the group and sender.
                val displayName = ChatFileSaver.pictureName(
                    blob.mime, envelope.sentAtMs,
                    mediaDeviceZone(envelope.group, envelope.from),
                )
                saver.publish(bytes, displayName, blob.mime, "pictures")
                true
            } catch (e: Throwable) {
                report("event=chat picture save failed ${e.javaClass.simpleName}")
                false
            }
            savedFlow.tryEmit(saved)
        }
    }

    /**
     * Save-to-phone for a shared voice note: the local chunks are exported
     * and published to downloads. The outcome is emitted on [saved].
     */
    override fun saveVoice(messageId: String) {
        scope.launch(Dispatchers.IO) {
            val saved = try {
                val envelope = ChatEnvelope.decodeEnvelope(chatDao.message(owner, messageId)!!.envelope)
                val voice = envelope.voice!!
                // A null chunk list or a null export throws and ends as false.
                val bytes = ChatVoiceExport.export(voice, voiceChunks(messageId)!!)!!
                check(canWrite(bytes.bytes.size.toLong()))
                val displayName = ChatFileSaver.voiceName(
                    envelope.sentAtMs, bytes.extension,
                    mediaDeviceZone(envelope.group, envelope.from),
                )
                // The export supplies its own MIME type and extension.
                saver.publish(bytes.bytes, displayName, bytes.mime, "downloads")
                true
            } catch (e: Throwable) {
                report("event=chat voice save failed ${e.javaClass.simpleName}")
                false
            }
            savedFlow.tryEmit(saved)
        }
    }

    companion object {
        /**
         * Separators and control characters become underscores; the trimmed
         * name is clipped to 255 code points and must pass
         * [ChatEnvelope.isValidFileName], otherwise "file" is used.
         */
        fun sanitizeName(raw: String): String {
            // Slashes, backslashes and ISO control characters become underscores, then surrounding
            // whitespace is trimmed. For example, " a/b\n.txt " becomes "a_b_.txt".
            val stripped = buildString {
                for (c in raw) {
                    append(
                        if (c == '/' || c == '\\' || Character.isISOControl(c)) '_' else c,
                    )
                }
            }.trim()
            // Counting code points keeps surrogate pairs intact. A name of 300 emoji (600 chars)
            // is clipped to 255 emoji, which is 510 chars.
            val truncated =
                if (stripped.codePointCount(0, stripped.length) > 255) {
                    stripped.substring(0, stripped.offsetByCodePoints(0, 255))
                } else stripped
            // An empty result, or a name failing ChatEnvelope.isValidFileName, falls back to
            // "file".
            val name = truncated.ifEmpty { "file" }
            return if (ChatEnvelope.isValidFileName(name)) name else "file"
        }

        /** The trimmed, lowercased MIME type if well-formed, otherwise
         *  application/octet-stream. */
        fun normalizeMime(raw: String?): String {
            // A null value becomes an empty string, which fails the pattern. For example, "
            // Image/PNG " becomes "image/png".
            val candidate = raw?.trim()?.lowercase().orEmpty()
            // Each side of the slash allows 1 to 63 characters, and the overall length is capped
            // at 100. Parameters such as "; charset=utf-8" contain characters the pattern rejects,
            // so such values fall back to the generic binary type.
            return if (candidate.length <= 100 &&
                Regex("^[a-z0-9][a-z0-9!#\$&^_.+-]{0,62}/[a-z0-9][a-z0-9!#\$&^_.+-]{0,62}$").matches(candidate)
            ) {
                candidate
            } else {
                "application/octet-stream"
            }
        }
    }
}
