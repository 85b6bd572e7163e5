package video.pose.app.media

import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner

/** The calls the host makes of its camera provider, nothing more. The real bridge is
 *  [ProcessCaptureCameraProvider]. */
interface CaptureCameraProvider {
    /** The camera the selector picks, if it picks one. */
    fun cameraInfo(selector: CameraSelector): CameraInfo?

    fun bindToLifecycle(
        owner: LifecycleOwner,
        selector: CameraSelector,
        useCases: List<UseCase>,
    ): Camera

    /**
     * Unbinds only these use cases and leaves any others bound.
     */
    fun unbind(useCases: List<UseCase>)
}
