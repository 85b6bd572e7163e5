/*
 * Decodes picture files into downscaled ImageBitmaps for inline display and keeps them in an LRU
 * cache limited by byte size. load checks the cache by path and clamped target, reads the bounds,
 * picks a power-of-two sample with sampleSize, decodes, then shrinks with displaySize to at most
 * MAX_PIXELS.
 */
package video.pose.app.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.sqrt

object TalkInlinePictures {
    const val MAX_PIXELS = 500_000L
    /**
     * A parallelism of one runs each load in turn, so lookups, decodes and puts never race.
     */
    private val lane = Dispatchers.IO.limitedParallelism(1)
    internal data class Entry(
        val modified: Long,
        val length: Long,
        val bitmap: ImageBitmap,
    )
    internal val cache = object : LruCache<String, Entry>(BUDGET_BYTES) {
        override fun sizeOf(key: String, value: Entry): Int =
            byteSize(value.bitmap.width, value.bitmap.height)
    }
    /**
     * Four bytes per pixel, clamped so huge sizes can't overflow Int.
     */
    internal fun byteSize(width: Int, height: Int): Int =
        (width.toLong() * height * 4).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    internal fun sampleSize(width: Int, height: Int, targetPx: Int? = null): Int {
        var value = 1
        if (targetPx != null) {
            val largest = maxOf(width, height)
            val target = targetPx.coerceIn(1, 512)
            while (largest / (value * 2) >= target) value *= 2
            // With a target, the longest side ends at 512 or less: for a width of 1000 and target
            // 512, the first loop stays at 1 and this loop moves to 2, giving 500.
            while (largest / value > 512) value *= 2
            return value
        }
        while (
            ((width.toLong() + value - 1) / value) *
            ((height.toLong() + value - 1) / value) > MAX_PIXELS
        ) value *= 2
        val sampledPixels = ((width.toLong() + value - 1) / value) *
            ((height.toLong() + value - 1) / value)
        // Steps back one power of two when the result uses under half the budget: 2000x1500
        // reaches 4 (187,500 pixels) and returns 2. That can exceed MAX_PIXELS, which displaySize
        // then handles.
        return if (value > 1 && sampledPixels < MAX_PIXELS / 2) value / 2 else value
    }

    internal fun displaySize(width: Int, height: Int): Pair<Int, Int> {
        val pixels = width.toLong() * height
        if (pixels <= MAX_PIXELS) return width to height
        // 1000x750 gives a scale of about 0.816 and an output of 816x612, or 499,392 pixels; the
        // width clamp keeps rounding from exceeding MAX_PIXELS.
        val scale = sqrt(MAX_PIXELS.toDouble() / pixels)
        val outputHeight = (height * scale).toInt().coerceIn(1, MAX_PIXELS.toInt())
        val outputWidth = (width * scale).toInt()
            .coerceIn(1, (MAX_PIXELS / outputHeight).toInt())
        return outputWidth to outputHeight
    }

    const val BUDGET_BYTES: Int = 12 * 1024 * 1024

    suspend fun load(path: String, targetPx: Int? = null): ImageBitmap? = withContext(lane) {
        // The target is clamped as in sampleSize, so targets 512 and 900 share one entry.
        val cacheKey = "$path@${targetPx?.coerceIn(1, 512)}"
        val file = File(path)
        val modified = file.lastModified()
        val length = file.length()
        if (!file.isFile) return@withContext null.also { cache.remove(cacheKey) }
        val cached = cache[cacheKey]
        // A cached bitmap is reused only while both the modified time and the length still match.
        if (cached != null && cached.modified == modified && cached.length == length) return@withContext cached.bitmap
        runCatching {
            BitmapFactory.Options().apply { inJustDecodeBounds = true }.also {
                BitmapFactory.decodeFile(path, it)
            }.takeIf { it.outWidth > 0 && it.outHeight > 0 }?.let { bounds ->
                val options = BitmapFactory.Options().apply {
                    inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, targetPx)
                }
                BitmapFactory.decodeFile(path, options)?.let { source ->
                    val (width, height) = displaySize(source.width, source.height)
                    val displayed = if (width == source.width && height == source.height) source
                    else try {
                        Bitmap.createScaledBitmap(source, width, height, true)
                    } finally {
                        // The unscaled source is recycled even if scaling throws.
                        source.recycle()
                    }
                    displayed.asImageBitmap()
                }
            }
        }.getOrNull()
            .also { picture ->
                if (picture == null) cache.remove(cacheKey)
                else cache.put(cacheKey, Entry(modified, length, picture))
            }
    }

    internal fun clear() = cache.evictAll()

    internal fun sizeBytes(): Int = cache.size()
}
