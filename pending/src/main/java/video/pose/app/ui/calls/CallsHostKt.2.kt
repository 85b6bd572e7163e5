package video.pose.app.ui.calls

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.core.content.ContextCompat
import video.pose.app.calls.CallController
import video.pose.app.calls.CallHost
import video.pose.app.calls.CallHostState
import video.pose.app.calls.CallProcessSnapshot
import video.pose.app.calls.CallSession
import video.pose.app.calls.CallsSideUi
import video.pose.app.calls.CameraState
import video.pose.app.calls.SessionPhase
import video.pose.app.calls.VideoActions
import video.pose.app.calls.VideoFlags
import video.pose.app.calls.VideoUi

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
    uids: List<String>,
    selected: List<StageTile>,
    people: List<StageTile>,
    host: CallWatchHost,
    media: State<CallHostState>,
    callHost: CallHost,
    big: Int?,
    modifier: Modifier,
    main: Boolean,
) {
    Box(modifier) {
        // The embedded cameras render only once the host state has a generation. Before that the
        // stage can show only the rings.
        media.value.generation?.let { generation ->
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
private fun WatchSlotsSaverCameras(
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
private fun PresentCameraDisc(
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
        VideoActions(onCamera, requestCamera = request),
        size,
    )
}
