package video.pose.app.ui.talk

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseSheet

/**
 * Over the composer while the channel has something unheard or new: Play unheard plays its unheard voice
 * messages as a backlog ([PlayBacklogReference]; Stop playing ends it, [StopBacklogReference]), and Mark read
 * marks the channel seen through its newest arrival.
 */
@Composable
internal fun TalkUnheardBar(model: TalkModel, actions: TalkActions) {
    val group = model.groups.firstOrNull { it.selected } ?: return
    if (model.unheardCount == 0 && !model.playingBacklog && !group.hasNew) return
    val play = remember(actions) { PlayBacklogReference(actions) }
    val stop = remember(actions) { StopBacklogReference(actions) }
    Row(Modifier.fillMaxWidth().padding(horizontal = Pose.gutter), verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (model.unheardCount > 0) t("{n} unheard", "{n} 条未听", "n" to model.unheardCount) else "",
            Modifier.weight(1f), color = Pose.textSecondary, style = MaterialTheme.typography.labelMedium,
        )
        when {
            model.playingBacklog -> TextButton(stop) { Text(t("Stop playing", "停止播放"), color = Pose.primary) }
            model.unheardCount > 0 -> TextButton(play) { Text(t("Play unheard", "播放未听"), color = Pose.primary) }
        }
        TextButton({ actions.markAllSeen(group.id, group.generation, model.maxArrivalSeq) }) {
            Text(t("Mark read", "标为已读"), color = Pose.primary)
        }
    }
}

/** Shows each save's outcome ([video.pose.app.chat.files.ChatFileSurface.saved]) as a toast while the conversation shows. */
@Composable
internal fun TalkSaveToasts(actions: TalkActions) {
    val context = LocalContext.current
    LaunchedEffect(actions) { actions.files()?.saved?.collect(TalkSaveToastCollector(context)) }
}

/**
 * The conversation's pictures from [start], whose More offers Save to gallery for the picture shown: through its message
 * ([messageOf]) where the conversation's files save it (named in its sender's zone), else by its blob.
 */
@Composable
internal fun TalkPictureView(
    pictures: List<String>,
    start: Int,
    loadPicture: suspend (String) -> ImageBitmap?,
    actions: TalkActions,
    messageOf: (String) -> String?,
    onClose: () -> Unit,
) {
    var menuFor by remember { mutableStateOf<String?>(null) }
    PictureViewScreen(pictures, start, loadPicture, onClose = onClose, onMenu = { page -> menuFor = pictures.getOrNull(page) })
    menuFor?.let { blob ->
        PoseSheet({ menuFor = null }) {
            Text(
                t("Save to gallery", "保存到相册"),
                Modifier.fillMaxWidth().padding(vertical = 12.dp).clickable {
                    menuFor = null
                    val files = actions.files()
                    val message = messageOf(blob)
                    if (files != null && message != null) files.savePicture(message) else actions.savePicture(blob)
                },
                color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
