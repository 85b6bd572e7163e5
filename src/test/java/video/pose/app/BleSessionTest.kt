package video.pose.app

import android.Manifest
import android.bluetooth.BluetoothManager
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import video.pose.app.interval.TrustedPeerRow

/** The app's BLE session: a start with a trusted peer, Bluetooth on and permitted, claims the BLE radio for it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class BleSessionTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aStartWithATrustedPeerClaimsTheBleRadio() {
        // Frames come as the looper's clock is idled, not at once: a start screen that animates without end never idles.
        ShadowChoreographer.setPaused(true)
        shadowOf(run.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = run.app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        run.enrolled()
        // The first start, with no trusted peer, left the radio alone.
        check(advertiser.advertisementRequestCount + advertiser.advertisingSetRequestCount == 0)
        val dao = run.graph.existingMount()!!.db.trustedPeerDao()
        run.call { dao.insert(TrustedPeerRow("peer-b", "AA==", "AA==", "android", "B", "ex1", 1L)) }
        run.launch()
        run.until { advertiser.advertisementRequestCount + advertiser.advertisingSetRequestCount > 0 }
    }
}
