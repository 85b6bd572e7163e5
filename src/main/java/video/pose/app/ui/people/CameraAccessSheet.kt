/*
 * Bottom sheet that edits who may use this phone as a camera, reading and writing through
 * RootCameraAccess. While cameraAccess is null, only a note shows. Otherwise there is one switch
 * for everyone and one per access choice, and each toggle is sent as a CameraAccessEdit. The
 * roster age and any notice show below in both cases, and the sheet keeps no state of its own.
 */
package video.pose.app.ui.people

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.RootCameraAccess
import video.pose.app.ui.SwitchRow
import video.pose.app.ui.settings.SectionTitle
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Who can use this phone as a camera (Settings > Recording opens it on the People tab): everyone in this phone's
 * channels, or the members switched on here. Each switch is one [CameraAccessEdit].
 */
@Composable
internal fun CameraAccessSheet(access: RootCameraAccess, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Pose.surface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
            SectionTitle(t("Who can use this phone as a camera", "谁能用本机作相机"))
            val current = access.cameraAccess
            if (current == null) {
                // cameraAccess is null until Chat has started, so there is nothing to edit yet.
                Caption(t("Available once Chat has started.", "聊天启动后可用。"))
            } else {
                SwitchRow(t("Everyone", "所有成员"), current.everyone, { access.editAccess(CameraAccessEdit.Everyone(it)) })
                access.accessChoices.forEach { choice ->
                    SwitchRow(choice.name, current.allows(choice.id), { access.editAccess(CameraAccessEdit.Member(choice.id, it)) })
                }
                // The everyone switch still shows when there are no other members.
                if (access.accessChoices.isEmpty()) Caption(t("No one else is in your channels yet.", "你的频道里还没有其他人。"))
            }
            // A negative value means there is no roster age to show. For example, 3 reads "Members
            // as of 3 min ago".
            access.rosterMinutesAgoState.value.takeIf { it >= 0 }?.let {
                Caption(t("Members as of {n} min ago", "成员列表更新于 {n} 分钟前", "n" to it))
            }
            // An empty notice hides the warning line.
            access.accessNoticeState.value.takeIf(String::isNotEmpty)?.let { Caption(it, color = Pose.warning) }
            Spacer(Modifier.height(12.dp))
            // Done only dismisses the sheet; every edit was already sent when its switch moved.
            GhostButton(t("Done", "完成"), onDismiss)
            Spacer(Modifier.height(16.dp))
        }
    }
}
