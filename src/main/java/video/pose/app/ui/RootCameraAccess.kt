package video.pose.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.control.CameraAccessCache
import video.pose.app.control.CameraAccessRules
import video.pose.app.control.CameraAccessStore
import video.pose.app.interval.CameraAccessMode
import video.pose.app.interval.CameraAccessRow
import video.pose.app.ui.people.AccessChoice
import video.pose.app.ui.people.CameraAccess
import video.pose.app.ui.people.CameraAccessEdit
import video.pose.app.ui.people.PersonRow
import video.pose.app.ui.people.accessChoices
import video.pose.app.ui.people.applyAccessEdit
import video.pose.app.ui.people.selectableDeviceIds
import video.pose.app.ui.talk.TalkModel

/**
 * The two State fields let readers observe changes; cameraAccess may be null.
 */
class RootCameraAccess(
    val cameraAccess: CameraAccess?,
    val editAccess: (CameraAccessEdit) -> Unit,
    val people: List<PersonRow>,
    val accessChoices: List<AccessChoice>,
    val accessNoticeState: State<String>,
    val rosterMinutesAgoState: State<Int>,
)

/**
 * What PoseRoot holds for camera access: this phone's own setting (kept by [AppGraph.accessStore], ALL until one is
 * made) over the members of its channels' rosters (the access cache), the choices named as People names them, the
 * publication's notice and how old the selected channel's roster is. An edit applies to every member the rosters
 * list ([applyAccessEdit]) and is kept and published by the store. [RootCameraAccess.cameraAccess] is null until
 * talk (and with it the store) runs.
 */
@Composable
internal fun rootCameraAccess(graph: AppGraph, scope: CoroutineScope, people: List<PersonRow>, talk: TalkModel): RootCameraAccess {
    val chat by graph.chat.collectAsStateWithLifecycle()
    val store = chat?.let { graph.accessStore }
    val self = graph.existingMount()?.deviceId.orEmpty()
    val rosters by (chat?.let { graph.accessCache?.snapshots } ?: remember { MutableStateFlow(CameraAccessCache.Snapshot(emptyMap(), false)) })
        .collectAsStateWithLifecycle()
    // The stored row, read again after each edit and each roster change, and while it waits to be sent (the store's
    // own pass publishes it).
    val edits = remember { mutableIntStateOf(0) }
    var row by remember { mutableStateOf<CameraAccessRow?>(null) }
    LaunchedEffect(store, rosters, edits.intValue) {
        row = store?.current()
        while (row?.dirty == true && row?.retryAtMs != CameraAccessStore.PARKED) {
            delay(1_000L)
            row = store?.current()
        }
    }
    val published = CameraAccessRules.newest(self, rosters.channels.values)
    val access = store?.let {
        row?.let { r -> CameraAccess(r.mode == CameraAccessMode.ALL.name, CameraAccessRules.decodeAllowed(r.allowedJson).orEmpty()) }
            ?: published?.let { p -> CameraAccess(p.mode == CameraAccessMode.ALL.name, p.allowed.toSet()) }
            ?: CameraAccess(true, emptySet())
    }
    val ids = selectableDeviceIds(rosters.channels.values.map { it.members.keys }, self, access?.allowed.orEmpty())
    val notice = rememberUpdatedState(when {
        row?.dirty != true -> ""
        row?.retryAtMs == CameraAccessStore.PARKED -> t("The channels refused this choice.", "频道未接受此设置。")
        else -> t("Not yet sent to your channels.", "尚未发送到你的频道。")
    })
    // -1 while the selected channel's roster has not been read.
    val minutes = rememberUpdatedState(talk.groups.firstOrNull { it.selected }?.id?.let(rosters::refreshedAt)
        ?.let { ((System.currentTimeMillis() - it) / 60_000L).toInt().coerceAtLeast(0) } ?: -1)
    val current = rememberUpdatedState(access)
    val members = rememberUpdatedState(ids.toList())
    val edit: (CameraAccessEdit) -> Unit = remember(store) {
        { change ->
            val was = current.value
            if (store != null && was != null) scope.launch {
                val next = applyAccessEdit(was, members.value, change)
                store.set(if (next.everyone) CameraAccessMode.ALL else CameraAccessMode.SELECTED, if (next.everyone) emptySet() else next.allowed)
                edits.intValue++
            }
        }
    }
    return RootCameraAccess(access, edit, people, accessChoices(ids, people, talk), notice, minutes)
}
