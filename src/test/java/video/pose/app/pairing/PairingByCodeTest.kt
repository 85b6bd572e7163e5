package video.pose.app.pairing

import androidx.room.Room
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.TestKeystore
import video.pose.app.interval.HttpV2PairingMailbox
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.RoomPairingAcceptanceStore
import video.pose.app.interval.RoomPairingScannerIntentStore
import video.pose.app.interval.RoomPairingV2Host
import video.pose.app.interval.RoomPairingV2MailboxBridge
import video.pose.app.interval.RoomPairingV2Scanner
import video.pose.core.crypto.Crypto
import video.pose.core.pairing.PairingV2Identity
import video.pose.core.pairing.PairingV2Role

/**
 * Pairing by code: the running app shows its pairing code; a second phone (its own store, enrolled with the same
 * server) scans it and sends its request through the server's mailbox. The app answers, both keep one trusted row
 * for the other, and the app lists the other phone on Home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PairingByCodeTest {
    private val run = AppRun()
    private val otherDb = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PoseV2Database::class.java).build()

    @After fun stop() {
        otherDb.close()
        run.stop()
        TestKeystore.remove()
    }

    /** The other phone's enrollment: its bearer token. */
    private fun enroll(id: String, spki: ByteArray): String {
        val call = URL(run.server.url + "/media/v4/devices").openConnection() as HttpURLConnection
        call.requestMethod = "POST"
        call.doOutput = true
        call.setRequestProperty("Content-Type", "application/json")
        call.outputStream.use { it.write("""{"owner":"$id","publicKeySpki":"${Base64.getEncoder().encodeToString(spki)}"}""".encodeToByteArray()) }
        return Regex("\"token\":\"([^\"]+)\"").find(call.inputStream.readBytes().decodeToString())!!.groupValues[1]
    }

    @Test fun aCodeShownByTheAppAndScannedByAnotherPhonePairsBoth() {
        TestKeystore.install()
        run.enrolled()
        val activity = run.launch()
        run.until { run.graph.pairing.value != null }
        val surface = run.graph.pairing.value!!
        val open = checkNotNull(surface.reserve(surface.display(activity.foregroundToken), ProductionPairingSurface.Phase.CODE))
        run.call { surface.showCode(open) }
        val code = checkNotNull(surface.view.value.code)

        // The rider phone scans the code and posts its request to the app's mailbox.
        val rider = PairingV2Identity("rider-b", "Bike phone", "android", Crypto.generateP256KeyPair())
        val token = enroll(rider.deviceId, rider.keyPair.publicSpki)
        val intents = RoomPairingScannerIntentStore(otherDb)
        val now = System::currentTimeMillis
        val scanner = RoomPairingV2Scanner(intents, rider, { it }, { it }, { it }, now)
        val bridge = RoomPairingV2MailboxBridge(rider.deviceId, HttpV2PairingMailbox(run.server.url + "/media/v4/pair/v2", { token }),
            intents, scanner, RoomPairingV2Host(RoomPairingAcceptanceStore(otherDb), rider, { it }, now, PairingHostAdmission()))
        val start = run.call { scanner.start(code, PairingV2Role.RIDER) } as RoomPairingV2Scanner.Start.Ready
        run.call { bridge.sendRequest(start.requestId) }

        // The app's pairing pass answers it; the rider phone reads the answer.
        val camera = run.graph.existingMount()!!.deviceId
        run.until(30_000) {
            run.call { surface.opportunity(); bridge.drainBatch(null) }
            run.call { otherDb.trustedPeerDao().byId(camera) } != null
        }
        val atCamera = run.call { run.graph.existingMount()!!.db.trustedPeerDao().byId(rider.deviceId) }!!
        assertEquals("Bike phone", atCamera.displayName)
        assertEquals(atCamera.exchangeId, run.call { otherDb.trustedPeerDao().byId(camera) }!!.exchangeId)
        run.until { "Offline (1)" in run.text() }
        run.click("Offline (1)")
        run.until { "Bike phone" in run.text() }
    }
}
