/*
 * Tears down a barcode-scanner Compose effect: when the effect leaves composition, it clears the
 * shared active and open flags, detaches the lifecycle observer, then switches off the torch and
 * pauses the scanner view.
 */
package video.pose.app.ui.scan

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.journeyapps.barcodescanner.CompoundBarcodeView

internal class ScannerDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val thisDisposableEffect: DisposableEffectScope,
    scannerActiveDelegate: MutableState<Boolean>,
    scannerOpenDelegate: MutableState<Boolean>,
    private val scanner: CompoundBarcodeView,
) : DisposableEffectResult {
    /**
     * Both flags delegate to the caller's MutableState, so these writes update the same Compose
     * state the screen reads.
     */
    private var scannerActive: Boolean by scannerActiveDelegate
    private var scannerOpen: Boolean by scannerOpenDelegate

    override fun dispose() {
        scannerActive = false
        scannerOpen = false
        lifecycleOwner.lifecycle.removeObserver(observer)
        // runCatching discards any exception, so a failing torch call still lets pause run; the
        // torch goes off before the view pauses.
        thisDisposableEffect.runCatching { scanner.setTorchOff() }
        thisDisposableEffect.runCatching { scanner.pause() }
    }
}
