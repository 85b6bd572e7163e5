/*
 * Feeds scan results into BleChatRadio.handle and turns a scan failure into radio state and an
 * error report. Each callback reads the registration from the shared holder and proceeds only when
 * owner.enter() succeeds, with the leave() in finally pairing every successful enter.
 */
package video.pose.app.nearby.ble

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log
import kotlin.jvm.internal.Ref

internal class BleChatRadioScanCallback(
    private val acquired: Ref.ObjectRef<BleChatRadio.Registration<ScanCallback, BluetoothLeScanner>?>,
    private val radio: BleChatRadio,
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val registration = acquired.element
            ?: throw UninitializedPropertyAccessException("lateinit property acquired has not been initialized")
        val owner = registration.owner
        if (!owner.enter()) return
        try {
            radio.handle(result)
        } finally {
            owner.leave()
        }
    }

    // The owner is checked before each result so that fencing it cuts the batch short.
    override fun onBatchScanResults(results: List<ScanResult>) {
        val registration = acquired.element
            ?: throw UninitializedPropertyAccessException("lateinit property acquired has not been initialized")
        val owner = registration.owner
        if (!owner.enter()) return
        try {
            for (result in results) {
                // The holder is read again on each pass, so a fence on the registration it holds
                // now stops the loop, even if the registration was replaced during the batch.
                val current = acquired.element
                    ?: throw UninitializedPropertyAccessException("lateinit property acquired has not been initialized")
                // break, rather than return, lets the loop end normally, and leave() still runs in
                // finally.
                if (current.owner.isFenced) break
                radio.handle(result)
            }
        } finally {
            owner.leave()
        }
    }

    override fun onScanFailed(errorCode: Int) {
        val registration = acquired.element
            ?: throw UninitializedPropertyAccessException("lateinit property acquired has not been initialized")
        val owner = registration.owner
        if (!owner.enter()) return
        try {
            // The same code goes into scanError and onError; e.g. code 2 gives "BLE scan failed
            // (code 2)" in both.
            radio.isScanning = false
            radio.scanError = "BLE scan failed (code $errorCode)"
            Log.w("posevideo", "range scan failed: $errorCode")
            radio.onError?.invoke("BLE scan failed (code $errorCode)")
        } finally {
            owner.leave()
        }
    }
}
