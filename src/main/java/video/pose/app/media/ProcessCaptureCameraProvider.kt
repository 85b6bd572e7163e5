/*
 * Forwards the host's camera calls to a ProcessCameraProvider, turning the list-based signatures
 * of CaptureCameraProvider into the vararg calls that CameraX takes.
 */
package video.pose.app.media

import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner

/** Bridge to the real `ProcessCameraProvider`. */
internal class ProcessCaptureCameraProvider(private val process: ProcessCameraProvider) :
    CaptureCameraProvider {
    /**
     * Filters every available camera through the selector and keeps the first match; no match
     * gives null instead of an exception.
     */
    override fun cameraInfo(selector: CameraSelector): CameraInfo? =
        selector.filter(process.availableCameraInfos).firstOrNull()

    override fun bindToLifecycle(
        owner: LifecycleOwner,
        selector: CameraSelector,
        useCases: List<UseCase>,
    ): Camera =
        process.bindToLifecycle(
            owner,
            selector,
            *useCases.toTypedArray(),
        )

    override fun unbind(useCases: List<UseCase>) = process.unbind(*useCases.toTypedArray())
}
