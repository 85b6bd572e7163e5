package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import video.pose.app.calls.Participant
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** Padding of the small marks laid over a tile. */
internal val SPAD = 8.dp

/** Mirrors the content left to right when [mirror] is set (the front camera's self-view). */
fun Modifier.selfMirror(mirror: Boolean): Modifier = if (mirror) graphicsLayer { scaleX = -1f } else this

/** Shrinks the content to the largest box of [aspect] (width / height) inside it, centred; unknown fills. */
fun Modifier.containedFrame(aspect: Float?): Modifier =
    if (aspect == null || aspect <= 0f) this else wrapContentSize(Alignment.Center).aspectRatio(aspect)

/**
 * One person's tile: their [content] (video) or their initial, a speaking ring, a muted mark and
 * their name; greyed while they dropped, dimmed while their video is [paused] or held back.
 */
@Composable
internal fun Tile(
    participant: Participant,
    mine: Boolean,
    speaking: Boolean,
    micOn: Boolean,
    modifier: Modifier,
    paused: Boolean,
    heldBack: Boolean,
    onClick: () -> Unit,
    onDoubleClick: (() -> Unit)?,
    grey: Boolean,
    content: (@Composable (Modifier) -> Unit)?,
) {
    val shape = RoundedCornerShape(12.dp)
    val name = if (mine) t("You", "你") else participant.displayName.ifBlank { t("Guest", "访客") }
    Box(
        modifier.clip(shape).background(Pose.sunken)
            .border(2.dp, if (speaking) Pose.primary else Color.Transparent, shape)
            .alpha(if (grey) 0.5f else 1f)
            .tapOrDouble(onClick, onDoubleClick)
            .semantics { contentDescription = name + if (speaking) ", " + t("speaking", "发言中") else "" },
    ) {
        if (content != null) {
            content(Modifier.fillMaxSize().alpha(if (paused || heldBack) 0.4f else 1f))
        } else {
            Text(
                name.take(1),
                Modifier.align(Alignment.Center),
                color = Pose.textPrimary,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        Text(
            name,
            Modifier.align(Alignment.BottomStart).padding(SPAD),
            color = Pose.textPrimary,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
        )
        if (!micOn) {
            Icon(
                Icons.Rounded.MicOff, t("Muted", "已静音"),
                Modifier.align(Alignment.TopEnd).padding(SPAD).size(18.dp),
                tint = Pose.textSecondary,
            )
        }
    }
}

/**
 * An icon on a tile's panel with a caption under it: [stills] are drawn beside the icon; with an
 * [onClick] it is a button.
 */
@Composable
internal fun PanelIcon(
    icon: ImageVector,
    tint: Color,
    modifier: Modifier,
    stills: List<ImageVector> = emptyList(),
    caption: String,
    onClick: (() -> Unit)?,
) {
    Column(
        modifier.then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .semantics { contentDescription = caption },
        horizontalAlignment = Alignment.Start,
    ) {
        Box(Modifier.size(36.dp).clip(CircleShape).background(Pose.hudChip), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = tint)
        }
        stills.forEach { Icon(it, null, Modifier.size(16.dp), tint = tint.copy(alpha = 0.6f)) }
        Text(caption, color = tint, style = MaterialTheme.typography.labelSmall)
    }
}

internal val DISC = 56.dp

/**
 * A round control with its label under it. [active] shows it on; a disabled or [dim] disc is
 * drawn faded, and only an enabled one takes taps. [danger] draws it in the record colour.
 */
@Composable
fun Disc(
    icon: ImageVector,
    label: String,
    active: Boolean = false,
    enabled: Boolean = true,
    dim: Boolean = false,
    danger: Boolean = false,
    description: String = label,
    size: Dp = DISC,
    onClick: () -> Unit,
) {
    val fill = when {
        danger -> Pose.recordDot
        active -> Pose.primary
        else -> Pose.sunken
    }
    val tint = if (danger || active) Pose.onPrimary else Pose.textPrimary
    Column(
        Modifier.width(size + 16.dp).alpha(if (enabled && !dim) 1f else 0.4f),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(size).clip(CircleShape).background(fill)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = description },
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, tint = tint) }
        Text(label, color = Pose.textSecondary, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}
