package video.pose.app.ui.album

import androidx.compose.ui.graphics.ImageBitmap
import video.pose.app.album.ClipFrame

/** A frame grabber by time in ms, with the clip frame and picture aspect it goes with. */
internal class DocShots(
    val shot: suspend (Long) -> ImageBitmap?,
    val frame: ClipFrame?,
    val pictureAspect: Float?,
)
