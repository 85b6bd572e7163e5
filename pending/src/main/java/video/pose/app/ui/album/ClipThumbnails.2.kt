package video.pose.app.ui.album

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.ui.theme.Pose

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
fun Thumbnail(clip: Clip, size: Dp, frames: ClipFrames = noClipFrames) {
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
