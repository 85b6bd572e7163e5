package video.pose.app.ui.album

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Compare
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.SwitchVideo
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.album.Clip
import video.pose.app.album.ClipAngle
import video.pose.app.album.Copy
import video.pose.app.ui.calls.localPlayerInteractive
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

// Top bar of the album player, with its back, info, angle, compare, favourite and more controls.
@Composable
fun PlayerTopBar(
    clip: Clip?,
    playingCameraId: String,
    onBack: () -> Unit,
    onInfo: () -> Unit,
    onChooseAngle: (String) -> Unit,
    favorite: Boolean,
    canFavorite: Boolean,
    onFavorite: () -> Unit,
    more: Boolean,
    onMore: (Boolean) -> Unit,
    menu: @Composable ColumnScope.() -> Unit,
    onCompare: (() -> Unit)? = null,
    compareBlocked: String? = null,
    canChooseAngle: Boolean = true,
    canBack: Boolean = true,
    embedded: Boolean = false,
    mobileMore: (() -> Unit)? = null,
) {
    val interactive = localPlayerInteractive.current
    var anglesOpen by remember { mutableStateOf(false) }
    val angles = clip?.angles.orEmpty()
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp).height(Pose.Bar), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Embedded hides Back entirely, while canBack only disables it.
        if (embedded) Unit else ReviewIcon(Icons.Rounded.ArrowBack, t("Back", "返回"), enabled = canBack, onClick = onBack)
        Column(
            Modifier.weight(1f).height(Pose.Bar).clickable(enabled = clip != null, role = Role.Button, onClickLabel = t("Clip info", "片段信息"), onClick = onInfo).semantics { contentDescription = t("Clip info", "片段信息") }.padding(horizontal = 8.dp), verticalArrangement = Arrangement.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(clip?.title.orEmpty(), color = Pose.TextPrimary, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The glyph has no description because the enclosing column already announces
                // "Clip info".
                if (clip != null && mobileMore == null) Icon(Icons.Rounded.Info, null, tint = Pose.TextSecondary, modifier = Modifier.padding(start = 4.dp).size(16.dp))
            }
            // Blank when no angle matches playingCameraId or the clip is null.
            Text(angles.firstOrNull { it.cameraId == playingCameraId }?.cameraName.orEmpty(), color = Pose.TextSecondary, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A picker with fewer than two angles would offer no choice, so it is omitted.
        if (clip != null && angles.size >= 2 && mobileMore == null) Box {
            ReviewIcon(Icons.Rounded.SwitchVideo, t("Angle", "机位"), enabled = canChooseAngle, expanded = anglesOpen, caption = angleCaption(clip, playingCameraId), onClick = { anglesOpen = true })
            // The menu shows only while the player is interactive, but anglesOpen is not reset, so
            // an open menu reappears once interaction returns.
            DropdownMenu(anglesOpen && interactive, { anglesOpen = false }) {
                // Every angle is listed, but only angles whose copy is Copy.Offline can be chosen;
                // the playing one gets a check and the selected state.
                angles.forEach { angle ->
                    DropdownMenuItem(
                        text = { Text(angleRowText(angle)) }, onClick = { onChooseAngle(angle.cameraId); anglesOpen = false }, enabled = angle.copy is Copy.Offline, leadingIcon = null,
                        trailingIcon = { if (angle.cameraId == playingCameraId) Icon(Icons.Rounded.Check, null) },
                        modifier = Modifier.heightIn(min = 48.dp).semantics { selected = angle.cameraId == playingCameraId },
                    )
                }
            }
        }
        // A non-null compareBlocked only dims the button and passes its status; the click still
        // reaches onCompare.
        if (onCompare != null) ReviewIcon(Icons.Rounded.Compare, t("Compare", "对比"), status = compareBlocked, dimmed = compareBlocked != null, onClick = onCompare)
        // With mobileMore set, one More button replaces favourite and the menu, and the info glyph
        // and angle picker are hidden too.
        if (mobileMore != null) {
            ReviewIcon(Icons.Rounded.MoreHoriz, t("More", "更多"), onClick = mobileMore)
        } else {
            ReviewIcon(if (favorite) Icons.Rounded.Star else Icons.Rounded.StarBorder, t("Favourite", "收藏"), enabled = canFavorite, active = favorite, onClick = onFavorite)
            Box {
                // The parent owns the open state; this toggles it, and dismissing always closes
                // it.
                ReviewIcon(Icons.Rounded.MoreHoriz, t("More", "更多"), onClick = { onMore(!more) })
                DropdownMenu(more, { onMore(false) }, content = menu)
            }
        }
    }
}
