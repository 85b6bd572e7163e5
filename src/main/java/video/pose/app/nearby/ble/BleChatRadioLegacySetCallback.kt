/*
 * Mirrors legacy advertising outcomes into BleChatRadio. A success sets isAdvertising, clears
 * unavailableReason and reports (true, 0) to onAdvertiseResult. A failure clears isAdvertising,
 * stores the failure text as the reason, reports (false, errorCode), logs a warning and passes the
 * text to onError. Both callbacks read the registration from the shared holder and act only
 * between owner.enter() and the leave() in finally.
 */
package video.pose.app.nearby.ble

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.util.Log
import kotlin.jvm.internal.Ref

internal class BleChatRadioLegacySetCallback(
    private val acquired: Ref.ObjectRef<BleChatRadio.Registration<AdvertiseCallback, BluetoothLeAdvertiser>?>,
    private val radio: BleChatRadio,
) : AdvertiseCallback() {
    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        val registration = acquired.element
            ?: throw UninitializedPropertyAccessException("lateinit property acquired has not been initialized")
        val owner = registration.owner
        if (!owner.enter()) return
        try {
            radio.isAdvertising = true
            radio.unavailableReason = null
            // A success always reports error code 0 alongside true.
            radio.onAdvertiseResult?.invoke(true, 0)
        } finally {
            owner.leave()
        }
    }

    // A refused start is reported through the result callback, the log and the error callback.
    override fun onStartFailure(errorCode: Int) {
        val registration = acquired.element
            ?: throw UninitializedPropertyAccessException("lateinit property acquired has not been initialized")
        val owner = registration.owner
        if (!owner.enter()) return
        try {
            radio.isAdvertising = false
            // failureText can yield null, which leaves unavailableReason cleared even though the
            // start failed.
            radio.unavailableReason = radio.failureText(errorCode)
            radio.onAdvertiseResult?.invoke(false, errorCode)
            Log.w("posevideo", "range advertise failed: $errorCode")
            // When failureText yields null, onError is skipped, although the result callback and
            // the log have already run.
            radio.failureText(errorCode)?.let { radio.onError?.invoke(it) }
        } finally {
            owner.leave()
        }
    }
}
