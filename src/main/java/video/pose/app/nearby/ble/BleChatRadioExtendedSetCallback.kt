/*
 * Mirrors the lifecycle of an extended advertising set into BleChatRadio. A start callback sets
 * isExtendedAdvertising from the status and records or clears extendedError. A stop callback
 * clears the flag. Each callback reads the registration from the shared holder and changes the
 * radio only between a successful owner.enter() and the leave() in finally, so a refused enter
 * drops the callback.
 */
package video.pose.app.nearby.ble

import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.BluetoothLeAdvertiser
import kotlin.jvm.internal.Ref

internal class BleChatRadioExtendedSetCallback(
    private val acquired: Ref.ObjectRef<BleChatRadio.Registration<AdvertisingSetCallback, BluetoothLeAdvertiser>?>,
    private val radio: BleChatRadio,
) : AdvertisingSetCallback() {
    // Records whether the extended set came up and reports a failed start as an error.
    override fun onAdvertisingSetStarted(set: AdvertisingSet?, txPower: Int, status: Int) {
        // The holder must be filled before the platform calls back; an empty holder throws rather
        // than running without an owner.
        val registration = acquired.element
            ?: throw UninitializedPropertyAccessException("lateinit property acquired has not been initialized")
        val owner = registration.owner
        if (!owner.enter()) return
        try {
            // Only ADVERTISE_SUCCESS counts as armed. Any other status, e.g. 1, leaves the flag
            // false and sets extendedError to "extended advertise failed (status 1)".
            val armed = status == AdvertisingSetCallback.ADVERTISE_SUCCESS
            radio.isExtendedAdvertising = armed
            radio.extendedError =
                if (armed) null else "extended advertise failed (status $status)"
            // onError fires only on failure, because a success has just set extendedError to null.
            radio.extendedError?.let { radio.onError?.invoke(it) }
        } finally {
            owner.leave()
        }
    }

    override fun onAdvertisingSetStopped(advertisingSet: AdvertisingSet?) {
        val registration = acquired.element
            ?: throw UninitializedPropertyAccessException("lateinit property acquired has not been initialized")
        val owner = registration.owner
        if (!owner.enter()) return
        try {
            // A stop carries no status, so extendedError keeps whatever value the last start left.
            radio.isExtendedAdvertising = false
        } finally {
            owner.leave()
        }
    }
}
