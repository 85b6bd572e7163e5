/*
 * Turns camera failures from the barcode preview into screen state: it closes the scanner, clears
 * the torch flag and sets a message. It ignores every other preview event.
 */
package video.pose.app.ui.scan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.journeyapps.barcodescanner.CameraPreview
import video.pose.app.ui.t

/**
 * scannerGeneration is compared by identity with the latest generation value, so a listener left
 * over from an older scanner reports nothing.
 */
internal class ScannerStateListener(
    private val scannerGeneration: Any,
    private val lifecycleOwner: LifecycleOwner,
    scannerActiveDelegate: MutableState<Boolean>,
    currentCameraInUseDelegate: State<Boolean>,
    currentScannerGenerationDelegate: State<Any>,
    scannerOpenDelegate: MutableState<Boolean>,
    torchOnDelegate: MutableState<Boolean>,
    cameraErrorDelegate: MutableState<String>,
) : CameraPreview.StateListener {
    /**
     * Read-only delegates observe state the caller owns, while the var delegates below write back
     * into it.
     */
    private val scannerActive: Boolean by scannerActiveDelegate
    private val currentCameraInUse: Boolean by currentCameraInUseDelegate
    private val currentScannerGeneration: Any by currentScannerGenerationDelegate
    private var scannerOpen: Boolean by scannerOpenDelegate
    private var torchOn: Boolean by torchOnDelegate
    private var cameraError: String by cameraErrorDelegate

    override fun previewSized() = Unit
    override fun previewStarted() = Unit
    override fun previewStopped() = Unit
    override fun cameraClosed() = Unit
    /**
     * For example, if the camera is flagged as in use, or the lifecycle is only STARTED, the error
     * is dropped and all flags stay as they were.
     */
    override fun cameraError(error: Exception) {
        // Only report errors from the current, active scanner while the screen is resumed.
        if (scannerActive &&
            !currentCameraInUse &&
            scannerGeneration === currentScannerGeneration &&
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            scannerOpen = false
            torchOn = false
            // t receives English and Chinese variants of the same message.
            cameraError = t(
                "Camera unavailable. Try again when this phone's camera is free.",
                "相机不可用，请在本机相机空闲时重试。",
            )
        }
    }
}
