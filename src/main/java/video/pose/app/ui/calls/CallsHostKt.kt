package video.pose.app.ui.calls

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import video.pose.app.calls.CallController
import video.pose.app.calls.CallHost
import video.pose.app.calls.CallProcessSnapshot
import video.pose.app.calls.CallRoster
import video.pose.app.calls.CallSession
import video.pose.app.calls.CallsSideUi
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.core.content.ContextCompat
import video.pose.app.calls.CallHostState
import video.pose.app.calls.CameraState
import video.pose.app.calls.SessionPhase
import video.pose.app.calls.VideoActions
import video.pose.app.calls.VideoFlags
import video.pose.app.calls.VideoUi

/**
 * Stage for the session's watch room: the watch page next to the presented camera tiles,
 * with the camera cluster that can be swapped, collapsed or hidden.
 */
@Composable
internal fun watchSlotsContent(
    callHost: CallHost,
    controller: CallController,
    session: CallSession,
    host: CallWatchHost,
    page: (@Composable () -> Unit)?,
    m: Modifier,
) {
    val media by callHost.state.collectAsState()
    val collapsed by controller.camerasCollapsed.collectAsState()
    val cameraCorner by controller.cameraCorner.collectAsState()
    val saver by controller.dataSaver.collectAsState()

    // A missing generation becomes 0L in both snapshot and roster, so the two always agree.
    val video = CallsSideUi.video(
        CallProcessSnapshot(
            generation = media.generation ?: 0L,
            connection = media.connection,
            mic = media.mic,
            remoteUsers = media.remoteUsers,
            camera = media.camera,
            video = media.video,
        ),
        CallRoster(
            generation = media.generation ?: 0L,
            videoEnabled = session.snapshot?.videoEnabled == true,
            dataSaver = saver,
        ),
    )
    val people = stageTiles(session, media.remote, video)
    val roomId = session.snapshot?.watchRoom?.id
    // Keyed on call and watch room so a swap resets to unswapped when either changes; cluster
    // visibility is not keyed and carries over.
    var swapped by remember(session.callId, roomId) { mutableStateOf(false) }
    var clusterVisible by remember { mutableStateOf(true) }
    val selected = rememberPresentCameras(people, swapped)
    // Video slots are only rendered while the camera cluster is expanded and visible.
    val uids = if (!collapsed && clusterVisible) PresentVideoPlan.renderUids(selected) else emptyList()
    // An empty set while slots are hidden tells the host nothing is tiled, even though cameras are
    // still selected.
    val tiledNow = when {
        uids.isEmpty() -> emptySet()
        else -> selected.filter { it.mine || it.uid != null }.map { it.id }.toSet()
    }
    // A hidden cluster counts the same as a collapsed one when choosing the big tile.
    val bigUid = PresentVideoPlan.reception(selected, video.screen, swapped, collapsed || !clusterVisible).big
    PresentStage(
        presentationKey = session.snapshot?.watchRoom?.id ?: session.callId,
        hasCameras = selected.isNotEmpty(),
        modifier = m,
        cameraCount = selected.size,
        onSwapped = { swapped = it },
        onClusterVisible = { clusterVisible = it },
        collapsed = collapsed,
        onCollapsed = controller::setCamerasCollapsed,
        totalCameras = people.count { it.published && it.uid != null },
        speaking = media.remote.any { it.speaking },
        savedCorner = cameraCorner,
        onCorner = controller::setCameraCorner,
        cameraControls = { modifier, main -> WatchSlotsCameraSwitch(video, selected, people, controller, modifier, main) },
        cameras = { modifier, main ->
            WatchSlotsStage(uids, selected, people, host, media, callHost, bigUid, modifier, main)
        },
        presentation = { modifier -> Box(modifier) { page?.invoke() } },
    )
    // Publish the ids of the tiles the stage is showing to the host.
    val publish: () -> Unit = {
        if (host.tiled != tiledNow) host.tiled = tiledNow
    }
    // Runs after each successful composition, so the host only sees sets from committed frames;
    // the inequality check skips rewriting an unchanged set.
    SideEffect(publish)
}

// Camera switch slot of the watch layout, shown only while the local camera is on.
@Composable
private fun WatchSlotsCameraSwitch(
    video: VideoUi,
    selected: List<StageTile>,
    people: List<StageTile>,
    controller: CallController,
    modifier: Modifier,
    main: Boolean,
) {
    if (video.camera == CameraState.ON) {
        val published = people.count { it.published && it.uid != null }
        // Keyed on controller, so recompositions reuse one callback until the controller changes.
        val picture = remember(controller) { controller::switchCamera }
        PresentCameraSwitch(selected, published, modifier, picture, main)
    }
}

// Stage slot of the watch layout: the embedded call cameras plus the loading rings.
@Composable
private fun WatchSlotsStage(
    uids: List<Int>,
    selected: List<StageTile>,
    people: List<StageTile>,
    host: CallWatchHost,
    media: CallHostState,
    callHost: CallHost,
    big: Int?,
    modifier: Modifier,
    main: Boolean,
) {
    Box(modifier) {
        // The embedded cameras render only once the host state has a generation. Before that the
        // stage can show only the rings.
        media.generation?.let { generation ->
            EmbeddedCallCameras(
                callHost, generation, uids, big, Modifier.fillMaxSize(), main,
                LocalPresentCameraCorner.current.name,
            )
        }
        // Rings appear only when there are uids. They cover the local tile and tiles that have a
        // uid.
        if (uids.isNotEmpty()) {
            PresentLoadRings(
                selected.filter { it.mine || it.uid != null },
                people.count { it.published && it.uid != null },
                main,
                host.rings,
                host.nameOf,
                Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Saver variant that derives its uids from the selected tiles and always renders as main in the
 * bottom-end corner.
 */
@Composable
internal fun WatchSlotsSaverCameras(
    callHost: CallHost,
    generation: Long,
    selected: List<StageTile>,
    big: Int?,
) {
    EmbeddedCallCameras(
        callHost, generation, PresentVideoPlan.renderUids(selected), big,
        Modifier.fillMaxSize(), true, "BOTTOM_END",
    )
}

@Composable
internal fun PresentCameraDisc(
    session: CallSession,
    host: CallHost,
    controller: CallController,
    size: Dp,
) {
    val media by host.state.collectAsState()
    val context: Context = LocalContext.current
    // A granted result turns the camera on here, because the request path in onCamera never calls
    // setCamera itself. A refusal goes to cameraDenied instead.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            controller.setCamera(true)
        } else {
            cameraDenied(context)
        }
    }
    val request: () -> Unit = { permission.launch("android.permission.CAMERA") }
    val cameraUi = VideoUi(
        VideoFlags(true),
        CallsSideUi.camera(
            CallProcessSnapshot(
                media.generation ?: 0L,
                media.connection,
                media.mic,
                media.remoteUsers,
                camera = media.camera,
                cameraNote = media.cameraNote,
            )
        ),
    )
    // Compact below 700dp of width, so a 600dp screen is compact and a 700dp one is not.
    val compact = LocalConfiguration.current.screenWidthDp < 700
    // Any phase other than CONNECTED disables the disc.
    val disabled = session.phase != SessionPhase.CONNECTED
    // Turning the camera on asks for the permission first when it is not granted yet.
    val onCamera: (Boolean) -> Unit = { on ->
        if (on && ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            request()
        } else {
            controller.setCamera(on)
        }
    }
    CameraDisc(
        cameraUi,
        compact,
        disabled,
        VideoActions(onCamera, onCameraPermission = request),
        size,
    )
}
