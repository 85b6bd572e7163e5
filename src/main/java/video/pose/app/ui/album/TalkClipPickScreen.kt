package video.pose.app.ui.album

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.chat.ChatEnvelope
import video.pose.app.ui.Caption
import video.pose.app.ui.ScreenHeader
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * The clip pick for Talk (Screen.PICK_CLIP_FOR_TALK): the album's clips Talk can carry ([clipTalkShareable]), a
 * [ClipRow] each as the Media tab lists them; a tap hands the clip's run to [onPick] as the channel's run card.
 */
@Composable
fun TalkClipPickScreen(source: AlbumClips, onPick: (ChatEnvelope.Run) -> Unit, onBack: () -> Unit) {
    val clips by source.clips.collectAsStateWithLifecycle()
    val shown = clips.filter { !it.hidden && clipTalkShareable(it) }
    // The copies' speeds are sampled while the pick shows.
    LifecycleStartEffect(source) { clipSpeedsShown(this, source) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(t("Send a video", "发送视频"), onBack = onBack)
        if (shown.isEmpty()) Caption(t("No videos in the album", "相册里没有视频"), Modifier.padding(Pose.gutter))
        Column(Modifier.verticalScroll(rememberScrollState())) {
            shown.forEach { clip ->
                val pick = { talkRunOf(clip)?.let(onPick); Unit }
                ClipRow(clip, trainingRow(clip, null, null), onOpen = pick, onOpenAt = null, onLongPress = pick, speeds = source.transferSpeeds)
            }
        }
    }
}

/** The run card of [clip]: its angle that a tap would open ([clipTap]), else its first; null without an angle. */
internal fun talkRunOf(clip: Clip): ChatEnvelope.Run? {
    val camera = (clipTap(clip) as? ClipTap.Open)?.cameraId ?: clip.angles.firstOrNull()?.cameraId ?: return null
    val angle = clip.angles.first { it.cameraId == camera }
    return ChatEnvelope.Run(clip.key.sessionId, clip.key.runId, camera, clip.title.takeIf { it.isNotBlank() },
        angle.durationMs ?: angle.serverDurationMs)
}
