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

/**
 * Stage for the session's watch room: the watch page next to the presented camera tiles,
 * with the camera cluster that can be swapped, collapsed or hidden.
 */
@Composable
private fun watchSlotsContent(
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
            videoPublished = session.snapshot?.videoEnabled == true,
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
        roomReusionKey = session.snapshot?.watchRoom?.id ?: session.callId,
        hasSlots = selected.isNotEmpty(),
        modifier = m,
        slotCount = selected.size,
        onSwapChange = { swapped = it },
        onClusterVisibleChange = { clusterVisible = it },
        collapsed = collapsed,
        onCollapseChange = controller::onCameraPicked,
        raised = people.count { it.published && it.uid != null },
        speaking = media.remote.any { it.speaking },
        corner = cameraCorner,
        onCornerChange = controller::onCornerPicked,
        activeRail = { modifier, main -> videoSlot(video, selected, people, controller, modifier, main) },
        cameraRail = { modifier, main ->
            slotContent(uids, selected, people, host, media, callHost, bigUid, modifier, main)
        },
        watchPage = { modifier -> Box(modifier) { page?.invoke() } },
    )
    // Publish the ids of the tiles the stage is showing to the host.
    val publish: () -> Unit = {
        if (host.tiled != tiledNow) host.tiled = tiledNow
    }
    // Runs after each successful composition, so the host only sees sets from committed frames;
    // the inequality check skips rewriting an unchanged set.
    SideEffect(publish)
}
