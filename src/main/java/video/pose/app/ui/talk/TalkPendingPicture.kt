package video.pose.app.ui.talk

import androidx.compose.ui.graphics.ImageBitmap

/** A picture waiting to be sent, with an optional preview. */
data class TalkPendingPicture(
    val id: String,
    val preview: ImageBitmap? = null,
    val sending: Boolean = false,
)
