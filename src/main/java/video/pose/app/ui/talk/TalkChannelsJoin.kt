/*
 * Builds the bottom sheet for joining a channel and the empty screen shown when there are no
 * channels. The sheet only hosts TalkJoinChannelContent, which reads the directory and join state,
 * asks TalkActions to browse, page and join public channels, and closes itself after a new group
 * is joined. Its nav rows hand control to caller callbacks; some close the sheet first and the
 * invite-code row does not. TalkNoChannels either opens a create dialog or sends the user to log
 * in, and turns a confirmed name into actions.createChannel.
 */
package video.pose.app.ui.talk

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.chat.PublicChannel
import video.pose.app.chat.RetainedJoin
import video.pose.app.ui.GhostButton
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.frameAdmission
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Bottom sheet for joining a channel: continue a retained join, scan a QR code,
 * enter an invite code, or pick from the public-channel directory when signed in.
 */
@Composable
internal fun TalkJoinChannelSheet(
    directory: TalkDirectory,
    join: TalkJoinState,
    signedIn: Boolean,
    actions: TalkActions,
    onEnterCode: () -> Unit,
    onDismiss: () -> Unit,
    retained: RetainedJoin? = null,
    onContinue: (RetainedJoin) -> Unit = {},
    onScan: () -> Unit = {},
) {
    val scanSafeModifier = Modifier.frameAdmission()
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded state.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = scanSafeModifier,
        sheetState = state,
        containerColor = Pose.background,
        dragHandle = null,
    ) {
        // The sheet only supplies the container, colours and dismissal; every argument is
        // forwarded unchanged, and all state and behaviour live in the content.
        TalkJoinChannelContent(
            directory = directory,
            join = join,
            signedIn = signedIn,
            actions = actions,
            onEnterCode = onEnterCode,
            onDismiss = onDismiss,
            retained = retained,
            onContinue = onContinue,
            onScan = onScan,
        )
    }
}

/**
 * Shows the retained-join, scan and invite-code rows, then the searchable public directory when
 * signed in, and keeps directory fetching tied to the current query.
 */
@Composable
internal fun TalkJoinChannelContent(
    directory: TalkDirectory,
    join: TalkJoinState,
    signedIn: Boolean,
    actions: TalkActions,
    onEnterCode: () -> Unit,
    onDismiss: () -> Unit,
    retained: RetainedJoin? = null,
    onContinue: (RetainedJoin) -> Unit = {},
    onScan: () -> Unit = {},
) {
    // The query is saveable, so it survives configuration changes, and it starts empty, so the
    // first browse call is made with an empty query.
    var query by rememberSaveable { mutableStateOf("") }
    // Keyed on both values: each change to the query cancels the previous effect and browses
    // again, so typing "ab" calls browseChannels with "a" and then with "ab"; when signed out
    // nothing is fetched.
    LaunchedEffect(signedIn, query) { if (signedIn) actions.browseChannels(query) }
    // Close the sheet once a group other than the one present on first composition has been joined.
    val joinedAt = remember { join.joinedGroup }
    // Because joinedAt is remembered once, a sheet opened while joinedGroup is already "g1" stays
    // open as long as that value holds; a change to "g2" closes it, and a change back to null
    // never does.
    LaunchedEffect(join.joinedGroup) {
        if (join.joinedGroup != null && join.joinedGroup != joinedAt) onDismiss()
    }

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Pose.gutter)
                .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp).heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                t("Join a Channel", "加入频道"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
                color = Pose.textPrimary,
            )
            TalkSheetClose(onDismiss)
        }
        // A join error, when present, sits above every option in the record colour.
        join.error?.let { error ->
            Text(
                error,
                modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = Pose.recordDot,
            )
        }
        // Offered only when a retained join exists; without a display name the label falls back to
        // a generic "Continue joining".
        retained?.let {
            TalkJoinNavRow(
                label =
                    it.displayName?.let { name ->
                        t("Continue joining \"{name}\"", "继续加入「{name}」", "name" to name)
                    } ?: t("Continue joining", "继续加入"),
                icon = Icons.Rounded.History,
                onClick = { onDismiss(); onContinue(it) },
            )
        }
        TalkJoinNavRow(
            label = t("Scan QR Code", "扫描二维码"),
            icon = Icons.Rounded.QrCodeScanner,
            onClick = { onDismiss(); onScan() },
        )
        // Unlike the rows above, this one does not dismiss the sheet; closing is left to
        // onEnterCode.
        TalkJoinNavRow(
            label = t("Enter Invite Code", "输入邀请码"),
            icon = Icons.Rounded.Dialpad,
            onClick = onEnterCode,
        )

        if (signedIn) {
            TalkHairline(Modifier.padding(vertical = 4.dp))
            // Public directory, only when signed in.
            OutlinedTextField(
                value = query,
                onValueChange = { if (it.codePointCount(0, it.length) <= 40) query = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                placeholder = { Text(t("Search", "搜索")) },
                leadingIcon = { Icon(Icons.Rounded.Search, null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                colors =
                    TextFieldDefaults.colors(
                        focusedTextColor = Pose.textPrimary,
                        unfocusedTextColor = Pose.textPrimary,
                        focusedContainerColor = Pose.surface,
                        unfocusedContainerColor = Pose.surface,
                        cursorColor = Pose.primary,
                    ),
            )
            Spacer(Modifier.height(4.dp))
            // Only the row whose group matches directory.joining shows the joining label, and
            // every row is disabled while any directory join or other join is in flight, so only
            // one join can be started at a time.
            directory.channels.forEach { channel ->
                TalkPublicChannelRow(
                    channel = channel,
                    joining = directory.joining == channel.group,
                    enabled = directory.joining == null && !join.joining,
                    onJoin = { actions.joinPublicChannel(channel.group) },
                )
            }
            // The let block returns Unit, which is not null, so the fallback below runs only when
            // there is no problem; a reported problem therefore hides the loading, empty and More
            // lines.
            directory.problem?.let { value ->
                TalkDirectoryLine(
                    when (value) {
                        TalkDirectoryProblem.NEED_ACCOUNT ->
                            t("Log in to see public channels", "登录后可查看公开频道")
                        TalkDirectoryProblem.OFFLINE -> t("Needs a network", "需要网络")
                        TalkDirectoryProblem.BUSY -> t("Try again a little later", "请稍后再试")
                        TalkDirectoryProblem.FAILED -> t("Couldn't load", "暂时无法加载")
                    },
                )
            } ?: when {
                // Order matters: "Loading…" appears only while nothing is listed yet, an empty
                // finished list says there are no channels, and More appears only when channels
                // exist and a next page is known.
                directory.loading && directory.channels.isEmpty() ->
                    TalkDirectoryLine(t("Loading…", "正在加载…"))
                directory.channels.isEmpty() ->
                    TalkDirectoryLine(t("No public channels", "没有公开频道"))
                directory.next != null ->
                    TalkJoinNavRow(t("More", "更多"), onClick = actions::moreChannels)
                else -> {}
            }
            // This note appears whenever any channel is listed, even next to a problem line.
            if (directory.channels.isNotEmpty()) {
                TalkDirectoryLine(
                    t(
                        "Camera use still follows each phone's permission settings",
                        "摄像头使用仍按各手机的权限设置",
                    ),
                )
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun TalkPublicChannelRow(
    channel: PublicChannel,
    joining: Boolean,
    enabled: Boolean,
    onJoin: () -> Unit,
) {
    // Each row shows an avatar, the display name and a subtitle, plus either a Full label or a
    // Join button on the right.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TalkAvatar(channel.group)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                talkGroupDisplayName(channel.name, channel.ownerLabel, channel.group),
                style = MaterialTheme.typography.bodyLarge,
                color = Pose.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val members = t("{members} members", "{members} 人", "members" to channel.members)
            // Blank owner labels are dropped, so the subtitle reads "Studio · 12 members" with an
            // owner and just "12 members" without one.
            Text(
                listOfNotNull(channel.ownerLabel?.takeIf { it.isNotBlank() }, members)
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = Pose.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Full channels get a plain label instead of a button, so they cannot be joined from this
        // list.
        if (channel.full) {
            Text(
                t("Full", "已满"),
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.labelLarge,
                color = Pose.textSecondary,
            )
        } else {
            TextButton(
                onClick = onJoin,
                enabled = enabled,
                modifier = Modifier.sizeIn(minWidth = 72.dp, minHeight = 48.dp),
            ) {
                // The button stays in place while joining and only its label changes, so the row
                // layout does not shift.
                Text(if (joining) t("Joining…", "正在加入…") else t("Join", "加入"))
            }
        }
    }
}

/**
 * Shared style for directory status lines and notes, indented to line up with the rows.
 */
@Composable
private fun TalkDirectoryLine(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = Pose.textSecondary,
    )
}

@Composable
private fun TalkJoinNavRow(
    label: String,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its spacer are skipped together, so a row without an icon, such as More,
        // starts its label at the edge.
        if (icon != null) {
            Icon(icon, null, Modifier.size(22.dp), tint = Pose.primary)
            Spacer(Modifier.width(12.dp))
        }
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = Pose.primary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The trailing arrow is the same on every row, whatever action the row performs.
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Pose.textSecondary)
    }
}

/** Empty state shown when there are no channels yet. */
@Composable
internal fun TalkNoChannels(
    model: TalkModel,
    actions: TalkActions,
    onJoin: () -> Unit,
    modifier: Modifier = Modifier,
    onLogin: () -> Unit = {},
    signedIn: Boolean = model.canCreateChannel,
) {
    // Saveable, so an open create dialog stays open across configuration changes.
    var creating by rememberSaveable { mutableStateOf(false) }
    Box(modifier.fillMaxSize().padding(horizontal = 24.dp), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            // Any pending notice is shown above the empty state, and acknowledging it goes through
            // actions.acknowledgeNotice.
            model.notice?.let { TalkNoticeBanner(it, actions::acknowledgeNotice, Modifier.heightIn(min = 48.dp)) }
            Icon(Icons.Rounded.Forum, null, Modifier.size(56.dp), Pose.textSecondary)
            Text(
                t("No Channels", "没有频道"),
                style = MaterialTheme.typography.titleLarge,
                color = Pose.textPrimary,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // When signed out, the button sends the user to log in instead of opening the create
            // dialog.
            PrimaryButton(
                text = t("New Channel", "新建频道"),
                onClick = {
                    if (signedIn) {
                        creating = true
                    } else {
                        onLogin()
                    }
                },
                enabled = !model.createPending && (!signedIn || model.canCreateChannel),
            )
            GhostButton(
                text = t("Join a Channel", "加入频道"),
                onClick = onJoin,
            )
        }
    }
    // The dialog is drawn outside the centred Box, and onCreate clears the flag before calling
    // createChannel, so the dialog closes as the request starts.
    if (creating) {
        TalkCreateChannelDialog(
            pending = model.createPending,
            onCreate = { name ->
                creating = false
                actions.createChannel(name)
            },
            onDismiss = { creating = false },
        )
    }
}
