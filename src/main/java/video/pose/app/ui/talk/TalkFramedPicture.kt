package video.pose.app.ui.talk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import video.pose.app.ui.album.FramedPicture

/** [picture] drawn through its clip frame, following [TalkPicture.frames] from [TalkPicture.initial]. */
@Composable
fun TalkFramedPicture(picture: TalkPicture, modifier: Modifier = Modifier) {
    val frame by picture.frames.collectAsState(picture.initial)
    FramedPicture(picture.picture, frame, modifier)
}
