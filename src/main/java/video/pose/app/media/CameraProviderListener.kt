package video.pose.app.media

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** Resumes the awaiting continuation with the provider, or with what made it fail. */
internal class CameraProviderListener(
    private val continuation: Continuation<Result<ProcessCameraProvider>>,
    private val host: CameraXCaptureHost,
    private val future: ListenableFuture<ProcessCameraProvider>,
) : Runnable {
    override fun run() {
        // A failure or cancellation from get resumes with a failed Result instead of throwing into
        // the continuation.
        continuation.resume(runCatching { future.get() })
    }
}
