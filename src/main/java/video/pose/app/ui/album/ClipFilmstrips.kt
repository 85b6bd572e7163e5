/*
 * Builds a horizontal sheet of video thumbnails for a clip made of one or more files, and caches
 * it as a JPEG beside the first file. strip checks the inputs, works out sample times for the
 * whole clip or for a window, and returns a cached sheet when its width fits. Otherwise it deletes
 * the camera's other interval sheets and calls generate. generate maps each time through
 * runWideSeek to a file index and offset, reuses one open reader while samples stay in the same
 * file, and draws each frame into an equal-width cell. Cancellation, the time budget or a false
 * shouldContinue ends the work with null.
 */
package video.pose.app.ui.album

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The reader source, budget, clock and dispatcher are constructor parameters, so a caller can
 * supply its own frames, clock and thread pool.
 */
class ClipFilmstrips(
    private val frames: FilmstripFrames = RetrieverFrames,
    private val budgetMs: Long = BUDGET_MS,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val io: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * A JPEG sheet, read from disk or generated now; null when a clip file is missing, the duration
     * or window is empty, generation is not allowed or fails, or the budget runs out.
     */
    suspend fun strip(
        files: List<File>,
        durationsMs: List<Long>,
        durationMs: Long,
        cameraId: String,
        window: FilmstripWindow? = null,
        shouldContinue: () -> Boolean = { true }
    ): Bitmap? = withContext(io) {
        val first = files.firstOrNull() ?: return@withContext null
        val directory = first.parentFile ?: return@withContext null
        if (durationMs <= 0 || files.any { !it.isFile }) return@withContext null
        // For a window from 10_000 to 30_000 ms, the duration is 20_000, which gives round(5) = 5
        // samples, raised to 8. The times are 1_250, 3_750 and so on, each shifted by 10_000.
        val sourceTimes = if (window == null) filmstripTimesMs(durationMs) else {
            val duration = window.endMs - window.startMs
            if (duration <= 0) return@withContext null
            filmstripTimesMs(duration).map { it + window.startMs }
        }
        val expectedCells = sourceTimes.size
        // The whole-clip file is strip-<camera>.jpg, and a window file is strip-<camera>-<id>.jpg.
        val target = if (window == null) File(directory, name(cameraId)) else {
            File(directory, name(cameraId, window.id))
        }
        // The cache is checked before shouldContinue, so a stored sheet is still returned when
        // generation is not allowed.
        read(target, expectedCells)?.let { return@withContext it }
        if (!shouldContinue()) return@withContext null
        try {
            // Only the current interval's sprite is kept for this camera.
            if (window != null) {
                // The pattern needs digits-digits after the camera prefix, so the whole-clip sheet
                // is never matched here.
                intervalSprites(directory, cameraId).forEach { sprite ->
                    if (sprite != target) sprite.delete()
                }
            }
            generate(files, durationsMs, sourceTimes, target, shouldContinue)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }

    private fun read(target: File, expectedCells: Int): Bitmap? {
        if (!target.isFile) return null
        val bitmap = runCatching { BitmapFactory.decodeFile(target.path) }.getOrNull()
        // Each cell is at least 1 px wide, so a sheet narrower than the cell count cannot hold
        // this layout and is ignored.
        return bitmap?.takeIf { it.width >= expectedCells && it.height > 0 }
    }

    private suspend fun generate(
        files: List<File>,
        durationsMs: List<Long>,
        sourceTimes: List<Long>,
        target: File,
        allowed: () -> Boolean
    ): Bitmap? {
        val started = clock()
        var sheet: Bitmap? = null
        var reader: FilmstripFrames.Reader? = null
        var openIndex = -1
        var cell = 0
        var completed = false
        try {
            sourceTimes.forEachIndexed { position, sourceTime ->
                currentCoroutineContext().ensureActive()
                if (clock() - started > budgetMs || !allowed()) return null
                val selector = runWideSeek(durationsMs, files.size, sourceTime)
                // The reader is reopened only when the sample falls in a different file than the
                // previous sample.
                if (selector.mediaItemIndex != openIndex) {
                    reader?.close()
                    reader = null
                    reader = frames.open(files[selector.mediaItemIndex])
                    openIndex = selector.mediaItemIndex
                }
                // offsetMs is multiplied by 1_000 and passed as microseconds.
                val scaled = reader!!.frame(selector.offsetMs * 1_000L, CELL_HEIGHT) ?: return null
                if (scaled.width <= 0 || scaled.height <= 0) return null
                // A 120×90 frame becomes (120 × 80 / 90) = 106 × 80.
                val cellBitmap = if (scaled.height == CELL_HEIGHT) scaled else Bitmap.createScaledBitmap(scaled, (scaled.width * CELL_HEIGHT / scaled.height).coerceAtLeast(1), CELL_HEIGHT, true).also {
                    if (it !== scaled) scaled.recycle()
                }
                // The first frame fixes the layout. With a 142-px cell and 8 samples the sheet is
                // 1_136 px wide, so cell is 142. Later frames are centre-cropped to at most that
                // width, and narrower ones are stretched to fill it.
                val output = sheet ?: Bitmap.createBitmap(sourceTimes.size * cellBitmap.width.coerceIn(1, MAX_CELL_WIDTH), CELL_HEIGHT, Bitmap.Config.ARGB_8888).also {
                    sheet = it
                    cell = it.width / sourceTimes.size
                }
                val crop = min(cell, cellBitmap.width)
                val sourceInset = (cellBitmap.width - crop) / 2
                Canvas(output).drawBitmap(
                    cellBitmap,
                    android.graphics.Rect(sourceInset, 0, sourceInset + crop, CELL_HEIGHT),
                    android.graphics.Rect(position * cell, 0, (position + 1) * cell, CELL_HEIGHT),
                    null
                )
                cellBitmap.recycle()
            }
            currentCoroutineContext().ensureActive()
            // The budget is checked again after the last frame so that a late finish is not saved.
            if (clock() - started > budgetMs) return null
            val writable = sheet ?: return null
            // Writing to a temporary name and then renaming means a partial JPEG never takes the
            // target's name.
            val staging = File(target.parentFile, target.name + ".tmp")
            val saved = runCatching {
                val wrote = staging.outputStream().use { output ->
                    writable.compress(Bitmap.CompressFormat.JPEG, 80, output)
                }
                wrote && staging.renameTo(target)
            }.getOrDefault(false)
            // A failed save still returns the sheet; only the cache is skipped.
            if (!saved) staging.delete()
            val result = writable
            // Once completed is set, the caller owns the bitmap, and finally no longer recycles
            // it.
            completed = true
            return result
        } finally {
            runCatching { reader?.close() }
            if (!completed) sheet?.recycle()
        }
    }

    private fun intervalSprites(directory: File, cameraId: String): List<File> {
        val prefix = Regex.escape("strip-${safe(cameraId)}-")
        val pattern = Regex("^$prefix\\d+-\\d+\\.jpg$")
        return directory.listFiles()?.filter { pattern.matches(it.name) }.orEmpty()
    }

    companion object {
        const val BUDGET_MS = 5_000L
        const val CELL_HEIGHT = 80
        const val MAX_CELL_WIDTH = 160

        fun name(cameraId: String, id: String? = null): String {
            val suffix = id?.let { "-${safe(it)}" }.orEmpty()
            return "strip-" + safe(cameraId) + suffix + ".jpg"
        }

        /**
         * Any character outside letters, digits, underscore and hyphen becomes an underscore, so
         * ids cannot change the directory or the pattern.
         */
        private fun safe(part: String): String = part.replace(Regex("[^A-Za-z0-9_-]"), "_")
    }
}

// One sample per about four seconds of footage, between 8 and 24.
fun filmstripCount(durationMs: Long): Int = (durationMs / 4_000.0).roundToInt().coerceIn(8, 24)

// The sample centres keep the first and last cells inside the clip.
fun filmstripTimesMs(durationMs: Long): List<Long> {
    val count = filmstripCount(durationMs)
    val safeDuration = durationMs.coerceAtLeast(0L)
    // For 10_000 ms the count is 8, so the samples fall at 625, 1_875 and so on up to 9_375.
    return (0 until count).map { index ->
        ((index + 0.5) * (safeDuration.toDouble() / count)).toLong()
    }
}
