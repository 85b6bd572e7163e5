package video.pose.app.ui.album

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.HashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import video.pose.app.calls.CallSpan
import video.pose.app.calls.CallsParts
import video.pose.app.calls.SpanPoster
import video.pose.app.ui.calls.LocalCallsParts

/**
 * Poster cache for call spans.
 *
 * A span whose poster could not be got is remembered and not tried again, unless its video
 * is still pending.
 */
internal object CallPosters {
    /** Largest poster we download. */
    private const val MAX_BYTES = 256 * 1024

    /**
     * sizeOf is not overridden, so the limit is 64 bitmaps, not bytes.
     */
    private val bitmaps = object : LruCache<String, Bitmap>(64) {}

    /** Spans whose poster this device has tried and failed to get: stop hammering the bucket.
     *  Only span ids are ever stored here, never urls or hashes. */
    private val failed: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** Span id → whether its poster is still waiting on the video. */
    val processing: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    fun cached(spanId: String): Bitmap? = bitmaps[spanId]

    /** The bitmap for this span's poster, fetching it on first use. Null when there is none. */
    suspend fun load(parts: CallsParts, span: CallSpan): Bitmap? {
        bitmaps[span.id]?.let { return it }
        // Spans with no video, spans that are unreadable and spans that already failed are never
        // fetched.
        if (!span.hasVideoContent || !span.readable || span.id in failed) {
            processing[span.id] = false
            return null
        }
        val media = parts.spans.mediaOf(span.id)
        val poster = media?.poster
            ?.takeIf { it.url.startsWith("https://") && it.bytes in 1..MAX_BYTES }
        // Any exception from the download becomes null.
        val fetched = poster?.let { withContext(Dispatchers.IO) { runCatching { fetch(it) }.getOrNull() } }
        // No poster while the video is still pending: mark the span as processing.
        val waiting = fetched == null && media != null && media.poster == null && media.replayPending
        processing[span.id] = waiting
        if (fetched != null) bitmaps.put(span.id, fetched)
        // A span still waiting on its video is not a failure; only other misses are remembered.
        else if (!waiting) failed += span.id
        return fetched
    }

    private fun fetch(poster: SpanPoster): Bitmap? {
        val conn = URL(poster.url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            if (conn.responseCode !in 200..299) return null
            val bytes = conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // This enforces the cap on the bytes actually read, whatever size the poster
                    // declared.
                    if (out.size() + n > MAX_BYTES) return null
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
            // Verify the bytes against the poster's hash before decoding.
            if (poster.sha256.isNotEmpty()) {
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                // The digest is compared as lowercase hex. An empty sha256 skips the check
                // entirely.
                if (digest.joinToString("") { "%02x".format(it) } != poster.sha256.lowercase()) return null
            }
            // Bytes that cannot be decoded give null, which counts as a failure.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } finally {
            // Runs on every early return too, including the non-2xx and oversize paths.
            conn.disconnect()
        }
    }
}

private const val PROCESSING_ASKS = 30

private const val PROCESSING_ASK_MS = 20_000L

/**
 * The recording's poster: the cached bitmap when present, otherwise loaded
 * through the calls parts. While the recording is still processing, the load
 * is retried every [PROCESSING_ASK_MS] up to [PROCESSING_ASKS] times. Null
 * until a bitmap is available or when no calls parts are provided.
 */
@Composable
fun rememberCallPoster(
    span: CallSpan,
): ImageBitmap? {
    val parts = LocalCallsParts.current
    // Restarts whenever the id, readability or calls parts change, beginning again from the cached
    // bitmap.
    val bitmap by produceState<Bitmap?>(CallPosters.cached(span.id), span.id, span.readable, parts) {
        // A cached bitmap skips loading entirely.
        if (value != null || parts == null) return@produceState
        value = CallPosters.load(parts, span)
        for (ask in 0 until PROCESSING_ASKS) {
            // A recording not marked processing gets only the first load; otherwise at most 30
            // retries 20 s apart, about 10 minutes.
            if (value != null || CallPosters.processing[span.id] != true) break
            delay(PROCESSING_ASK_MS)
            value = CallPosters.load(parts, span)
        }
    }
    return bitmap?.asImageBitmap()
}

/**
 * Whether the recording is currently marked as processing.
 */
@Composable
fun rememberCallProcessing(
    span: CallSpan,
): Boolean = CallPosters.processing[span.id] == true
