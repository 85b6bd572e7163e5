package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/** Tooltip and state text for the link toggle. */
fun linkedTip(linked: Boolean): String =
    if (linked) t("Linked: play and scrub together", "联动播放：一起播放和拖动")
    else t("Independent: each plays on its own", "各自播放")

/**
 * The link toggle is a rounded tap target at least 56dp high whose icon shows
 * whether the panes play linked. A long press shows the tooltip; semantics
 * expose it as a Switch with [linkedTip] as its state description.
 *
 * `label` adds a "Linked" caption beside the icon. The icon's
 * contentDescription is null and the node's semantics are replaced, so the
 * toggle is read once either way. `prominent` widens the target to at least
 * 160dp and fills it with the primary color, with onPrimary content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LinkedToggle(linked: Boolean, enabled: Boolean, onClick: () -> Unit,
                 label: Boolean = true, prominent: Boolean = false) {
    // tip.show() suspends, so the long-press callback launches it in this composition-bound scope.
    val scope = rememberCoroutineScope()
    val tip = rememberTooltipState()
    // Content tint: disabled first, then the prominent fill, then the linked state.
    val tint = when {
        // Disabled wins over prominent, so a disabled prominent toggle draws textDisabled on the
        // surface fill.
        !enabled -> Pose.textDisabled
        prominent -> Pose.onPrimary
        linked -> Pose.primary
        else -> Pose.textPrimary
    }
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(linkedTip(linked)) } },
        state = tip,
        // The tooltip is shown from the long press below, not by the box's own gestures.
        enableUserInput = false,
    ) {
        // Clip comes before the background and clickable so the fill and ripple stay inside the
        // rounded shape. Padding comes after them so the whole minimum-size target responds to
        // taps.
        Row(
            Modifier.heightIn(min = 56.dp)
                .widthIn(min = if (prominent) 160.dp else 56.dp)
                .clip(RoundedCornerShape(28.dp))
                .then(if (prominent) Modifier.background(
                    if (enabled) Pose.primary else Pose.surface
                ) else Modifier)
                .combinedClickable(
                    enabled = enabled,
                    role = Role.Switch,
                    onLongClick = { scope.launch { tip.show() } },
                    onClick = onClick,
                )
                .clearAndSetSemantics {
                    // This stays the same in both states; linked or independent is carried by
                    // stateDescription and selected.
                    contentDescription = t("Linked", "联动")
                    stateDescription = linkedTip(linked)
                    selected = linked
                    role = Role.Switch
                    // clearAndSetSemantics drops the actions that combinedClickable added, so the
                    // click action is set again here and returns true to report it handled. When
                    // not enabled, the node is marked disabled instead, with no action.
                    if (enabled) onClick { onClick(); true } else disabled()
                }
                .padding(horizontal = if (label) 16.dp else 0.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(if (linked) Icons.Rounded.Link else Icons.Rounded.LinkOff, null,
                 Modifier.size(24.dp), tint = tint)
            if (label) Text(t("Linked", "联动"), color = tint,
                            style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** Round play/pause button for one compare pane, announced with its 1-based number. */
@Composable
fun PanePlayButton(index: Int, playing: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(56.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                // `to` binds looser than `+`, so this pairs "a" with index + 1. Index 0 is
                // announced as "Play 1" or "Pause 1".
                val pair = "a" to index + 1
                contentDescription =
                    if (playing) t("Pause {a}", "暂停 {a}", pair)
                    else t("Play {a}", "播放 {a}", pair)
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own; the Box's contentDescription announces the
        // action.
        Icon(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, null,
             Modifier.size(28.dp), tint = Pose.onVideo)
    }
}
