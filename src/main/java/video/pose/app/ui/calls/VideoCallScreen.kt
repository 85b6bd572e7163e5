/*
 * Builds the video-call screen. It chooses between a presentation stage, used when someone else
 * shares a screen, and a gallery stage, used when any video is present. It derives a stage plan,
 * reports it through onStageVideo, and hands the stage, the camera and share discs, the banners
 * and the takeover overlay as slots to InCallScreen. The pin, the camera corner and the swap state
 * are kept with rememberSaveable, so they outlive recreation. The share disc opens a sheet whose
 * rows come from presentChoices.
 */
package video.pose.app.ui.calls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallSession
import video.pose.app.calls.CameraState
import video.pose.app.calls.RemoteAudio
import video.pose.app.calls.ScreenUi
import video.pose.app.calls.SessionPhase
import video.pose.app.calls.VideoActions
import video.pose.app.calls.VideoUi
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseModalSheet

/**
 * The call screen for a video call: the shared in-call scaffold around the
 * video stage (gallery layout and presentation mode).
 */
@Composable
fun VideoCallScreen(
    session: CallSession,
    remote: List<RemoteAudio>,
    actions: InCallActions,
    video: VideoUi,
    videoActions: VideoActions,
    renderer: VideoRenderer,
    isPhone: Boolean,
    onStageVideo: (FullVisible) -> Unit = {},
    onPresentVideo: (() -> Unit)? = null,
    camerasCollapsed: Boolean = false,
    onCamerasCollapsed: (Boolean) -> Unit = {},
    cameraCorner: String? = null,
    onCameraCorner: (String) -> Unit = {},
) {
    // Presenting is true only for ScreenUi.Other, and it chooses the branch for the system bars,
    // the stage plan and the stage slot.
    val presenting = video.screen is ScreenUi.Other
    // Passed as the capacity argument to both VideoLayout.layout calls: 384 on a phone and 720
    // otherwise.
    val layoutCapacity = if (isPhone) 384 else 720
    // Null means nothing is pinned. The gallery stage flips it through VideoLayout.togglePin.
    var pinnedUid by rememberSaveable { mutableStateOf<String?>(null) }
    // The corner is held as its name string and parsed back with Corner.parse in the gallery
    // branch, so only a plain string is saved.
    var cornerName by rememberSaveable { mutableStateOf("TOP_END") }
    val screenUid = (video.screen as? ScreenUi.Other)?.uid
    // Keyed on the shared screen, so a new share starts unswapped.
    var stageSwapped by rememberSaveable(screenUid) { mutableStateOf(false) }
    val people = stageTiles(session, remote, video)
    // Starts true and is updated by PresentStage through onClusterVisible. While it is false, the
    // presentation plan is built as collapsed even if camerasCollapsed is false.
    var cruising by remember { mutableStateOf(true) }
    val cameras = rememberPresentCameras(people, stageSwapped)
    val viewportDp = LocalConfiguration.current
    // Portrait only when height strictly exceeds width. For example, 800 by 400 gives true, and
    // 400 by 400 gives false.
    val windowPortrait = viewportDp.screenHeightDp > viewportDp.screenWidthDp
    // Fullscreen is always false while presenting. Otherwise CallFullScreen.bleed decides from the
    // main part of the same layout that the gallery plan below computes again.
    val fullscreen = !presenting && CallFullScreen.bleed(
        isPhone,
        windowPortrait,
        false,
        VideoLayout.layout(people, video.screen, pinnedUid, layoutCapacity, video.camera == CameraState.ON).main,
    )
    // The second argument is true only when the stage is fullscreen and some video is present.
    CallSystemBars(presenting, fullscreen && video.anyVideo)
    // A swap is passed on only when there is at least one camera, so an empty camera list never
    // yields a swapped plan.
    val stagePlan = if (presenting) {
        PresentVideoPlan.reception(
            cameras = cameras,
            screen = video.screen,
            swapped = stageSwapped && cameras.isNotEmpty(),
            collapsed = camerasCollapsed || !cruising,
        )
    } else {
        VideoLayout.reception(
            VideoLayout.layout(people, video.screen, pinnedUid, layoutCapacity, video.camera == CameraState.ON),
        )
    }
    // Keyed on the plan value, so onStageVideo fires on first composition and again only when the
    // plan changes by equality, not on every recomposition.
    LaunchedEffect(stagePlan) { onStageVideo(stagePlan) }
    val showStage: (@Composable (Modifier) -> Unit)? = when {
        // presenting is true only when video.screen is ScreenUi.Other, so it reads as one here.
        presenting -> { m ->
            val screen = video.screen
            // The total counts people who are published and have a uid. In the mosaic, a tile is
            // marked published if it is the local one, or if it is not paused and its uid is among
            // the first four plan uids. Every tile is marked low except the first camera when
            // swapped.
            PresentStage(
                presentationKey = "screen:${screen.uid}",
                hasCameras = cameras.isNotEmpty(),
                modifier = m,
                cameraCount = cameras.size,
                onSwapped = { stageSwapped = it },
                onClusterVisible = { cruising = it },
                collapsed = camerasCollapsed,
                onCollapsed = onCamerasCollapsed,
                totalCameras = people.count { it.published && it.uid != null },
                speaking = remote.any { it.speaking },
                savedCorner = cameraCorner,
                onCorner = onCameraCorner,
                presentation = {
                    ScreenTile(
                        tile = StageTile(
                            id = "screen:${screen.ownerParticipantId}",
                            name = screen.ownerName,
                            mine = false,
                            video = true,
                            uid = screen.uid,
                        ),
                        renderer = renderer,
                        modifier = it,
                        aspect = screen.aspect,
                        onClick = {},
                    )
                },
                cameraControls = { m, anchored ->
                    if (video.camera == CameraState.ON) {
                        // The camera switch appears only while the local camera is ON. Otherwise
                        // the controls slot draws nothing.
                        PresentCameraSwitch(
                            tiles = cameras,
                            total = people.count { it.published && it.uid != null },
                            modifier = m,
                            onSwitch = videoActions.onSwitchCamera,
                            main = anchored,
                        )
                    }
                },
                cameras = { modifier, swapped ->
                    PresentCameraMosaic(
                        tiles = cameras,
                        total = people.count { it.published && it.uid != null },
                        main = swapped,
                        modifier = modifier,
                    ) { tile, tileModifier ->
                        PresentCameraTile(
                            tile = tile.copy(published = tile.mine || (!tile.paused && tile.uid?.toInt() in stagePlan.uids.take(4))),
                            session = session,
                            remote = remote,
                            video = video,
                            renderer = renderer,
                            modifier = tileModifier,
                            low = !swapped || tile != cameras.firstOrNull(),
                        )
                    }
                },
            )
        }
        // Reached only when not presenting. If there is no video at all, the stage slot is null.
        video.anyVideo -> { m ->
            val corner = Corner.parse(cornerName)
            VideoStage(
                session = session,
                remote = remote,
                video = video,
                renderer = renderer,
                pinned = pinnedUid,
                onPin = { pinnedUid = VideoLayout.togglePin(pinnedUid, it) },
                corner = corner,
                onCorner = { cornerName = it.name },
                modifier = m,
                onSwitchCamera = if (video.flags.video && video.camera == CameraState.ON) {
                    // Camera switching is offered only when the video flag is set and the camera
                    // is ON. Otherwise the gallery gets null.
                    videoActions.onSwitchCamera
                } else null,
                bleed = fullscreen,
            )
        }
        else -> null
    }
    // The camera disc exists only when the video flag is set. Otherwise the slot is null.
    val leading: (@Composable (Dp) -> Unit)? = if (video.flags.video) {
        { size ->
            CameraDisc(
                video = video,
                isPhone = isPhone,
                connectionDown = session.phase != SessionPhase.CONNECTED,
                actions = videoActions,
                size = size,
            )
        }
    } else null
    // The share disc appears if screen sharing is enabled or a present-video callback was
    // supplied, so video-only presenting still gets the disc.
    val shareDisc: (@Composable (Dp) -> Unit)? = if (video.flags.screen || onPresentVideo != null) {
        { size ->
            ShareScreenDisc(
                video = video,
                actions = videoActions,
                size = size,
                disabled = session.phase != SessionPhase.CONNECTED,
                onVideo = onPresentVideo,
            )
        }
    } else null
    // Chrome auto-hides only in fullscreen with at least one remote video entry.
    val hasRemote = fullscreen && video.remote.isNotEmpty()

    val banners: @Composable () -> Unit = { VideoBanners(video, videoActions) }
    // The overlay draws the takeover sheet only while takeoverFrom is non-null.
    val takeover: @Composable () -> Unit = {
        video.takeoverFrom?.let { from -> TakeoverSheet(from, videoActions) }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Wraps the whole InCallScreen, so every slot above is composed inside it with the current
        // front-camera flag and control callback.
        ProvideCameraControl(
            front = video.cameraFront,
            send = videoActions.onCameraControl,
        ) {
            InCallScreen(
                session = session,
                remote = remote,
                actions = actions,
                chrome = InCallSlots(
                    stage = showStage,
                    watchDisc = shareDisc,
                    cameraDisc = leading,
                    slow = video.slow,
                    banners = banners,
                    fullBleed = fullscreen,
                    chromeAutoHide = hasRemote,
                    overlay = takeover,
                ),
            )
        }
    }
}

@Composable
private fun ShareScreenDisc(
    video: VideoUi,
    actions: VideoActions,
    size: Dp,
    disabled: Boolean,
    onVideo: (() -> Unit)?,
) {
    // Held with plain remember, so an open sheet does not survive activity recreation.
    var showSheet by remember { mutableStateOf(false) }
    // Disabled whenever the session is not CONNECTED. It is shown as active, with an "on"
    // description, while sharing.
    Disc(
        icon = Icons.Rounded.Share,
        label = t("Present", "展示"),
        active = video.sharing,
        enabled = !disabled,
        onClick = { showSheet = true },
        description = if (video.sharing) {
            t("Present, on", "展示，已开启")
        } else {
            t("Present", "展示")
        },
        size = size,
    )
    // The sheet stays composed until one of its rows or its own dismissal resets showSheet through
    // onDismiss.
    if (showSheet) {
        PresentChoiceSheet(
            sharing = video.sharing,
            screenOn = video.flags.screen,
            onVideo = onVideo,
            onDismiss = { showSheet = false },
            actions = actions,
        )
    }
}

/**
 * While sharing, STOP comes first, then VIDEO if allowed, and SCREEN is never offered. Otherwise
 * the order is VIDEO, then SCREEN. For example, sharing=false, screenOn=true and canVideo=false
 * gives [SCREEN], and all false gives an empty list.
 */
fun presentChoices(sharing: Boolean, screenOn: Boolean, canVideo: Boolean): List<PresentChoice> =
    if (sharing) buildList {
        add(PresentChoice.STOP)
        if (canVideo) add(PresentChoice.VIDEO)
    } else buildList {
        if (canVideo) add(PresentChoice.VIDEO)
        if (screenOn) add(PresentChoice.SCREEN)
    }

@Composable
private fun PresentChoiceSheet(
    sharing: Boolean,
    screenOn: Boolean,
    onVideo: (() -> Unit)?,
    onDismiss: () -> Unit,
    actions: VideoActions,
) {
    PoseModalSheet(onDismiss = onDismiss, containerColor = Pose.surface) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            // canVideo is just whether an onVideo callback exists, so VIDEO is listed only when
            // invoking it can do something.
            presentChoices(sharing, screenOn, onVideo != null).forEach { choice ->
                val (label, destructive) = when (choice) {
                    PresentChoice.VIDEO -> t("Video", "视频") to false
                    PresentChoice.SCREEN -> t("Screen", "屏幕") to false
                    // Only STOP is flagged destructive, which paints its label in the error
                    // colour.
                    PresentChoice.STOP -> t("Stop presenting", "停止展示") to true
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .clickable(role = Role.Button) {
                            // The sheet is dismissed before the chosen action runs, for every
                            // choice.
                            onDismiss()
                            when (choice) {
                                // The VIDEO row is listed only when onVideo is non-null, so this
                                // call always has a target.
                                PresentChoice.VIDEO -> onVideo?.invoke()
                                PresentChoice.SCREEN -> actions.onStartShare()
                                PresentChoice.STOP -> actions.onStopShare()
                            }
                        }
                        .padding(24.dp, 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.titleMedium,
                        color = if (destructive) MaterialTheme.colorScheme.error else Pose.textPrimary,
                    )
                }
            }
        }
    }
}
