/*
 * Lets encoder code answer a CameraX surface request without CameraX result types. Width and
 * height are read from the request on each access, and surface results and transformation info
 * reach the callbacks as plain integers.
 */
package video.pose.app.media

import android.view.Surface
import androidx.camera.core.SurfaceRequest
import java.util.concurrent.Executor

/** Adapts a live CameraX `SurfaceRequest` to [EncoderSurfaceRequest]. */
internal class SurfaceRequestEncoderAdapter(
    private val request: SurfaceRequest,
) : EncoderSurfaceRequest {
    override val width: Int get() = request.resolution.width
    override val height: Int get() = request.resolution.height

    override fun willNotProvideSurface() {
        request.willNotProvideSurface()
    }

    override fun provideSurface(
        surface: Surface,
        executor: Executor,
        onResult: (Int) -> Unit,
    ) {
        // Only the result code reaches onResult, run on the given executor.
        request.provideSurface(surface, executor) { onResult(it.resultCode) }
    }

    override fun onTransformation(
        executor: Executor,
        onRotation: (Int) -> Unit,
    ) {
        request.setTransformationInfoListener(executor) { onRotation(it.rotationDegrees) }
    }
}
