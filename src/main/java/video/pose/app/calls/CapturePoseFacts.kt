package video.pose.app.calls

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf

import video.pose.app.camera.CaptureController

/**
 * [PoseMediaFacts] over the app-wide [CaptureController]. [block] is computed from the
 * controller's state; [yieldViewfinder] and [resumeViewfinder] hand the camera to and from the call.
 */
class CapturePoseFacts(private val controller: CaptureController) : PoseMediaFacts {

    /** The pose, read from the controller's state at the moment of reading. */
    override fun block(): PoseBlock? {
        // Free only when no start is in progress, the platform is idle and no screen capture is
        // selected; anything else counts as recording.
        return if (!controller.startInProgress && controller.platform.isIdle() && controller.screen?.selected != true) null
        else PoseBlock.RECORDING
    }

    /**
     * Reads cameraInUse directly, so this can stay true after block() has returned null.
     */
    override fun previewHoldsCamera(): Boolean = controller.cameraInUse

    override fun yieldViewfinder() {
        controller.yieldViewfinderToCall() // close the viewfinder's session in place
    }

    override fun resumeViewfinder() {
        controller.resumeViewfinderAfterCall() // re-open the viewfinder after the call
    }

    /**
     * Suspend until the controller has actually let go of the camera, re-checking [cameraInUse]
     * each time the viewfinder ownership changes. [block]==null does not mean the camera is free.
     */
    override suspend fun awaitPreviewReleased() {
        // Each ownership emission only triggers a re-check and its value is ignored; this returns
        // at the first emission where cameraInUse is false.
        controller.viewfinderOwnership.first { !controller.cameraInUse }
    }

    /**
     * [block] as a [Flow], re-read each time any of [state], [attempt] **or [armed]** changes.
     * Nothing is read outside the input flows; [armed] is passed in by the caller.
     */
    fun blocks(armed: Flow<*> = flowOf(Unit)): Flow<PoseBlock?> =
        combine(controller.state, controller.attempt, armed) { _, _, _ -> block() }.distinctUntilChanged()
}
