/*
 * Keeps poster bitmaps per key in a three-entry access-ordered map in memory, backed by JPEG files
 * in one directory. load checks memory first, then decodes the key's file on the IO dispatcher and
 * caches the result; save updates memory at once, then encodes to disk and trims old files. copy
 * takes a scaled PixelCopy snapshot of a SurfaceView. of hands out one shared instance per
 * process.
 */
package video.pose.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Poster frames keyed by lens, held in a small in-memory LRU and mirrored
 * to JPEG files in [dir].
 */
class ViewfinderPosters(private val dir: File) {

    /**
     * Access order plus removeEldestEntry makes this an LRU: each get or put moves the key to the
     * end, and a fourth entry evicts the least recently used one.
     */
    private val memory = object : LinkedHashMap<String, Bitmap>(MEMORY, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>) =
            size > MEMORY
    }

    /**
     * Locked even for reads, because get on an access-ordered map reorders entries.
     */
    fun cached(key: String): Bitmap? = synchronized(memory) { memory[key] }

    suspend fun load(key: String): Bitmap? {
        cached(key)?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching {
                val file = File(dir, "$key.jpg")
                // A missing file, a decode failure or a thrown exception all yield null, and
                // nothing is cached then.
                file.takeIf(File::isFile)?.let { BitmapFactory.decodeFile(it.path) }
            }.getOrNull()?.also { bitmap ->
                synchronized(memory) { memory[key] = bitmap }
            }
        }
    }

    suspend fun save(key: String, bitmap: Bitmap) {
        // Memory is updated before any disk work, so cached returns the new bitmap even if the
        // file write fails.
        synchronized(memory) { memory[key] = bitmap }
        withContext(Dispatchers.IO) {
            runCatching {
                dir.mkdirs()
                val tmp = File(dir, "$key.tmp")
                // The JPEG goes to a .tmp name first; load only reads .jpg files, so it never
                // decodes a half-written poster.
                tmp.outputStream().use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
                }
                // Oversized posters, or ones that cannot be renamed into place, are discarded.
                if (tmp.length() > MAX_BYTES || !tmp.renameTo(File(dir, "$key.jpg"))) {
                    tmp.delete()
                }
                // Keep only the newest FILES posters on disk.
                dir.listFiles { file -> file.name.endsWith(".jpg") }
                    ?.sortedByDescending { it.lastModified() }
                    ?.drop(FILES)
                    ?.forEach { it.delete() }
            }
        }
    }

    suspend fun clear() {
        synchronized(memory) { memory.clear() }
        // Deletes every file in the directory, leftover .tmp files included.
        withContext(Dispatchers.IO) { runCatching { dir.listFiles()?.forEach { it.delete() } } }
    }

    companion object {
        const val WIDTH = 640
        const val QUALITY = 70
        const val MAX_BYTES = 200 * 1024L
        const val MEMORY = 3
        const val FILES = 8
        const val FIRST_MS = 400L
        const val EVERY_MS = 5_000L

        @Volatile private var shared: ViewfinderPosters? = null

        /**
         * Double-checked locking on the volatile field; only the first caller's cacheDir is ever
         * used.
         */
        fun of(context: Context) = shared ?: synchronized(this) {
            shared ?: ViewfinderPosters(File(context.cacheDir, "viewfinder-posters"))
                .also { shared = it }
        }

        /**
         * Copies the current contents of [view] into a bitmap at most [WIDTH]
         * pixels wide, or returns null if the surface is not ready or the copy fails.
         */
        suspend fun copy(view: SurfaceView): Bitmap? {
            val surface = view.holder.surface
            if (view.width <= 0 || view.height <= 0 || surface == null || !surface.isValid) {
                return null
            }
            val width = minOf(WIDTH, view.width)
            // Keeps the aspect ratio: a 1080x1920 view gives width 640 and height 1920*640/1080 =
            // 1137. Long math avoids Int overflow, and very wide views still get height 1.
            val height = ((view.height.toLong() * width) / view.width).toInt().coerceAtLeast(1)
            val bitmap = runCatching {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            }.getOrNull() ?: return null
            // Suspends until PixelCopy reports on the main looper; if request throws, it resumes
            // with false instead of hanging.
            val ok = suspendCancellableCoroutine { cont ->
                runCatching {
                    PixelCopy.request(
                        view,
                        bitmap,
                        { result -> cont.resume(result == PixelCopy.SUCCESS) },
                        Handler(Looper.getMainLooper()),
                    )
                }.onFailure { cont.resume(false) }
            }
            if (ok) return bitmap
            // The failed copy's bitmap is recycled here since no caller receives it.
            bitmap.recycle()
            return null
        }
    }
}
