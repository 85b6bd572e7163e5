/*
 * Watches the local camera's reported-start value in the home state and, once a new start is
 * reported, may send the user back to recording. `snapshotFlow` turns the state read into a flow
 * that emits only when the value changes. `TrueFilterFlow` keeps only true values, and
 * `FilmingReturnCollector` decides whether to leave the current screen. The function suspends for
 * as long as the collection runs.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop
import video.pose.app.AppGraph
import video.pose.app.album.ClipKey
import video.pose.app.rider.RiderPreview
import video.pose.app.rider.RiderReplay
import video.pose.app.target.TargetRecognitionReport
import video.pose.app.ui.calls.CallWatchHost
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.home.HomeState
import video.pose.app.ui.home.HomeTab
import video.pose.core.media.IndexedPlaybackSelection

/**
 * 跳过初值，本机相机每次报告开始录像时，按需回到录像面。
 */
internal suspend fun collectFilmingReturn(home: State<HomeState>, screen: MutableState<Screen>, graph: AppGraph, remotePreview: RiderPreview, replay: RiderReplay, callWatch: CallWatchHost, mediaPlayer: PlayerWorkspaceState, targetHistoryRequested: MutableState<Boolean>, playerFrom: MutableState<Screen>, editingPhone: MutableState<String?>, disclosing: MutableState<Boolean>, watchOptions: MutableState<List<IndexedPlaybackSelection>?>, peopleOverlay: MutableState<PeopleOverlay?>, groupsOpen: MutableState<Boolean>, unavailableClip: MutableState<ClipKey?>, forgetNotice: MutableState<String?>, targetTestReport: MutableState<TargetRecognitionReport?>, tab: MutableState<HomeTab?>) {
    // Dropping the first value means a camera that is already recording when collection starts
    // causes no return. Because `snapshotFlow` skips equal values, each true that gets through
    // marks a change from a non-true reading.
    TrueFilterFlow(snapshotFlow { home.value.local?.state.reportedStart() }
        .drop(1))
        .collect(FilmingReturnCollector(screen, graph, remotePreview, replay, callWatch, mediaPlayer, targetHistoryRequested, playerFrom, editingPhone, disclosing, watchOptions, peopleOverlay, groupsOpen, unavailableClip, forgetNotice, targetTestReport, tab))
}
