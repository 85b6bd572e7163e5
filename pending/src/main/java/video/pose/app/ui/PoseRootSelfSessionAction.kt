/*
 * Stores twenty-three captured values and forwards them, in declaration order, to rootLambda213
 * each time it is invoked. The class has no logic of its own, so it behaves exactly like the
 * lambda it stands for. The MutableState and State fields are holders rather than snapshots, so
 * reads and writes made by rootLambda213 go through the same state the composable uses.
 * selfRiderId, by contrast, is a plain String fixed when the object is built.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import video.pose.app.AppGraph
import video.pose.app.album.RecentVideos
import video.pose.app.album.WatchRoom
import video.pose.app.album.demos.DemoClipSource
import video.pose.app.rider.RiderPreview
import video.pose.app.rider.RiderReplay
import video.pose.app.ui.album.PlayerCompareDoor
import video.pose.app.ui.calls.PlayerWorkspaceState

/** Holds the state a PoseRoot callback captures; the callback's body runs in [rootLambda213]. */
internal class PoseRootSelfSessionAction(
    private val sessions: List<Any?>,
    private val clipId: MutableState<Long?>,
    private val cams: PlayerWorkspaceState,
    private val party: WatchRoom,
    private val partyScope: CoroutineScope,
    private val selfCam: PlayerWorkspaceState,
    private val neighborhood: DemoClipSource,
    private val myPeople: List<Any?>,
    private val selfDragCam: PlayerWorkspaceState,
    private val selfRiderId: String,
    private val graph: AppGraph,
    private val chainedStreamRef: MutableState<video.pose.app.live.StreamConnection?>,
    private val riderLevelSeen: State<Float>,
    private val liveClips: RecentVideos,
    private val riderPreview: RiderPreview,
    private val riderReplay: RiderReplay,
    private val cam: PlayerCompareDoor,
    private val lastLiveLaps: MutableState<Int?>,
    private val myPoster: MutableState<android.graphics.Bitmap?>,
    private val selfMp4Exported: MutableState<Boolean>,
    private val selfMp4Sent: MutableState<Boolean>,
    private val profileThumbCacheKey: MutableState<String?>,
    private val profileThumb: MutableState<android.graphics.Bitmap?>,
) : () -> Unit {
    /**
     * Adding or removing a captured value means changing the constructor, this call and
     * rootLambda213's parameters together, in the same order.
     */
    override fun invoke() = rootLambda213(sessions, clipId, cams, party, partyScope, selfCam, neighborhood, myPeople, selfDragCam, selfRiderId, graph, chainedStreamRef, riderLevelSeen, liveClips, riderPreview, riderReplay, cam, lastLiveLaps, myPoster, selfMp4Exported, selfMp4Sent, profileThumbCacheKey, profileThumb)
}
