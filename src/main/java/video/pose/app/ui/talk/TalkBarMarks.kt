/*
 * Draws two Talk top-bar controls: a search toggle and a member-count button. Each renders nothing
 * unless at least one group in the model is marked selected. Both write flags on the shared
 * ConversationUiState (searching, query, membersOpen) instead of acting themselves.
 * talkBarMemberCount supplies the number that the button shows and announces.
 */
package video.pose.app.ui.talk

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import video.pose.app.ui.BarIcon
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** The search affordance in the Talk top bar; hidden while no group is selected. */
@Composable
fun TalkBarSearch(model: TalkModel, ui: ConversationUiState) {
    if (!model.groups.any { it.selected }) return
    // Tapping flips searching, and switching it off also clears query so the next search starts
    // empty.
    BarIcon(
        icon = Icons.Rounded.Search,
        label = t("Search in chat", "搜索聊天记录"),
        tint = Pose.textSecondary,
        active = ui.searching,
        onClick = {
            ui.searching = !ui.searching
            if (!ui.searching) ui.query = ""
        },
    )
}

/**
 * The members affordance in the Talk top bar. Labelled by its count; tapping it sets
 * `membersOpen`. Hidden while no group is selected.
 */
@Composable
fun TalkBarMembers(model: TalkModel, ui: ConversationUiState) {
    if (!model.groups.any { it.selected }) return
    // Self entries are dropped before the one is added, so the user is counted exactly once
    // whether or not they appear in members. For example, two others plus a self entry gives 3.
    val count = talkBarMemberCount(model)
    val label = t("Members ({n})", "成员 ({n})", "n" to count)
    // The whole row acts as one button, with a 48dp minimum touch target and a circular clip. Its
    // contentDescription carries the full label.
    Row(
        modifier =
            Modifier.heightIn(min = 48.dp)
                .widthIn(min = 48.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button) { ui.membersOpen = true }
                .semantics { contentDescription = label }
                .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.Group,
            contentDescription = null,
            tint = Pose.textSecondary,
            modifier = Modifier.size(20.dp),
        )
        // Semantics are cleared here and the icon has no description, so a screen reader announces
        // only the row's label and not the bare number again.
        Text(
            text = "$count",
            style = MaterialTheme.typography.labelMedium,
            color = Pose.textSecondary,
            maxLines = 1,
            modifier = Modifier.clearAndSetSemantics {},
        )
    }
}

/** Members other than the user, plus the user — the count the bar shows. */
fun talkBarMemberCount(model: TalkModel): Int = model.members.count { !it.self } + 1
