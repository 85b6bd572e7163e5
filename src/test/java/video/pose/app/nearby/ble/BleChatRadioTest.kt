/*
 * Feeds BleChatRadio hand-built scan results and checks which of them become sightings, then
 * starts and stops advertising and scanning against the default adapter's shadow. result() builds
 * a raw advertisement holding one service-data structure, parses it through ScanRecord's hidden
 * parseFromBytes by reflection, and wraps it in a ScanResult whose device, RSSI and PHY values the
 * first test reads back. Each test that handles adverts points onSighting at seen, so an empty
 * list means every input was dropped.
 */
package video.pose.app.nearby.ble

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.core.protocol.BleIds

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BleChatRadioTest {
    private val chat = UUID.fromString(BleIds.CHAT_SERVICE_UUID)
    private val radio = BleChatRadio(RuntimeEnvironment.getApplication(), chat, 1, false, 1)
    private val seen = mutableListOf<BleChatSighting>()

    /** An advertisement carrying [data] as 128-bit service data under [uuid]. */
    private fun result(uuid: UUID, data: ByteArray): ScanResult {
        val id = ByteArray(16).also { b ->
            // The AD structure stores the UUID little-endian.
            val msb = uuid.mostSignificantBits
            val lsb = uuid.leastSignificantBits
            for (i in 0 until 8) b[i] = (lsb ushr (8 * i)).toByte()
            // The most significant half follows the least significant one, which reverses the
            // whole 16-byte UUID.
            for (i in 0 until 8) b[8 + i] = (msb ushr (8 * i)).toByte()
        }
        // The length byte counts the type byte, the 16 UUID bytes and the data, so a 4-byte
        // payload gives 21; 0x21 is the Bluetooth AD type for 128-bit service data.
        val record = byteArrayOf((1 + 16 + data.size).toByte(), 0x21) + id + data
        // parseFromBytes is hidden from the public SDK, so it is reached by reflection.
        val parsed = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, record) as ScanRecord
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // Event type 1, coded primary PHY, advertising SID 255, tx power 127, RSSI -61; the first
        // test expects -61 as rssi and the coded PHY as onCodedPhy.
        return ScanResult(device, 1, BluetoothDevice.PHY_LE_CODED, 0, 255, 127, -61, 0, parsed, 0L)
    }

    @Test fun aChatAdvertIsSightedWithItsRolePeerAndChannel() {
        radio.onSighting = { seen += it }
        radio.handle(result(chat, BleChatAdvert.payload(BleChatAdvert.ROLE_BEACON, "a1b2c3d4e5f6", 0x0081)))
        val s = seen.single()
        assertEquals(BleChatAdvert.ROLE_BEACON, s.role)
        assertEquals("a1b2c3d4e5f6", s.shortId)
        assertEquals(0x0081, s.psm)
        assertEquals(-61, s.rssi)
        assertTrue(s.onCodedPhy)
        assertEquals("00:11:22:33:44:55", s.address)
    }

    /**
     * Three inputs that should all be dropped: a different service UUID, a payload cut to 9 bytes,
     * and a payload with its second byte overwritten.
     */
    @Test fun advertsOfAnotherServiceOrWithAMalformedPayloadAreDropped() {
        radio.onSighting = { seen += it }
        val payload = BleChatAdvert.payload(BleChatAdvert.ROLE_PROBE, "a1b2c3d4e5f6", BleChatAdvert.NO_PSM)
        radio.handle(result(UUID.fromString(BleIds.RANGE_SERVICE_UUID), payload))
        radio.handle(result(chat, payload.copyOf(9)))
        radio.handle(result(chat, payload.copyOf().also { it[1] = 7 }))
        assertTrue(seen.isEmpty())
    }

    @Test fun aStartedAdvertAndScanAreReleasedByStopAll() {
        // The adapter is enabled here, since the start calls below are expected to succeed.
        org.robolectric.Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertTrue(radio.startScan())
        assertTrue(radio.startAdvertising(BleChatAdvert.ROLE_BEACON, "a1b2c3d4e5f6", 0x0081))
        assertTrue(radio.isScanning)
        assertTrue(radio.stopAll())
        assertFalse(radio.isScanning)
        assertFalse(radio.isAdvertising || radio.isExtendedAdvertising)
        // A successful stopAll leaves no cleanup waiting for confirmation.
        assertNull(radio.cleanupUnconfirmed)
    }

    @Test fun anAdvertThatCannotBeEncodedIsRefusedWithItsReason() {
        // "abcd" counts as 2 bytes in the reason, while the 12-character id used elsewhere makes
        // 6.
        assertFalse(radio.startAdvertising(BleChatAdvert.ROLE_BEACON, "abcd", 0x0081))
        assertFalse(radio.isAdvertising)
        assertEquals("shortId must be 6 bytes, got 2", radio.unavailableReason)
        // Nothing was registered, so stopping confirms at once.
        assertTrue(radio.stopAll())
        assertNull(radio.cleanupUnconfirmed)
    }
}
