/*
 * Shows the first-frame thumbnail for a run. produceState fetches the poster bytes for key from
 * posters and decodes them off the main thread, and DemoThumbnail stands in until a bitmap is
 * ready.
 */
package video.pose.app.ui.album

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.app.album.RunPosterKey
import video.pose.app.album.RunPostersRemote

/**
 * 比对用的首帧缩略图：按 [key] 远程取图，尚无图时显示占位 [DemoThumbnail]。
 * 解码放在 [Dispatchers.IO]。
 */
@Composable
fun CompareRunPicture(key: RunPosterKey, posters: RunPostersRemote?) {
    val picture by produceState<ImageBitmap?>(null, key, posters) {
        // The state is reset whenever key or posters change, so the previous run's image is not
        // shown while the new one loads.
        value = null
        // A null posters, a missing entry for key or null bytes ends the producer early and leaves
        // the placeholder.
        val bytes = posters
            ?.fetch(listOf(key))
            ?.get(key)
            ?.bytes
            ?: return@produceState
        // decodeByteArray returns null for bytes it cannot decode, which also keeps the
        // placeholder.
        value = withContext(Dispatchers.IO) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
    }
    when (val bitmap = picture) {
        null -> DemoThumbnail()
        else -> Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}
