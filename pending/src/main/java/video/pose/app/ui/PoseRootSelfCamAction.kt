/*
 * Stores nine captured values and, when invoked, passes them unchanged to rootLambda22. The
 * MutableState fields are shared holders, so the call sees their values at that moment.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.album.RecentVideos
import video.pose.app.ui.album.PlayerCompareDoor

/** Holds the state a PoseRoot callback captures; the callback's body runs in [rootLambda22]. */
internal class PoseRootSelfCamAction(
    private val cam: PlayerCompareDoor,
    private val sessions: List<Any?>,
    private val clipId: MutableState<Long?>,
    private val showBigPreview: MutableState<Boolean>,
    private val selfCamDone: MutableState<Boolean>,
    private val selfDone: MutableState<Boolean>,
    private val neighborhood: RecentVideos,
    private val showSignIn: MutableState<Boolean>,
    private val hideSelfCam: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Argument order must match rootLambda22's parameter list exactly.
     */
    override fun invoke() = rootLambda22(cam, sessions, clipId, showBigPreview, selfCamDone, selfDone, neighborhood, showSignIn, hideSelfCam)
}
