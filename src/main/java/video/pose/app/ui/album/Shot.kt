/*
 * Three states of a picture: loaded with its bitmap, still loading, or none.
 */
package video.pose.app.ui.album

import androidx.compose.ui.graphics.ImageBitmap

private sealed interface Shot {
    data class Got(
        val picture: ImageBitmap,
    ) : Shot

    data object Loading : Shot

    data object None : Shot
}
