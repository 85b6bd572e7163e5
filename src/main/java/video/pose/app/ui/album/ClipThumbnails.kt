package video.pose.app.ui.album

import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import android.util.Size
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.ui.theme.Pose

/**
 * Downsampled poster thumbnails for the album, as Compose [ImageBitmap]s.
 *
 * File entries are keyed by path and target size and remember the file's
 * [File.lastModified], so a rewritten file is decoded again. All decodes run one at a
 * time on [lane].
 */
object ClipThumbnails {

    /** Largest edge, in pixels, that a decoded thumbnail may have. */
    const val MAX_EDGE = 512

    /** LruCache capacity is sized in bytes. */
    private const val BUDGET_BYTES = 16 * 1024 * 1024

    /** Serial IO lane: at most one decode at a time. */
    private val lane = Dispatchers.IO.limitedParallelism(1)

    /** Weighs each entry as ARGB_8888, 4 bytes per pixel. */
    private val cache = object : LruCache<String, Entry>(BUDGET_BYTES) {
        // The weight is in bytes to match BUDGET_BYTES; a 512x512 entry weighs 1 MiB.
        override fun sizeOf(key: String, value: Entry): Int =
            value.bitmap.width * value.bitmap.height * 4
    }

    /** Number of full file decodes actually run. */
    internal val decodes = AtomicInteger()

    internal fun clearForTest() {
        cache.evictAll()
        decodes.set(0)
    }

    private fun key(path: String, targetPx: Int) = "$path@$targetPx"

    /** Cache hit without decoding; does not check the file's modification time. */
    fun peek(path: String, targetPx: Int): ImageBitmap? = cache[key(path, targetPx)]?.bitmap

    /** Decodes on [lane]; a changed modification time forces a re-decode. */
    suspend fun load(path: String, targetPx: Int): ImageBitmap? = withContext(lane) {
        // Read before the cache lookup so every call compares against the file's current revision.
        val modified = File(path).lastModified()
        val id = key(path, targetPx)
        cache[id]
            ?.takeIf { it.modified == modified }
            ?.let { return@withContext it.bitmap }
        // lastModified is 0 when the file is missing or unreadable, so the entry is dropped and
        // null returned.
        if (modified == 0L) {
            cache.remove(id)
            return@withContext null
        }
        // runCatching also traps Throwables like OutOfMemoryError, turning them into a null
        // result.
        val bitmap = runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            // A bounds-only decode fills outWidth and outHeight without pixels; non-positive
            // values mean an undecodable file.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
            val decode = BitmapFactory.Options().apply {
                inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, targetPx)
            }
            // Counted before the full decode, so a decode that then fails is still counted.
            decodes.incrementAndGet()
            // inPreferredConfig defaults to ARGB_8888, matching the 4-byte weight above.
            BitmapFactory.decodeFile(path, decode)?.asImageBitmap()
        }.getOrNull()
        // A failed decode drops any stale entry; a successful one is cached with its revision.
        if (bitmap == null) cache.remove(id) else cache.put(id, Entry(modified, bitmap))
        bitmap
    }

    /** `source:`-namespaced so a gallery entry can never collide with a filesystem path. */
    private fun sourceKey(uri: String, targetPx: Int): String =
        key("source:$uri", targetPx.coerceIn(1, MAX_EDGE))

    /** Cache hit without decoding for a content URI. */
    fun peekSource(uri: String, targetPx: Int): ImageBitmap? = cache[sourceKey(uri, targetPx)]?.bitmap

    /**
     * Mirrors [load] for content URIs. `modified` is 0 because a content URI has no
     * modification time to invalidate on; a cached entry is always served.
     */
    suspend fun loadSource(resolver: ContentResolver, uri: String, targetPx: Int): ImageBitmap? =
        withContext(lane) {
            val id = sourceKey(uri, targetPx)
            // No revision check: once cached, a URI's thumbnail is served until evicted.
            cache[id]?.let { return@withContext it.bitmap }
            val edge = targetPx.coerceIn(1, MAX_EDGE)
            val bitmap = runCatching {
                resolver.loadThumbnail(Uri.parse(uri), Size(edge, edge), null).asImageBitmap()
            }.getOrNull()
            if (bitmap != null) cache.put(id, Entry(modified = 0, bitmap))
            bitmap
        }

    /** Largest power of two that keeps the longer edge at or above the target. */
    fun sampleSize(width: Int, height: Int, targetPx: Int): Int {
        val edge = maxOf(width, height)
        val target = targetPx.coerceIn(1, MAX_EDGE)
        var factor = 1
        // Example: a 4000 px long edge at target 300 doubles to 8 (500 px), because 16 would give
        // 250, below the target.
        while (edge / (factor * 2) >= target) factor *= 2
        // Never decode above MAX_EDGE.
        while (edge / factor > MAX_EDGE) factor *= 2
        return factor
    }

    private class Entry(val modified: Long, val bitmap: ImageBitmap)

    /** Returns a function that pre-loads every given file at two density-scaled sizes. */
    fun warmer(context: Context): suspend (List<File>) -> Unit {
        val density = context.resources.displayMetrics.density
        /**
         * Example: at density 2.75 the targets are 242 and 330 px.
         */
        val targets = listOf((88 * density).roundToInt(), (120 * density).roundToInt())
        return { entries ->
            entries.distinct().forEach { file ->
                targets.forEach { px -> load(file.path, px) }
            }
        }
    }
}

// Asks for a poster to be generated for a clip; does nothing unless provided.
val LocalWantPoster: ProvidableCompositionLocal<(ClipKey) -> Unit> = staticCompositionLocalOf { {} }

@Composable
fun rememberClipThumbnail(clip: Clip, size: Dp): ImageBitmap? {
    val want = LocalWantPoster.current
    LaunchedEffect(clip.key, want) {
        // Audio clips never ask for a poster.
        if (!clip.audio) want(clip.key)
    }
    return rememberClipPicture(clip, size)
}

@Composable
fun rememberClipPicture(clip: Clip, size: Dp): ImageBitmap? {
    val file = clip.angles.firstNotNullOfOrNull { it.thumbnail } ?: return null
    val path = file.path
    // Bitmaps are requested in pixels, so the same dp size loads separately on screens of
    // different density.
    val px = with(LocalDensity.current) { size.roundToPx() }
    // Keying on path and px throws away the old state, so a bitmap for a previous file or size is
    // never shown for the new one.
    return key(path, px) {
        // The peek result is shown on the first frame, and load's result replaces it when it
        // completes. Both depend on path and px.
        val bitmap by produceState(ClipThumbnails.peek(path, px), path, px) {
            value = ClipThumbnails.load(path, px)
        }
        bitmap
    }
}

@Composable
fun Thumbnail(clip: Clip, size: Dp, frames: ClipFrames = NoClipFrames) {
    val picture = rememberClipThumbnail(clip, size)
    if (picture != null) {
        ClipPicture(picture, clip, frames)
    } else {
        Icon(
            Icons.Rounded.Movie, null,
            Modifier.size(26.dp), Pose.textDisabled
        )
        ImportSourcePicture(clip, size)
    }
}

@Composable
fun AngleThumbnail(clip: Clip, cameraId: String, size: Dp, frames: ClipFrames) {
    // The requested camera is used only when its angle has a thumbnail.
    val angle = clip.angles.firstOrNull { it.cameraId == cameraId && it.thumbnail != null }
        ?: thumbnailAngle(clip)
    val file = angle?.thumbnail
    val path = file?.path
    val px = with(LocalDensity.current) { size.roundToPx() }
    val picture = if (path == null) null else key(path, px) {
        val bitmap by produceState(ClipThumbnails.peek(path, px), path, px) {
            value = ClipThumbnails.load(path, px)
        }
        bitmap
    }
    // The angle check is needed before angle.cameraId can be read.
    if (picture != null && angle != null) {
        CameraPicture(picture, clip, angle.cameraId, frames)
    } else {
        Icon(Icons.Rounded.Movie, null, Modifier.size(24.dp), Pose.textDisabled)
    }
}

@Composable
fun DemoThumbnail() {
    Icon(
        Icons.Rounded.PlayCircle, null,
        Modifier.size(24.dp), Pose.textDisabled
    )
}
