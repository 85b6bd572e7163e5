/*
 * Builds the record tab, picking one of four layouts: a local-camera body, a camera-only body, a
 * landscape row or a portrait column. The choice depends on the record page's mode,
 * cameraOnly(state) and the screen's aspect. RecordScreen works out the shared values once and
 * hands them to whichever branch renders: whether a recording is under way, whether the selected
 * channel is archived, the first-steps content, the choose action and the multi-mode chip row. In
 * an archived channel, the record callback and the page's record-here hook are swapped for a flag
 * that only shows a dismissible warning line. RecordBar puts WarningSign and the mode segments
 * into GroupBar, and title and detail supply the menu text for each attention kind.
 */
package video.pose.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.ui.BarIcon
import video.pose.app.ui.Caption
import video.pose.app.ui.TimerMenuChip
import video.pose.app.ui.album.FirstSteps
import video.pose.app.ui.album.FirstStepsContent
import video.pose.app.ui.t
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.talk.channelArchivedRecordLine
import video.pose.app.ui.talk.selectedArchived
import video.pose.app.ui.theme.Pose

/** The record tab: mode bar, camera bands, chips and the record area. */
@Composable
fun RecordScreen(
    state: HomeState,
    missingPermissions: List<String>,
    actions: HomeActions,
    hasRuns: Boolean = false,
    previewOffering: String? = null,
    notificationsEnabled: Boolean = true,
    onEnableNotifications: () -> Unit = {},
    batteryOptimisationNeeded: Boolean = false,
    onBatteryOptimisation: () -> Unit = {},
    lastCameraIds: Set<String> = emptySet(),
    talk: TalkModel = TalkModel(),
    onGroups: () -> Unit = {},
    onNotice: (() -> Unit)? = null,
    page: RecordPage? = null,
    readings: State<HomeState>? = null,
) {
    // In an archived channel, recording only reveals the archived line.
    val archived = talk.selectedArchived()
    // True only for the starting, recording and stopping local states; a null local gives a null
    // state, which the set does not contain, so the result is false.
    val recording = state.local?.state in setOf(
        Face.Local.STARTING,
        Face.Local.RECORDING,
        Face.Local.STOPPING,
    )
    // Plain remember, not rememberSaveable, so the warning line survives recomposition but not
    // recreation of the composition.
    var archivedPress by remember { mutableStateOf(false) }
    // Keyed on archived, so switching to a channel that is not archived clears a leftover warning
    // line; while the channel stays archived the flag is left alone.
    LaunchedEffect(archived) { if (!archived) archivedPress = false }
    // In an archived channel, pressing record only raises the warning flag and actions.record is
    // never called.
    val record = if (archived) ({ archivedPress = true }) else actions.record
    // The page keeps its own record-here hook unless the channel is archived, and a null page
    // stays null, which later hides the mode segments and the multi chips.
    val tabs = if (archived && page != null) {
        page.withRecordHere { archivedPress = true }
    } else {
        page
    }
    // First steps show until there are runs or another phone is linked.
    val firstSteps = if (!hasRuns && state.phones.none { it.link != Link.SELF && !it.browser }) {
        // The background state is passed only while it is not enabled; takeIf yields null once it
        // is.
        FirstStepsContent(
            background = state.background.takeIf { !it.enabled },
            onBackgroundCamera = actions.backgroundCamera,
            onRetryBackgroundCamera = actions.retryBackgroundCamera,
            onRetrySafety = actions.retryCameraSafety,
        )
    } else {
        null
    }
    // chooseAction turns the state and the last camera ids into a suggestion, and onChoose maps it
    // to one call: UseSelf picks a single id, UseLast picks all of the remembered ids at once.
    val choose = chooseAction(state, lastCameraIds)
    val onChoose: (ChooseAction) -> Unit = { action ->
        when (action) {
            is ChooseAction.UseSelf -> actions.choose(action.id)
            is ChooseAction.UseLast -> actions.chooseAll(action.ids)
        }
    }
    // Non-null only in MULTI mode. The same lambda is invoked in the camera-only, landscape and
    // portrait branches, but never in the local branch.
    val latest = tabs?.takeIf { it.mode == RecordMode.MULTI }?.let { page ->
        @Composable {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                MultiRecordChips(state, page, talk, archived, recording)
                state.replay?.let { ReplayTileButton(it, actions.replay) }
            }
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // A square screen counts as portrait, because only a width strictly greater than the
        // height is wide.
        val wide = maxWidth > maxHeight
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // A full-screen local preview hides the bar.
            if (tabs?.mode != RecordMode.LOCAL || LocalRecordChrome.current?.fullScreen != true) {
                RecordBar(
                    state, missingPermissions, actions, notificationsEnabled,
                    onEnableNotifications, batteryOptimisationNeeded, onBatteryOptimisation,
                    talk, onGroups, onNotice, tabs,
                )
            }
            // Shown after an archived record press; tapping the line clears the flag and removes
            // it.
            if (archivedPress) {
                Text(
                    channelArchivedRecordLine(),
                    Modifier
                        .padding(horizontal = Pose.gutter, vertical = 4.dp)
                        .clickable { archivedPress = false },
                    color = Pose.warning,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // Branch order matters: LOCAL mode wins over cameraOnly, and only after both fail does
            // the aspect choose landscape or portrait.
            if (tabs?.mode == RecordMode.LOCAL) {
                // The first selected group's id becomes the destination, or null when no group is
                // selected.
                val channelGroup = talk.groups.firstOrNull { it.selected }
                // The destination is editable only when the channel is not archived, the mode
                // switch is not locked, the page is not busy and nothing is recording;
                // MultiRecordChips applies the same four checks.
                LocalCameraBody(
                    state,
                    actions,
                    tabs,
                    previewOffering,
                    channelGroup?.id,
                    destinationEnabled = !archived &&
                        !modeSwitchLocked(state) &&
                        !tabs.busy &&
                        !recording,
                    readings = readings,
                )
            } else if (cameraOnly(state)) {
                // In camera-only mode the band, the multi chips and the camera sentence stack
                // vertically whatever the aspect.
                ThisCameraBand(state, previewOffering, actions, readings)
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    latest?.invoke()
                }
                CameraOnlyBody(state, actions, talk, readings)
            } else if (wide) {
                // Landscape: cameras in a column, the record area beside it.
                Row(
                    Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weights of 1 and 0.75 split the width left after the 12dp gap, giving
                    // the cameras about 57% and the record area about 43%.
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        MultiCameraBand(state, previewOffering, actions)
                        CamerasRow(
                            state,
                            actions,
                            true,
                            readings = readings,
                            seenAtMs = talk.seenAtMs,
                            localPeerIds = talk.localRoutes.filterValues {
                                // Only peers with at least one local route count as local; peers
                                // mapped to an empty collection are dropped.
                                it.isNotEmpty()
                            }.keys,
                        )
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            latest?.invoke()
                        }
                        // In landscape the first steps get their own scroll in the column's
                        // leftover height, below the cameras and chips.
                        firstSteps?.let { steps ->
                            Column(
                                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                            ) {
                                FirstSteps(content=steps)
                            }
                        }
                    }
                    RecordArea(
                        state,
                        record,
                        actions.end,
                        actions.stopWaiting,
                        Modifier
                            .weight(0.75f)
                            .fillMaxHeight()
                            .padding(end = Pose.gutter),
                        captionGap = 12.dp,
                        choose = choose,
                        onChoose = onChoose,
                        onLocalLink = actions.localLink,
                        readings = readings,
                    )
                }
            } else {
                // Portrait: the camera controls scroll above, leaving the
                // record area at least 252dp.
                MultiCameraBand(state, previewOffering, actions)
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    // Example: with 600dp available, recFloor is 252dp and controlsMax is 348dp;
                    // with 200dp available, recFloor is the whole 200dp and the controls get 0dp.
                    val recFloor = minOf(maxHeight, 252.dp)
                    // minOf already keeps this at zero or above; the coerce only guards the
                    // subtraction.
                    val controlsMax = (maxHeight - recFloor).coerceAtLeast(0.dp)
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The controls column grows up to controlsMax and scrolls past that, so
                        // the weighted RecordArea below always keeps at least recFloor.
                        Column(
                            Modifier
                                .heightIn(max = controlsMax)
                                .verticalScroll(rememberScrollState()),
                        ) {
                            CamerasRow(
                                state,
                                actions,
                                true,
                                readings = readings,
                                seenAtMs = talk.seenAtMs,
                                localPeerIds = talk.localRoutes.filterValues {
                                    it.isNotEmpty()
                                }.keys,
                            )
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                latest?.invoke()
                            }
                            // In portrait the first steps scroll together with the cameras inside
                            // the capped column rather than on their own.
                            firstSteps?.let { FirstSteps(content=it) }
                        }
                        RecordArea(
                            state,
                            record,
                            actions.end,
                            actions.stopWaiting,
                            Modifier
                                .weight(1f)
                                .padding(horizontal = Pose.gutter, vertical = 8.dp),
                            choose = choose,
                            onChoose = onChoose,
                            onLocalLink = actions.localLink,
                            readings = readings,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Puts WarningSign on the leading side of GroupBar and the mode segments in the middle; the
 * segments are omitted when there is no page, and they lock by the same modeSwitchLocked rule used
 * for the destination.
 */
@Composable
private fun RecordBar(
    state: HomeState,
    missingPermissions: List<String>,
    actions: HomeActions,
    notificationsEnabled: Boolean,
    onEnableNotifications: () -> Unit,
    batteryOptimisationNeeded: Boolean,
    onBatteryOptimisation: () -> Unit,
    talk: TalkModel,
    onGroups: () -> Unit,
    onNotice: (() -> Unit)?,
    page: RecordPage?,
) = GroupBar(
    talk = talk,
    onGroups = onGroups,
    onSettings = actions.settings,
    onNotice = onNotice,
    leading = {
        WarningSign(
            state.attention,
            missingPermissions,
            notificationsEnabled,
            batteryOptimisationNeeded,
            actions.attention,
            actions.requestPermissions,
            onEnableNotifications,
            onBatteryOptimisation,
        )
    },
    middle = {
        page?.let { RecordModeSegments(it.mode, modeSwitchLocked(state), it.onMode) }
    },
)

/**
 * The cameras row sits at the top, and the local camera sentence is centred in all the remaining
 * height; a null sentence renders as empty text.
 */
@Composable
private fun CameraOnlyBody(
    state: HomeState,
    actions: HomeActions,
    talk: TalkModel,
    readings: State<HomeState>?,
) = Column(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    CamerasRow(
        state,
        actions,
        readings = readings,
        seenAtMs = talk.seenAtMs,
        localPeerIds = talk.localRoutes.filterValues { it.isNotEmpty() }.keys,
    )
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(
            localCameraSentence(state.local).orEmpty(),
            Modifier.padding(Pose.gutter),
            color = Pose.textPrimary,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Renders nothing when there is nothing to check; otherwise it shows a warning icon with a count
 * badge that opens a menu with one row per problem.
 */
@Composable
private fun WarningSign(
    attention: List<Attention>,
    missingPermissions: List<String>,
    notificationsEnabled: Boolean,
    batteryOptimisationNeeded: Boolean,
    onAttention: (Attention) -> Unit,
    onRequestPermissions: () -> Unit,
    onEnableNotifications: () -> Unit,
    onBatteryOptimisation: () -> Unit,
) {
    // Each attention item counts once, while missing permissions count as one however many there
    // are. Example: two attention items, three missing permissions and notifications off give 2 +
    // 1 + 1 = 4.
    val count = attention.size +
        (if (missingPermissions.isNotEmpty()) 1 else 0) +
        (if (!notificationsEnabled) 1 else 0) +
        (if (batteryOptimisationNeeded) 1 else 0)
    if (count == 0) return
    // Saved state, so an open menu stays open across recreation.
    var open by rememberSaveable { mutableStateOf(false) }
    Box {
        BarIcon(
            Icons.Rounded.WarningAmber,
            if (count == 1) {
                // The count picks the singular or plural label; the plural one fills {n} with the
                // count.
                t("1 thing to check", "1 项待检查")
            } else {
                t("{n} things to check", "{n} 项待检查", "n" to count)
            },
            { open = true },
            tint = Pose.warning,
            badgeAlignment = Alignment.TopEnd,
        ) {
            // The badge is an 18dp circle nudged 3dp right and 3dp up from the icon's top-end
            // corner.
            Box(
                Modifier
                    .offset(x = 3.dp, y = (-3).dp)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(Pose.warning),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    count.toString(),
                    color = Pose.onStatus,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Rows appear in a fixed order: permissions, notifications, background running, then the
        // attention items in list order.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.widthIn(min = 280.dp, max = 340.dp),
        ) {
            if (missingPermissions.isNotEmpty()) {
                // Like every row in this menu, a tap first closes the menu and then runs the row's
                // callback.
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(
                                t("Permissions needed", "需要权限"),
                                color = Pose.warning,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // Example: permissions "Camera" and "Microphone" read "Camera.
                            // Microphone. Tap to allow." in English.
                            Caption(
                                missingPermissions.joinToString(t(". ", "。")) + t(". Tap to allow.", "。轻点允许。"),
                            )
                        }
                    },
                    onClick = {
                        open = false
                        onRequestPermissions()
                    },
                    modifier = Modifier.heightIn(min = 56.dp),
                )
            }
            if (!notificationsEnabled) {
                DropdownMenuItem(
                    text = { Text("Allow notifications", style = MaterialTheme.typography.labelLarge) },
                    onClick = {
                        open = false
                        onEnableNotifications()
                    },
                    modifier = Modifier.heightIn(min = 56.dp),
                )
            }
            if (batteryOptimisationNeeded) {
                DropdownMenuItem(
                    text = { Text("Allow background running", style = MaterialTheme.typography.labelLarge) },
                    onClick = {
                        open = false
                        onBatteryOptimisation()
                    },
                    modifier = Modifier.heightIn(min = 56.dp),
                )
            }
            // Each attention row hands its own item to onAttention, which is the only place the
            // tap action described by detail is carried out.
            for (item in attention) {
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(
                                title(item),
                                color = Pose.warning,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Caption(detail(item))
                        }
                    },
                    onClick = {
                        open = false
                        onAttention(item)
                    },
                    modifier = Modifier.heightIn(min = 56.dp),
                )
            }
        }
    }
}

@Composable
private fun MultiRecordChips(
    state: HomeState,
    page: RecordPage,
    talk: TalkModel,
    archived: Boolean,
    recording: Boolean,
) = Row(
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The timer chip is disabled while the button is stopping, while waiting can be stopped, or
    // while the page is busy.
    val waiting = state.canStopWaiting
    // The timer stays closed while stopping, waiting or busy.
    TimerMenuChip(
        page.multiCountdownSeconds,
        page.multiMaxSeconds,
        page.multiCountdownChoices,
        page.multiMaxChoices,
        null,
        enabled = !stopping(state.button) &&
            !waiting &&
            !page.busy,
        onCountdown = page.onMultiCountdown,
        onMax = page.onMultiMax,
        customCountdown = page.multiCountdownCustom,
        customMax = page.multiMaxCustom,
    )
    // A weight that does not fill lets the destination shrink to the width the timer leaves,
    // without stretching when it needs less.
    Box(Modifier.weight(1f, fill = false), contentAlignment = Alignment.TopStart) {
        // The destination receives the selected group id, the enabled flag and a constant false;
        // with no destination hook nothing renders here.
        page.destination?.invoke(
            talk.groups.firstOrNull { it.selected }?.id,
            !archived && !modeSwitchLocked(state) &&
                !page.busy && !recording,
            false,
        )
    }
}

/** The headline of an attention item in the warning menu. */
private fun title(item: Attention): String = when (item) {
    // title and detail are both when expressions with no else branch, so a new Attention value
    // must get text in both before the code compiles.
    Attention.RESTART -> t("Restart needed", "需要重启")
    Attention.STORAGE -> t("Storage unavailable", "存储不可用")
    Attention.SETUP -> t("Setup failed", "设置失败")
    Attention.SIGN_IN -> t("Sign-in refused", "登录被拒绝")
    Attention.UPLOADS -> t("Uploads need attention", "上传需要处理")
    Attention.CONNECTION -> t("No connection", "没有连接")
    Attention.PAIRING -> t("Pairing not finished", "配对未完成")
}

/** What an attention item means and what tapping it does. */
private fun detail(item: Attention): String = when (item) {
    Attention.RESTART -> t("Restart Pose Video to record.", "请重启 Pose Video 后再录制。")
    Attention.STORAGE -> t("Recordings can't be saved on this phone.", "录像无法保存在本机。")
    Attention.SETUP -> t("This phone could not be set up for recording.", "本机无法完成录制设置。")
    Attention.SIGN_IN -> t("The server refused this phone's sign-in.", "服务器拒绝了本机的登录。")
    Attention.UPLOADS -> t("Some recordings have not uploaded. Tap to check again.", "部分录像尚未上传。点按重新检查。")
    // Connection and pairing have no separate headline detail; the caption names the tap outcome,
    // which the attention callback performs.
    Attention.CONNECTION -> t("Tap to sync now.", "点按立即同步。")
    Attention.PAIRING -> t("Tap to finish pairing.", "点按完成配对。")
}
