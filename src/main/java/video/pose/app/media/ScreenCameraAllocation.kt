/*
 * Reserves a hardware encoder for screen capture and one for camera capture as a pair, so that
 * both exist or neither stays open. reserve warms the shared plans with the screen profile and a
 * fork of them with the camera profile, then creates both encoders, releasing the screen encoder
 * if the camera one cannot be made. After that, each session can be taken once with a matching
 * plan, and releaseUnused closes whatever was not taken and blocks further takes.
 */
package video.pose.app.media

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.core.interval.CameraSettings
import video.pose.core.media.StreamPlan

/** All-or-none encoder set for a screen primary and a camera auxiliary. */
class ScreenCameraAllocation private constructor(
    val cameraPlans: CapturePlans,
    val cameraPlan: StreamPlan,
    private val screenPlan: StreamPlan,
    private val screen: VideoEncoderSession,
    private val camera: VideoEncoderSession,
) {
    /**
     * The take flags and releasing are guarded by the instance monitor, and releases counts the
     * leftover releases whose callbacks have not yet run.
     */
    private var screenTaken = false
    private var cameraTaken = false
    private var releasing = false
    private var releases = 0

    /** Lowers both encoder bitrates without replacing the open encoders; failures are ignored. */
    fun reduce() {
        // These rates equal the reduced targets in ScreenCameraProfiles: 2 Mbps for the screen and
        // 500 kbps for the camera.
        runCatching { screen.setBitrate(2_000_000) }
        runCatching { camera.setBitrate(500_000) }
    }

    @Synchronized
    fun takeScreen(plan: StreamPlan, w: Int, h: Int): VideoEncoderSession {
        // Taking the session a second time, taking it after releaseUnused, or passing a plan with
        // a different spec fails with IllegalStateException.
        check(!releasing && !screenTaken && plan.spec == screenPlan.spec)
        check(w == plan.spec.width && h == plan.spec.height)
        screenTaken = true
        return screen
    }

    @Synchronized
    fun takeCamera(plan: StreamPlan): VideoEncoderSession {
        check(!releasing && !cameraTaken && plan.spec == cameraPlan.spec)
        cameraTaken = true
        return camera
    }

    @Synchronized
    fun releaseUnused(settled: () -> Unit): Boolean {
        // Only the first call starts releases, and later calls just report whether every callback
        // has come back. For example, if the screen was taken and the camera was not, releases
        // becomes 1 and the result stays false until the camera's release callback runs.
        if (!releasing) {
            releasing = true
            val leftovers = listOfNotNull(
                (if (screenTaken) null else screen),
                (if (cameraTaken) null else camera),
            )
            releases = leftovers.size
            leftovers.forEach {
                it.release(releaseInputSurface = true) {
                    // Inside the lambda, this is the allocation, so the decrement shares the
                    // monitor with the other state, and settled runs once per finished release.
                    synchronized(this) { releases-- }
                    settled()
                }
            }
        }
        return releases == 0
    }

    companion object {
        suspend fun reserve(
            plans: CapturePlans,
            landscape: Boolean,
            reduced: Boolean,
            awaitRelease: suspend () -> Unit,
        ): ScreenCameraAllocation {
            plans.useProfile(ScreenCameraProfiles.screen(landscape, reduced))
            val screenStatus = plans.warm(awaitRelease)
            // Each warm must reach READY before the next step, so neither encoder is created
            // unless both plans are ready.
            check(screenStatus.stage == CapturePlans.Stage.READY) { "screen encoder unavailable" }
            val cameraPlans = plans.fork(ScreenCameraProfiles.camera(reduced))
            val cameraStatus = cameraPlans.warm(awaitRelease)
            check(cameraStatus.stage == CapturePlans.Stage.READY) { "camera encoder unavailable" }

            val screenPlan = checkNotNull(plans.select(false, emptyList()))
            val cameraPlan = checkNotNull(cameraPlans.planFor(CameraSettings.NONE))
            val screenConfiguration = checkNotNull(plans.configurationOf(screenPlan))
            val screenEncoder = HardwareVideoEncoder.create(
                screenPlan,
                screenPlan.spec.width,
                screenPlan.spec.height,
                configuration = screenConfiguration,
            )
            try {
                val cameraConfiguration = checkNotNull(cameraPlans.configurationOf(cameraPlan))
                val cameraEncoder = HardwareVideoEncoder.create(
                    cameraPlan,
                    cameraPlan.spec.width,
                    cameraPlan.spec.height,
                    configuration = cameraConfiguration,
                )
                return ScreenCameraAllocation(
                    cameraPlans, cameraPlan, screenPlan, screenEncoder, cameraEncoder
                )
            } catch (e: Exception) {
                // Release the screen encoder before rethrowing; if it does not
                // settle in time, hand the pending release to the caller.
                val closed = CompletableDeferred<Unit>()
                screenEncoder.release(releaseInputSurface = true) { closed.complete(Unit) }
                // If the release settles within 3 seconds, the original exception is rethrown;
                // otherwise PendingPairEncoderRelease carries the unfinished deferred so the
                // caller can wait for it.
                if (withTimeoutOrNull(3_000) { closed.await(); true } != true) {
                    throw PendingPairEncoderRelease(closed)
                }
                throw e
            }
        }
    }
}
