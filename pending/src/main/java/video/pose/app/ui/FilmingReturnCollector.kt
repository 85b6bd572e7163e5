/*
 * Receives start-of-filming signals and, when the current screen allows it, calls
 * `leaveForFilming` with every piece of UI state it holds. It does not own these states. It only
 * keeps references to the same objects the caller passes in, so changes it makes are visible to
 * everyone sharing them.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.AppGraph
import video.pose.app.album.ClipKey
import video.pose.app.rider.RiderPreview
import video.pose.app.rider.RiderReplay
import video.pose.app.target.TargetRecognitionReport
import video.pose.app.ui.calls.CallWatchHost
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.home.HomeTab
import video.pose.core.media.IndexedPlaybackSelection

/**
 * 每收到一次开始录像，若当前页面应回录像面，就离开当前页面去录像。
 */
internal class FilmingReturnCollector(
    private val screen: MutableState<Screen>,
    private val graph: AppGraph,
    private val remotePreview: RiderPreview,
    private val replay: RiderReplay,
    private val callWatch: CallWatchHost,
    private val mediaPlayer: PlayerWorkspaceState,
    private val targetHistoryRequested: MutableState<Boolean>,
    private val playerFrom: MutableState<Screen>,
    private val editingPhone: MutableState<String?>,
    private val disclosing: MutableState<Boolean>,
    private val watchOptions: MutableState<List<IndexedPlaybackSelection>?>,
    private val peopleOverlay: MutableState<PeopleOverlay?>,
    private val groupsOpen: MutableState<Boolean>,
    private val unavailableClip: MutableState<ClipKey?>,
    private val forgetNotice: MutableState<String?>,
    private val targetTestReport: MutableState<TargetRecognitionReport?>,
    private val tab: MutableState<HomeTab?>,
) : FlowCollector<Boolean> {
    /**
     * The value itself is never read. In `collectFilmingReturn` only true values reach here, and
     * each one is a reason to check the screen.
     */
    override suspend fun emit(value: Boolean) {
        // `screen` is read at each emission, not when the collector is built, so navigation
        // between two starts decides the outcome.
        if (screen.value.filmingReturnsToRecord()) {
            // Arguments are positional, and `screen` comes after `mediaPlayer`, which differs from
            // the constructor order, so keep them aligned when editing.
            leaveForFilming(
                graph,
                remotePreview,
                replay,
                callWatch,
                mediaPlayer,
                screen,
                targetHistoryRequested,
                playerFrom,
                editingPhone,
                disclosing,
                watchOptions,
                peopleOverlay,
                groupsOpen,
                unavailableClip,
                forgetNotice,
                targetTestReport,
                tab,
            )
        }
    }
}
