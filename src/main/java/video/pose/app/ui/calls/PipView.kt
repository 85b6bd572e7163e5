/*
 * Fills the picture-in-picture window from the call state: stage tiles are built from the session,
 * remote and video state, VideoLayout picks one subject, and that subject's stream is drawn
 * full-size with its name in a chip at the bottom left. When no subject can be shown, the group
 * name is centred instead, and a red dot is laid over the top-right corner while recording.
 * pipDescription joins the name with a localized recording hint.
 */
package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallUiState
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * 系统画中画窗口里显示的内容：只画一路画面（人像或录屏），左下角标出名字。
 *
 * 没有可看的画面就显示群名。
 */
@Composable
fun PipView(state: CallUiState, renderer: VideoRenderer) {
    val tiles = stageTiles(state.session, state.remote, state.video)
    // The current screen value goes to pipSubject along with the tiles, and the result may be
    // null.
    val subject = VideoLayout.pipSubject(tiles, state.video.screen, null)
    Box(
        Modifier.fillMaxSize().background(Pose.stage),
        contentAlignment = Alignment.TopStart,
    ) {
        // A subject without a uid has nothing to render, so it takes the same group-name fallback
        // as having no subject.
        if (subject != null && subject.uid != null) {
            // Tile ids starting with "screen:" are drawn with the screen renderer. All other tiles
            // go through the remote renderer.
            if (subject.id.startsWith("screen:")) renderer.Screen(subject.uid, Modifier.fillMaxSize())
            else renderer.Remote(subject.uid, true, Modifier.fillMaxSize())
            // 名字标签
            Text(
                subject.name,
                Modifier.align(Alignment.BottomStart).padding(6.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Pose.videoChip)
                    .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(8.dp))
                    .padding(horizontal = 4.dp),
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall, color = Pose.onVideo,
            )
        } else {
            Text(
                state.session.groupName,
                Modifier.align(Alignment.Center),
                style = MaterialTheme.typography.labelMedium, color = Pose.textPrimary,
            )
        }
        // 录制中时右上角显示录制红点。
        if (state.video.recording) {
            // Declared after the main content, so the Box stacks the dot above the video.
            Box(
                Modifier.align(Alignment.TopEnd).padding(8.dp).size(10.dp).clip(CircleShape).background(Pose.recordDot),
            )
        }
    }
}

/** 画中画的描述：名字，录制中时再附上录制提示。 */
fun pipDescription(recording: Boolean, name: String): String =
    name + if (recording) "，" + t("recording", "录制中") else ""
