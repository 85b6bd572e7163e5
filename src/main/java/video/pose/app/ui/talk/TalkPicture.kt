package video.pose.app.ui.talk

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import video.pose.app.album.ClipFrame

/**
 * A picture with optional clip frames. [frames] emits the clip's frames and [initial] is the
 * frame known up front; without them it is a plain picture.
 */
class TalkPicture(val picture: ImageBitmap, val frames: Flow<ClipFrame?> = flowOf(null), val initial: ClipFrame? = null)
