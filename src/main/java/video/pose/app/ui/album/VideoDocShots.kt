package video.pose.app.ui.album

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.album.ClipFrame
import video.pose.app.album.CropRect

/**
 * The question's **document** frames, decoded straight from the source video.
 *
 * The file is opened for *this question's* instant and nothing else, and the result
 * is written beside the recording, so it is decoded once and then loaded from disk
 * for as long as the file exists.
 *
 * One at a time: decodes are serialized, so opening several captures at once is a
 * queue, not an immediate.
 */
class VideoDocShots(
    private val frames: FilmstripFrames = RetrieverFrames,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Holds at most 24 shots, counted by entries rather than bytes, and keyed by the target file's
     * path.
     */
    private val memory = LruCache<String, Bitmap>(24)
    /**
     * Serializes decodes, so concurrent callers wait their turn instead of opening the video in
     * parallel.
     */
    private val one = Mutex()

    /** The shot at [localMs] within [file]. Null when nothing decodes. */
    suspend fun shot(
        file: File,
        localMs: Long,
        cameraId: String,
        streamId: String,
        sourceMs: Long,
    ): Bitmap? = withContext(io) {
        val dir = file.parentFile ?: return@withContext null
        val target = File(dir, name(cameraId, streamId, sourceMs))
        // Checked before the lock so a cached shot never waits behind a running decode.
        memory[target.path]?.let { return@withContext it }
        one.withLock {
            // Checked again because another caller may have stored this shot while this one
            // waited.
            memory[target.path]?.let { return@withLock it }
            // Stored beside the file it documents.
            val decoded = target.takeIf { it.isFile }
                ?.let { runCatching { BitmapFactory.decodeFile(it.path) }.getOrNull() }
                ?: try {
                    make(file, localMs, target)
                } catch (e: CancellationException) {
                    // Rethrown so a cancelled caller stays cancelled instead of receiving null.
                    throw e
                } catch (e: Exception) {
                    null
                }
            // Failures are not cached, so a later call retries the decode.
            decoded?.also { memory.put(target.path, it) }
        }
    }

    private fun make(file: File, localMs: Long, target: File): Bitmap? {
        if (!file.isFile) return null
        // Milliseconds become microseconds, with negative times treated as 0. For example, 1500 ms
        // becomes 1_500_000.
        val raw = frames.open(file).use { it.frame(localMs.coerceAtLeast(0) * 1_000L, EDGE) }
            ?: return null
        if (raw.width <= 0 || raw.height <= 0) return null
        // Scaled down so the longer side is at most EDGE.
        val k = EDGE.toFloat() / maxOf(raw.width, raw.height)
        // For example, 1920×1080 gives k = 320/1920, which makes 320×180. Frames already within
        // EDGE are kept as they are. The minimum of 1 stops a very thin frame from scaling to
        // zero.
        val shot = if (k >= 1f) raw else Bitmap.createScaledBitmap(
            raw, (raw.width * k).toInt().coerceAtLeast(1),
            (raw.height * k).toInt().coerceAtLeast(1), true,
        ).also { if (it !== raw) raw.recycle() }
        // Written to a temporary file and renamed into place, so a reader of this
        // path never sees a half-written JPEG.
        val tmp = File(target.parentFile, "${target.name}.tmp")
        val committed = runCatching {
            val ok = tmp.outputStream().use {
                shot.compress(Bitmap.CompressFormat.JPEG, 80, it)
            }
            ok && tmp.renameTo(target)
        }.getOrDefault(false)
        // Even if the write or rename fails, the shot is still returned and cached. The next
        // session decodes it again.
        if (!committed) tmp.delete()
        return shot
    }

    companion object {
        const val EDGE = 320

        /** File name of a shot, keyed by camera, stream and source time. */
        internal fun name(cameraId: String, streamId: String, sourceMs: Long): String =
            "docshot-${safe(cameraId)}-${safe(streamId)}-$sourceMs.jpg"

        /**
         * Any character other than a letter, digit, '-' or '_' becomes '_', so an id cannot add
         * path separators. The result is capped at 64 characters.
         */
        private fun safe(id: String): String =
            id.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }
                .joinToString("").take(64)
    }
}

/**
 * Width÷height of the crop rectangle on screen, swapped for odd rotations.
 * An absent frame is the whole capture.
 */
internal fun framedAspect(width: Int, height: Int, frame: ClipFrame?): Float {
    val canonical = frame?.canonical()?.crop ?: CropRect.WHOLE
    // Only the denominator is clamped to at least 1, which prevents division by zero.
    val raw = canonical.widthK.toFloat() * width / (canonical.heightK.toFloat() * height)
        .coerceAtLeast(1f)
    // An odd rotation turns the crop sideways, so the ratio is inverted.
    return if ((frame?.rotation ?: 0) % 2 == 1) 1f / raw else raw
}
