/*
 * Sets out what a shell must provide to run the call engine: event and state streams, joining and
 * leaving a call, media switches, render and budget settings, and a screen-share sequence keyed by
 * a revision number. Most members have defaults that do nothing, return false or refuse, so a host
 * overrides only what it supports.
 */
package video.pose.app.calls

import java.io.InputStream
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** The contract between the call engine and the shell that hosts it. */
interface CallHost {
    val events: SharedFlow<CallHostEvent>
    val state: StateFlow<CallHostState>

    /**
     * Unless overridden, each read builds a new flow that nothing emits into.
     */
    val pulse: SharedFlow<Unit> get() = MutableSharedFlow<Unit>()
    val captions: SharedFlow<ByteArray> get() = MutableSharedFlow<ByteArray>()

    fun setCaptionBot(uid: Int) {}

    suspend fun join(callId: String, grant: CallGrant, mic: Boolean): CallJoinResult
    suspend fun leave()

    fun poseBlock(): PoseBlock?

    fun setMic(on: Boolean): Boolean

    /** null when there is no microphone tap. */
    fun openMicTap(): InputStream? = null

    fun setCamera(on: Boolean): Boolean = false
    fun switchCamera() {}

    fun cameraControl(kind: Int, a: Float, b: Float) {}
    fun setBudget(maxVideo: Int, big: Int?) {}
    fun roster(roster: CallRoster) {}
    fun renderTarget(generation: Long, target: CallRenderTarget) {}

    /**
     * By default, capture is refused without a reason.
     */
    fun acquireScreen(): CapabilityAnswer = CapabilityAnswer.Refused(null)
    fun startScreen(revision: Long, grant: CallGrant): Boolean = false
    fun renewScreen(revision: Long, grant: CallGrant) {}
    fun abandonScreen(revision: Long) {}
    fun stopScreen() {}
    fun renew(grant: CallGrant) {}
}
