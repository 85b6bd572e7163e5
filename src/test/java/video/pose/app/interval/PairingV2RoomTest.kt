/*
 * Pairs a camera identity and a rider identity through a Room-backed host and scanner, each on its
 * own in-memory database, then reads the trusted peer rows stored on both phones. The host accepts
 * requests only against the QR currently held by the admission object, whose snapshot is passed to
 * every receive. The { it } arguments pass values through unchanged, and a fixed clock gives every
 * step the same instant.
 */
package video.pose.app.interval

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.pairing.PairingHostAdmission
import video.pose.core.crypto.Crypto
import video.pose.core.pairing.PairingV2Identity
import video.pose.core.pairing.PairingV2Role
import video.pose.core.pairing.PairingV2Wire

/** Pairing by QR between a camera phone and a rider phone, each with its own Room store. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PairingV2RoomTest {
    private fun db() = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PoseV2Database::class.java)
        .allowMainThreadQueries().build()

    private val cameraDb = db()
    private val riderDb = db()
    /**
     * A third store serves a second rider scanner that tries the superseded QR.
     */
    private val otherDb = db()
    private val camera = PairingV2Identity("camera1", "Camera", "android", Crypto.generateP256KeyPair())
    private val rider = PairingV2Identity("rider1", "Rider", "android", Crypto.generateP256KeyPair())
    private val now = { 1_800_000_000_000L }
    private val admission = PairingHostAdmission()
    private val host = RoomPairingV2Host(RoomPairingAcceptanceStore(cameraDb), camera, { it }, now, admission)
    private val scanner = RoomPairingV2Scanner(RoomPairingScannerIntentStore(riderDb), rider, { it }, { it }, { it }, now)

    @After fun close() {
        cameraDb.close()
        riderDb.close()
        otherDb.close()
    }

    @Test fun scannedQrPairsBothPhonesWithOneSharedKey() = runBlocking {
        val qr = PairingV2Wire.createQr(camera, PairingV2Role.CAMERA, now())
        // This makes the QR the one the host admits. The request below is checked against this
        // snapshot.
        admission.replace(qr)
        val start = scanner.start(qr.toUri(), PairingV2Role.RIDER) as RoomPairingV2Scanner.Start.Ready
        val reply = host.receive(start.requestWire, admission.snapshot()) as RoomPairingV2Host.Result.Reply
        assertTrue(reply.newlyAccepted)
        // The scanner stores the host's reply for its own request id, and the result reports it
        // stored as new.
        assertEquals(RoomPairingV2Scanner.Completion.Stored(true), scanner.complete(start.requestId, reply.wire))

        val atCamera = cameraDb.trustedPeerDao().byId("rider1")!!
        val atRider = riderDb.trustedPeerDao().byId("camera1")!!
        assertEquals(qr.exchangeId, atCamera.exchangeId)
        assertEquals(qr.exchangeId, atRider.exchangeId)
        // Both sides hold the same wrapped key. Each side records the other's display name and the
        // QR's exchange id.
        assertEquals(atCamera.ltkWrapped, atRider.ltkWrapped)
        assertEquals("Rider", atCamera.displayName)
        assertEquals("Camera", atRider.displayName)

        // A retried request gets its stored reply even after the QR was replaced; a new request
        // for the old QR does not.
        admission.replace(PairingV2Wire.createQr(camera, PairingV2Role.CAMERA, now()))
        // The retried request gets the same reply wire back, now marked as not newly accepted.
        assertEquals(RoomPairingV2Host.Result.Reply(reply.wire, false), host.receive(start.requestWire, admission.snapshot()))
        val other = RoomPairingV2Scanner(RoomPairingScannerIntentStore(otherDb), PairingV2Identity("rider2", "R2", "android", Crypto.generateP256KeyPair()), { it }, { it }, { it }, now)
        val late = other.start(qr.toUri(), PairingV2Role.RIDER) as RoomPairingV2Scanner.Start.Ready
        // A fresh request built from the old QR is refused once admission holds a different code.
        assertEquals(RoomPairingV2Host.Result.Invalid, host.receive(late.requestWire, admission.snapshot()))
    }

    @Test fun aPhoneCannotScanItsOwnCodeOrTakeTheHostsRole() = runBlocking {
        val qr = PairingV2Wire.createQr(rider, PairingV2Role.CAMERA, now())
        // The QR was made by the scanner's own identity, so starting from it is refused.
        assertEquals(RoomPairingV2Scanner.Start.Invalid, scanner.start(qr.toUri(), PairingV2Role.RIDER))
        val cameraQr = PairingV2Wire.createQr(camera, PairingV2Role.CAMERA, now())
        // A scanner asking to take the camera role against a camera QR is refused as well.
        assertEquals(RoomPairingV2Scanner.Start.Invalid, scanner.start(cameraQr.toUri(), PairingV2Role.CAMERA))
    }
}
