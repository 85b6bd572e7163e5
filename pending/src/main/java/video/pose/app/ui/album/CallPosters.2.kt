package video.pose.app.ui.album

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.delay
import video.pose.app.calls.CallSpan
import video.pose.app.calls.CallsParts
import video.pose.app.ui.calls.localCallsParts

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
    val parts = localCallsParts.current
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
