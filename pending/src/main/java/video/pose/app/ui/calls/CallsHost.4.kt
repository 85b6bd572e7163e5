package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallController
import video.pose.app.calls.CallHost
import video.pose.app.calls.CallProcessSnapshot
import video.pose.app.calls.CallRoster
import video.pose.app.calls.CallSession
import video.pose.app.calls.CallsSideUi
import video.pose.app.calls.CameraState
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Builds the in-call slots for watching a call: the stage picture, the camera stage,
 * the present disc, the camera disc and the video chip.
 */
@Composable
private fun watchSlots(
    host: CallWatchHost,
    session: CallSession,
    callHost: CallHost,
    controller: CallController,
    openVideo: () -> Unit,
    stopScreen: () -> Unit,
): InCallSlots {
    val page = host.stage
    // Shown as the chrome while the host holds a page.
    val picture: @Composable (Modifier) -> Unit = { m ->
        Box(
            Modifier.fillMaxSize().background(Pose.black),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only the held page is passed, so index 0 is the one choice and selecting does
            // nothing.
            PresentStage(
                pages = listOfNotNull(page),
                current = 0,
                selectPage = {},
                remote = callHost,
                frames = controller.screenFrames,
                modifier = m,
            )
        }
    }
    val hostState by callHost.state.collectAsState()
    // Camera windows are shown when no page is held and some camera, ours or remote, is on.
    val windowCameras =
        if (host.held && page != null ||
            hostState.camera != "on" && remoteCameraNames(session).isEmpty()
        ) {
            false
        } else {
            true
        }
    val cameraStage: @Composable (Modifier) -> Unit = { m ->
        val media by callHost.state.collectAsState()
        val saver by controller.dataSaver.collectAsState()
        val roster =
            CallRoster(
                generation = media.generation ?: 0L,
                videoEnabled = session.snapshot?.videoEnabled == true,
                dataSaver = saver,
            )
        val process =
            CallProcessSnapshot(
                generation = media.generation ?: 0L,
                connection = media.connection,
                microphone = media.mic,
                remoteUsers = media.remoteUsers,
                camera = media.camera,
                video = media.video,
            )
        val video = CallsSideUi.video(process, roster)
        val tiles = stageTiles(session, media.remote, video)
        val selected = rememberPresentCameras(tiles, true)
        val big = PresentVideoPlan.reception(selected, video.screen, true, false).big
        Box(m.background(Pose.black), contentAlignment = Alignment.TopStart) {
            // Camera tiles only once the host has a media generation.
            media.generation?.let { generation ->
                CompositionLocalProvider(
                    localPresentCameraCorner provides Corner.BOTTOM_END,
                ) {
                    // Camera tiles placed here anchor to the bottom-end corner.
                    PresentCameraTiles(
                        tiles = selected,
                        remote = callHost,
                        generation = generation,
                        big = big,
                    )
                }
            }
            if (video.camera == CameraState.ON) {
                // Published tiles that have a uid.
                val named = tiles.count { it.published && it.uid != null }
                PresentCameraSwitch(
                    selected = selected,
                    named = named,
                    modifier = Modifier.fillMaxSize(),
                    select = remember(controller) { controller::switchCamera },
                    centered = true,
                )
            }
        }
    }
    // A held page wins over camera windows. When neither applies there is no chrome at all.
    val chrome: (@Composable (Modifier) -> Unit)? =
        if (host.held && page != null) {
            picture
        } else if (windowCameras) {
            cameraStage
        } else {
            null
        }
    // The 88dp stage and minimizing apply only while a page is held; otherwise the stage takes no
    // height.
    val stageHeight = if (host.held && page != null) 88.dp else 0.dp
    val minimizeStage = host.held && page != null
    val hasRemoteCameras = remoteCameraNames(session).isNotEmpty()
    // Portrait phones narrower than 700dp count as compact while camera windows show.
    val compact =
        if (windowCameras && (!host.held || page == null)) {
            val configuration = LocalConfiguration.current
            // For example, a 411x891 screen is compact, while the same device turned to 891x411 is
            // not.
            configuration.screenWidthDp < 700 && configuration.screenHeightDp > configuration.screenWidthDp
        } else {
            false
        }
    // Our camera counts as one when on, and each remote camera name adds one. On a compact screen
    // the state row hides while that total is at most two. For example, our camera plus one remote
    // gives 2 and hides it, while three cameras keep it.
    val stateRowHidden =
        compact && (if (hostState.camera == "on") 1 else 0) + remoteCameraNames(session).size <= 2
    val discCameraStop: (@Composable (Dp) -> Unit)? =
        if (session.snapshot?.videoEnabled == true) {
            { size -> PresentCameraDisc(session, callHost, controller, size) }
        } else {
            // Without video enabled in the snapshot, no camera disc is offered.
            null
        }
    // While camera windows show, only a screen-share chip is offered.
    val videoChip: (@Composable () -> Unit)? =
        if (!host.held) {
            // A null label means no chip. With camera windows showing, only labels starting with
            // the screen prefix survive; otherwise any label becomes a chip.
            remoteVideoChip(session)
                ?.takeIf { !windowCameras || it.startsWith("\uD83D\uDDA5") }
                ?.let { label -> @Composable { VideoChip(label, openVideo) } }
        } else {
            null
        }
    return InCallSlots(
        chrome = chrome,
        presentModeAction = { size ->
            val screenOn = session.snapshot?.screenEnabled == true
            val sharing = session.snapshot?.screen?.participantId?.let { it == session.participantId } == true
            val share = Icons.Rounded.Share
            Disc(
                icon = share,
                label = t("Present", "展示"),
                active = host.watching || sharing,
                enabled = host.available || screenOn,
                description =
                    if (!host.watching && !sharing) {
                        t("Present", "展示")
                    } else {
                        t("Present, on", "展示，已开启")
                    },
                size = size,
                onClick =
                    remember(host, screenOn, sharing, stopScreen, openVideo) {
                        { host.onDisc(screenOn, sharing, stopScreen, openVideo) }
                    },
            )
        },
        stageHeight = stageHeight,
        discCameraStop = discCameraStop,
        videoChip = videoChip,
        minimizeStage = minimizeStage,
        stateRowHidden = stateRowHidden,
        hasRemoteCameras = hasRemoteCameras,
    )
}
