/*
 * Sorts talk channel groups into active, archived and hidden sections, and draws the rows, menus
 * and dialogs used to manage them. talkChannelSections splits a group list. talkGroupMenu turns a
 * group's archived and owned flags, plus an optional visibility, into an ordered list of menu
 * items. TalkGroupMenuRow shows that list in a dropdown that opens from both a long press and a
 * more button. For an owned, unarchived group, opening the menu first asks the actions object to
 * load visibility, and every item closes the menu before running its action.
 */
package video.pose.app.ui.talk

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Unarchive
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.ui.BarIcon
import video.pose.app.ui.frameAdmission
import video.pose.app.ui.t
import video.pose.app.ui.calls.ChannelCallRemindItem
import video.pose.app.ui.theme.Pose

/**
 * Hidden takes priority over archived: a group that is both hidden and archived lands only in the
 * hidden list. Example: A (archived), B (hidden and archived), C gives active [C], archived [A]
 * and hidden [B]. Each list keeps the input order.
 */
internal fun talkChannelSections(groups: List<TalkGroup>): TalkChannelSections {
    val visible = groups.filterNot { it.hidden }
    return TalkChannelSections(
        active = visible.filterNot { it.archived },
        archived = visible.filter { it.archived },
        hidden = groups.filter { it.hidden },
    )
}

/**
 * Builds the items in display order. An archived group gets Restore, an optional Hide, Delete and
 * then Leave. Any other group gets Rename, Invite, Public (only when owned), Archive, an optional
 * Hide and then Leave. Leave is always last, and a divider flag asks the caller to draw a
 * separator above that item.
 */
internal fun talkGroupMenu(
    group: TalkGroup,
    canHide: Boolean,
    visibility: TalkVisibility?,
    menu: TalkGroupMenuActions,
): List<TalkGroupMenuItem> = buildList {
    if (group.archived) {
        add(
            TalkGroupMenuItem(
                t("Restore", "恢复"),
                Icons.Rounded.Unarchive,
                run = { menu.restore(group) },
            ),
        )
    } else {
        add(
            TalkGroupMenuItem(
                t("Rename…", "重命名…"),
                Icons.Rounded.Edit,
                run = { menu.rename(group) },
            ),
        )
        add(
            TalkGroupMenuItem(
                t("Invite People", "邀请其他人"),
                Icons.Rounded.PersonAdd,
                run = { menu.invite(group) },
            ),
        )
        if (group.own) {
            // A null visibility or a null public flag counts as not public, so choosing the item
            // then requests public = true.
            val public = visibility?.public == true
            add(
                TalkGroupMenuItem(
                    t("Public", "公开"),
                    Icons.Rounded.Public,
                    enabled = visibility?.public != null && visibility?.pending != true,
                    checked = public,
                    run = { menu.setPublic(group, !public) },
                ),
            )
        }
        add(
            TalkGroupMenuItem(
                t("Archive", "归档"),
                Icons.Rounded.Archive,
                divider = true,
                run = { menu.archive(group) },
            ),
        )
    }
    // Hide is added for both archived and active groups, whenever the caller allows it.
    if (canHide) {
        add(
            TalkGroupMenuItem(
                t("Hide", "隐藏"),
                Icons.Rounded.VisibilityOff,
                run = { menu.hide(group) },
            ),
        )
    }
    // Delete is offered only for archived groups, so a channel must be archived before it can be
    // deleted from this menu.
    if (group.archived) {
        add(
            TalkGroupMenuItem(
                t("Delete Channel", "删除频道"),
                Icons.Rounded.DeleteOutline,
                destructive = true,
                divider = true,
                run = { menu.delete(group) },
            ),
        )
    }
    add(
        TalkGroupMenuItem(
            t("Leave Channel", "退出频道"),
            Icons.AutoMirrored.Rounded.Logout,
            destructive = true,
            divider = true,
            run = { menu.leave(group) },
        ),
    )
}

@Composable
internal fun TalkGroupMenuRow(
    group: TalkGroup,
    canHide: Boolean,
    menuOpen: Boolean,
    onMenu: (Boolean) -> Unit,
    onClick: () -> Unit,
    menu: TalkGroupMenuActions,
    visibility: TalkVisibility? = null,
) {
    // One remembered lambda serves both the long press and the more button. It is rebuilt when
    // group, menu or onMenu changes, so it never calls stale actions.
    val openMenu = remember(group, menu, onMenu) { {
            // The condition matches the one that adds the Public item, so visibility is fetched
            // only when that item will appear.
            if (group.own && !group.archived) menu.loadVisibility(group)
            onMenu(true)
        } }
    TalkGroupRow(
        group = group,
        onClick = onClick,
        onLongClick = openMenu,
        metadata = when {
            // Owned and public shows "You · Public", and owned alone shows "You". For other groups
            // the owner label shows only when the group has a non-blank name; otherwise there is
            // no metadata.
            group.own && visibility?.public == true ->
                t("You · Public", "你 · 公开")
            group.own -> t("You", "你")
            else -> group.ownerLabel?.takeIf { group.name.isNotBlank() }
        },
    ) {
        // The Box anchors the dropdown to the more icon, so the menu opens beside it.
        Box(contentAlignment = Alignment.TopStart) {
            BarIcon(
                Icons.Rounded.MoreHoriz,
                t("More for {a}", "“{a}”的更多操作", "a" to talkGroupRowName(group)),
                onClick = openMenu,
            )
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { onMenu(false) },
                modifier = Modifier.frameAdmission(),
            ) {
                // The list is rebuilt on each recomposition. When visibility arrives after the
                // menu opens, the Public item's enabled and checked state updates in place.
                talkGroupMenu(group, canHide, visibility, menu).forEach { item ->
                    if (item.divider) HorizontalDivider()
                    DropdownMenuItem(
                        text = {
                            Text(
                                item.label,
                                color = when {
                                    // A disabled item is greyed even if it is also destructive.
                                    !item.enabled -> Pose.textDisabled
                                    item.destructive -> Pose.recordDot
                                    else -> Pose.textPrimary
                                },
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        },
                        onClick = remember(onMenu, item) { {
                            // Closing comes before the action, so an action that changes the menu
                            // state cannot be undone by a later close.
                            onMenu(false)
                            item.run()
                        } },
                        modifier = Modifier.heightIn(min = 48.dp),
                        leadingIcon = {
                            Icon(
                                item.icon,
                                null,
                                Modifier.size(20.dp),
                                tint = when {
                                    // Uses the same colour rule as the label, so the icon and text
                                    // always match.
                                    !item.enabled -> Pose.textDisabled
                                    item.destructive -> Pose.recordDot
                                    else -> Pose.textPrimary
                                },
                            )
                        },
                        trailingIcon = if (item.checked) { { Icon(Icons.Rounded.Check, null, Modifier.size(20.dp), tint = Pose.primary) } } else null,
                        enabled = item.enabled,
                    )
                }
                // The call reminder entry sits below every built item and appears only for
                // unarchived groups. Its callback only closes the menu.
                if (!group.archived) {
                    val id = group.id
                    ChannelCallRemindItem(id) { onMenu(false) }
                }
            }
        }
    }
}

@Composable
internal fun TalkConfirmDialog(
    title: String,
    body: String,
    action: String,
    destructive: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Cancel, a back press and an outside tap all call onDismiss. Nothing here hides the dialog
    // after onConfirm, so it stays until the caller stops showing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.frameAdmission(),
        title = { Text(title) },
        text = {
            Text(
                body,
                color = Pose.textSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )
        },
        confirmButton = {
            TextButton(onConfirm, modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 44.dp)) {
                // Only the confirm label changes colour for destructive actions; Cancel always
                // stays primary.
                Text(action, color = if (destructive) Pose.recordDot else Pose.primary)
            }
        },
        dismissButton = {
            TextButton(onDismiss, modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 44.dp)) {
                Text(t("Cancel", "取消"), color = Pose.primary)
            }
        },
    )
}

@Composable
internal fun TalkGroupsDisclosure(
    label: String,
    open: Boolean,
    onToggle: () -> Unit,
) {
    // The whole row is one toggle target with a button role. Clipping before clickable keeps the
    // press feedback inside the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onToggle)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Pose.textSecondary,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The chevron has no content description because the label text already names the row. It
        // shows ExpandLess while open and ExpandMore while closed.
        Icon(
            if (open) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
            null,
            tint = Pose.textSecondary,
        )
    }
}

@Composable
internal fun TalkHiddenGroupRow(group: TalkGroup, onUnhide: () -> Unit) {
    // Gives the row the group's name for accessibility. With mergeDescendants set to false, the
    // Unhide button remains a separate focus target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 4.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = talkGroupRowName(group)
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TalkAvatar(group.id)
        Spacer(Modifier.width(12.dp))
        Text(
            text = talkGroupRowName(group),
            modifier = Modifier.weight(1f),
            color = Pose.textSecondary,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The minimum size keeps the button easy to tap even when the label is short.
        TextButton(
            onClick = onUnhide,
            modifier = Modifier.sizeIn(minWidth = 72.dp, minHeight = 48.dp),
        ) {
            Text(t("Unhide", "取消隐藏"), color = Pose.primary)
        }
    }
}
