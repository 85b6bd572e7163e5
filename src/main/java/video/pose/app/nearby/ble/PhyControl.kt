package video.pose.app.nearby.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A plain GATT connection to a sighted peer, held only to set and read the link's PHY and to read
 * its RSSI; the range data itself runs over L2CAP. Platform callbacks go to [callbacks].
 */
@SuppressLint("MissingPermission")
class PhyControl(private val context: Context, private val callbacks: Callbacks) {
    interface Callbacks {
        fun onConnected()
        fun onDisconnected(status: Int)
        fun onPhyUpdate(txPhy: Int, rxPhy: Int, status: Int)
        fun onRssi(rssi: Int, status: Int)
    }

    @Volatile private var gatt: BluetoothGatt? = null
    private val connected = CompletableDeferred<Boolean>()

    /** Why the last open or call failed; null when none did. */
    @Volatile var lastError: String? = null
        private set

    /** A close that did not complete cleanly; null once the handle was released (or never made). */
    @Volatile var disposalProblem: String? = null
        private set

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected.complete(true)
                callbacks.onConnected()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!connected.isCompleted) lastError = "gatt status $status"
                connected.complete(false)
                callbacks.onDisconnected(status)
            }
        }

        override fun onPhyUpdate(g: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) =
            callbacks.onPhyUpdate(txPhy, rxPhy, status)

        override fun onPhyRead(g: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) =
            callbacks.onPhyUpdate(txPhy, rxPhy, status)

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) =
            callbacks.onRssi(rssi, status)
    }

    /** Connects to [device]; true once connected within [timeoutMs]. */
    suspend fun open(device: BluetoothDevice, timeoutMs: Long): Boolean {
        val handle = try {
            device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
            lastError = "permission"
            return false
        }
        if (handle == null) {
            lastError = "connectGatt returned null"
            return false
        }
        gatt = handle
        disposalProblem = "gatt not closed"
        return withTimeoutOrNull(timeoutMs) { connected.await() } ?: run {
            lastError = "gatt connect timeout"
            false
        }
    }

    fun prefer(request: PhyRequest) {
        gatt?.setPreferredPhy(request.mask, request.mask, request.options)
    }

    fun readPhy() {
        gatt?.readPhy()
    }

    fun readRssi() {
        if (gatt?.readRemoteRssi() == false) lastError = "rssi read refused"
    }

    fun close() {
        val handle = gatt ?: return
        gatt = null
        disposalProblem = runCatching {
            handle.disconnect()
            handle.close()
        }.exceptionOrNull()?.let { "gatt close: ${it.javaClass.simpleName}" }
    }
}
