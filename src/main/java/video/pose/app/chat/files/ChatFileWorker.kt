package video.pose.app.chat.files

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import video.pose.app.chat.ChatEnvelope
import video.pose.app.ui.t

/**
 * Runs one chat file transfer (upload or download). Progress is shown as a
 * foreground notification only for big files.
 */
class ChatFileWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Uses the same notification id as the progress updates, so they replace this one
     * notification.
     */
    override suspend fun getForegroundInfo() =
        ChatFileWork.foreground(applicationContext, id.hashCode(), t("File transfer", "文件传输"), 0, 0)

    override suspend fun doWork(): Result {
        val (owner, fileId, direction) = ChatFileWork.inputs(inputData)
        if (owner == null || fileId == null || direction == null) return Result.failure()
        val env = ChatFileWork.env?.invoke()
            ?: return Result.retry()
        // The environment belongs to another owner, so this run does not touch the row.
        if (env.owner != owner) return Result.retry()
        val row = env.dao.get(owner, fileId, direction)
            ?: return Result.success()
        if (row.state == "done") return Result.success()
        // The file reference lives in the message's envelope. If it can't
        // be had, nothing will ever complete this: forget the row and its
        // part file rather than retrying forever.
        val message = env.chatDao.message(owner, row.messageId)
        // A hidden message stops a download but not an upload.
        val ref = if (message == null || (message.hidden && direction == "down")) {
            null
        } else {
            runCatching { ChatEnvelope.decodeEnvelope(message.envelope).file }.getOrNull()
        }
        if (ref == null && direction == "up" && message == null
            // local send race: the message row may not exist yet —
            // retry for up to a minute before writing the file off
            && System.currentTimeMillis() - row.updatedAtMs < 60_000
        ) {
            return Result.retry()
        }
        if (ref == null) {
            env.dao.forget(owner, fileId)
            ChatFileSweeper.deletePart(File(env.context.noBackupFilesDir, "chat-files"), fileId)
            return Result.success()
        }
        env.dao.setState(owner, fileId, direction, "running", null, System.currentTimeMillis())

        val big = ChatFileWork.isBig(ref.bytes)
        var lastForeground = 0L
        // Progress is shown at most once every two seconds and only for big files. A failed
        // setForeground is ignored so the transfer goes on.
        suspend fun progress(done: Int, total: Int) {
            val now = System.currentTimeMillis()
            if (big && now - lastForeground > 2_000) {
                lastForeground = now
                runCatching {
                    setForeground(
                        ChatFileWork.foreground(applicationContext, id.hashCode(), ref.name, done, total),
                    )
                }
            }
        }

        val outcome = try {
            if (direction == "up") {
                val uri = row.uri
                    ?: return fail(env, row, "source")
                // A source that cannot be opened fails as "source" with no retry.
                openSource(env.context, Uri.parse(uri))?.use { source ->
                    ChatFileUploader(env.api, env.blob, env.dao,
                        onProgress = { done, total -> progress(done, total) },
                    ).run(row, ref, source)
                } ?: FileOutcome.Failed("source")
            } else {
                val partDir = File(env.context.noBackupFilesDir, "chat-files").apply { mkdirs() }
                ChatFileDownloader(
                    api = env.api, blob = env.blob, dao = env.dao, partDir = partDir,
                    publish = env.saver::publish,
                    canWrite = env.canWrite,
                    onProgress = { done, total -> progress(done, total) },
                ).run(row, ref)
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown, not turned into a retry. Only a
            // row still running goes back to queued so the next run
            // resumes; a failed or done transfer is left as it is. The
            // database work runs in NonCancellable, since the job's
            // coroutine is already being cancelled.
            withContext(NonCancellable) {
                // The row is read again because the transfer may have set it to failed or done
                // before being cancelled.
                env.dao.get(owner, fileId, direction)?.let {
                    if (it.state == "running") {
                        env.dao.setState(owner, fileId, direction, "queued", null,
                            System.currentTimeMillis())
                    }
                }
            }
            throw cancelled
        }
        val now = System.currentTimeMillis()
        return when (outcome) {
            FileOutcome.Done -> {
                // Only uploads are marked done here; a finished download's row is left as it is.
                if (direction == "up") {
                    env.dao.setState(owner, fileId, direction, "done", null, now)
                }
                Result.success()
            }
            is FileOutcome.Failed -> fail(env, row, outcome.code)
            is FileOutcome.Retry -> {
                val fresh = env.dao.get(owner, fileId, direction)
                val progressed = (fresh?.doneCount ?: 0) > row.doneCount
                // runAttemptCount counts earlier runs, so this fails as "refused" from the sixth
                // run on, and only when the row's doneCount has not grown since it was read at the
                // start. For example, attempt 5 with doneCount still 3 fails, while 3 rising to 4
                // queues again.
                if (runAttemptCount >= ChatFileWork.MAX_STALLED_ATTEMPTS && !progressed) {
                    fail(env, row, "refused")
                } else {
                    env.dao.setState(owner, fileId, direction, "queued", null, now)
                    Result.retry()
                }
            }
        }
    }

    private suspend fun fail(
        env: ChatFileEnv,
        row: ChatFileTransferRow,
        code: String,
    ): Result {
        // A failed download drops its part file, except on "space" or
        // "corrupt", where the part is kept.
        if (row.direction == "down" &&
            code != "space" && code != "corrupt"
        ) {
            ChatFileSweeper.deletePart(File(env.context.noBackupFilesDir, "chat-files"), row.fileId)
        }
        env.dao.setState(row.owner, row.fileId, row.direction, "failed", code,
            System.currentTimeMillis())
        // Success stops WorkManager from running this again; the failure is kept in the row's
        // state and code.
        return Result.success()
    }

    private fun openSource(context: Context, uri: Uri): ChunkSource? {
        val fd = runCatching { context.contentResolver.openFileDescriptor(uri, "r") }
            .getOrNull() ?: return null
        val channel = FileInputStream(fd.fileDescriptor).channel
        return object : ChunkSource {
            override fun size(): Long = fd.statSize
            /**
             * A positional channel read can return fewer bytes than asked, so this loops until the
             * buffer is full or end of file. A short count means the source ended. The channel's
             * own position is never moved.
             */
            override fun read(offset: Long, into: ByteArray, length: Int): Int {
                val buffer = ByteBuffer.wrap(into, 0, length)
                var position = offset
                while (buffer.hasRemaining()) {
                    val read = channel.read(buffer, position)
                    if (read < 0) break
                    position += read
                }
                return length - buffer.remaining()
            }
            /**
             * Each close is guarded on its own, so a failure closing the channel still closes the
             * descriptor.
             */
            override fun close() {
                runCatching { channel.close() }
                runCatching { fd.close() }
            }
        }
    }
}
