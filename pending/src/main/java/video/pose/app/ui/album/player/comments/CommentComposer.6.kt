package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

@Composable
fun MicButton(state: MicState, onClick: () -> Unit) {
    // PENDING and UNAVAILABLE render disabled, so taps are dropped. DENIED stays enabled, so
    // onClick still fires while the crossed-out icon shows.
    when (state) {
        MicState.READY -> ComposerIcon(Icons.Rounded.Mic, t("Record", "录音"), onClick)
        MicState.PENDING -> ComposerIcon(Icons.Rounded.Mic, t("Record", "录音"), onClick, enabled = false)
        MicState.DENIED -> ComposerIcon(Icons.Rounded.MicOff, t("Allow microphone", "允许麦克风"), onClick)
        MicState.UNAVAILABLE -> ComposerIcon(Icons.Rounded.MicOff, t("Microphone unavailable", "麦克风不可用"), onClick, enabled = false)
    }
}

@Composable
fun SendPill(
    pill: ComposerPill,
    enabled: Boolean,
    onClick: () -> Unit,
    fit: PillFit = PillFit.NORMAL,
) {
    val mark = pill == ComposerPill.MARK
    val label = if (mark) t("Mark", "标记") else t("Send", "发送")
    val fill = if (enabled) ComposerColors.gold else ComposerColors.field
    val border = if (enabled) ComposerColors.goldEdge else Pose.divider
    val content = if (enabled) ComposerColors.ink else ComposerColors.disabled
    val borderWidth = if (enabled) 2.5.dp else 1.5.dp
    // The 28dp corner radius is half the 56dp minimum height, so at that height the pill is a full
    // capsule. clip comes before background and clickable so the fill and the press ripple both
    // follow the rounded shape.
    Row(
        Modifier
            .heightIn(min = 56.dp)
            .sizeIn(minWidth = if (fit == PillFit.NORMAL) 96.dp else 0.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(fill)
            .border(borderWidth, border, RoundedCornerShape(28.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label }
            .padding(horizontal = if (fit == PillFit.NORMAL) 18.dp else 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No description here because the Row's semantics already carries the label, so screen
        // readers announce the button once.
        Icon(
            if (mark) Icons.Rounded.Place else Icons.Rounded.ArrowUpward,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = content,
        )
        // Any fit other than NORMAL drops the 96dp minimum width and trims the padding (18 to
        // 12dp) and this gap (6 to 4dp).
        Spacer(Modifier.width(if (fit == PillFit.NORMAL) 6.dp else 4.dp))
        // A single line keeps a long label from wrapping and making the pill taller.
        Text(label, color = content, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
