/*
 * Fixes everything shareThreadMoment needs except the note in a (String) -> Unit object, so code
 * holding only the note text can share one thread moment.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import video.pose.app.AppGraph
import video.pose.app.album.ClipKey
import video.pose.app.album.RecentVideos
import video.pose.app.album.threads.ThreadMoment
import video.pose.app.album.threads.VideoThreadCardModel
import video.pose.app.album.threads.VideoThreadTarget
import video.pose.app.ui.calls.PlayerWorkspaceState

internal class ShareThreadMomentAction(
    private val graph: AppGraph,
    private val target: VideoThreadTarget,
    private val key: ClipKey,
    private val moment: ThreadMoment,
    private val cardModel: VideoThreadCardModel,
    private val workspace: PlayerWorkspaceState,
    private val title: String,
    private val shareNotice: MutableState<String?>,
    private val entryDeviceId: State<String?>,
    private val recentVideos: RecentVideos,
) : (String) -> Unit {
    /**
     * The note is the only per-call input and goes last; the other ten arguments are set at
     * construction, with entryDeviceId passed as a State holder so its current value is read, not
     * a snapshot.
     */
    override fun invoke(note: String) =
        shareThreadMoment(
            graph, target, key, moment, cardModel, workspace, title, shareNotice, entryDeviceId, recentVideos,
            note,
        )
}
