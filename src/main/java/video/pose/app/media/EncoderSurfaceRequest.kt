package video.pose.app.media

import android.view.Surface
import java.util.concurrent.Executor

/**
 * A request for a Surface that receives encoder frames of [width]×[height].
 */
interface EncoderSurfaceRequest {
    /** Requested Surface dimensions. */
    val width: Int
    /**
     * With width, the size the provided Surface's frames should have; rotation arrives separately
     * through onTransformation.
     */
    val height: Int

    /** Report rotation changes to [onRotation] on [executor]. */
    fun onTransformation(executor: Executor, onRotation: (Int) -> Unit)

    /** Hand [surface] to the requester; [onResult] receives the result code on [executor]. */
    fun provideSurface(surface: Surface, executor: Executor, onResult: (Int) -> Unit)

    /** Decline the request without providing a Surface. */
    fun willNotProvideSurface()
}
