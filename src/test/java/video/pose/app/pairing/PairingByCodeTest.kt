package video.pose.app.pairing

import android.Manifest
import android.content.Intent
import androidx.room.Room
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.TestKeystore
import video.pose.app.refreshAccount
import video.pose.app.ui.home.RecordMode
import video.pose.app.interval.HttpV2PairingMailbox
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.RoomPairingAcceptanceStore
import video.pose.app.interval.RoomPairingScannerIntentStore
import video.pose.app.interval.RoomPairingV2Host
import video.pose.app.interval.RoomPairingV2MailboxBridge
import video.pose.app.interval.RoomPairingV2Scanner
import video.pose.app.interval.RetireReason
import video.pose.app.interval.TrustedPeerRow
import video.pose.core.crypto.Crypto
import video.pose.core.pairing.PairingV2Identity
import video.pose.core.pairing.PairingV2Qr
import video.pose.core.pairing.PairingV2Role
import video.pose.core.pairing.PairingV2Wire

/**
 * Pairing by code through the pairing sheet (Home's Connect opens it on the People tab), with a second phone (its own
 * store, enrolled with the same server) that talks through the server's mailbox: it scans the code the sheet shows,
 * or shows its own for the sheet's scanner. Both keep one trusted row for the other, the pairing outlasts a refresh
 * of the account and the pairing pass after it, and the app lists the other phone on the People tab.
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

    private val other = PairingV2Identity("rider-b", "Bike phone", "android", Crypto.generateP256KeyPair())

    /** The other phone's mailbox, its scanner and its host (answering [admission]'s code). */
    private fun otherPhone(admission: PairingHostAdmission): Pair<RoomPairingV2Scanner, RoomPairingV2MailboxBridge> {
        val token = enroll(other.deviceId, other.keyPair.publicSpki)
        val intents = RoomPairingScannerIntentStore(otherDb)
        val now = System::currentTimeMillis
        val scanner = RoomPairingV2Scanner(intents, other, { it }, { it }, { it }, now)
        return scanner to RoomPairingV2MailboxBridge(other.deviceId, HttpV2PairingMailbox(run.server.url + "/media/v4/pair/v2", { token }),
            intents, scanner, RoomPairingV2Host(RoomPairingAcceptanceStore(otherDb), other, { it }, now, admission))
    }

    /** From the app's start, Home's Connect opens the pairing sheet; answers the app's pairing surface. */
    private fun openSheet(): ProductionPairingSurface {
        TestKeystore.install()
        run.enrolled()
        // Record opens on its cameras (where Connect is), as a phone that was left there does.
        run.graph.appSettings.setRecordMode(RecordMode.MULTI.key)
        // Frames come as the looper's clock is idled, not at once: the People tab and Record's cameras animate without end.
        ShadowChoreographer.setPaused(true)
        run.launch()
        run.until { run.graph.pairing.value != null && "Record" in run.text() }
        // The account's membership offers are known (the pairing pass reads them as the account is read).
        run.call { run.graph.refreshAccount() }
        run.until { run.graph.pairingOwner!!.membershipOffers.snapshot().known }
        run.click("Record")
        // Connect asks for the sheet while this phone's camera is idle.
        run.until { "Connect" in run.text() && run.graph.view.value.cameraIdle }
        run.click("Connect")
        return run.graph.pairing.value!!
    }

    /** Both phones trust each other, and the app's row outlasts the account's refresh and the pass after it. */
    private fun pairedAndLasting(bridge: RoomPairingV2MailboxBridge, liveQr: PairingV2Qr?) {
        val camera = run.graph.existingMount()!!.deviceId
        val dao = run.graph.existingMount()!!.db.trustedPeerDao()
        // The app's pairing passes run while the sheet is open; the other phone reads its mailbox.
        run.until(30_000) {
            run.call { bridge.drainBatch(liveQr) }
            run.call { otherDb.trustedPeerDao().byId(camera) } != null && run.call { dao.byId(other.deviceId) } != null
        }
        val atCamera = run.call { dao.byId(other.deviceId) }!!
        assertEquals("Bike phone", atCamera.displayName)
        assertEquals(atCamera.exchangeId, run.call { otherDb.trustedPeerDao().byId(camera) }!!.exchangeId)
        run.call { run.graph.refreshAccount() }
        // The next pass of its own (one that the sheet's passes did not hold off) reads the known offers.
        run.until { run.call { run.graph.pairingOwner!!.opportunity() } != null }
        assertNull(run.call { dao.byId(other.deviceId) }!!.retiredAt)
        run.click("Done")
        run.until { "Offline (1)" in run.text() }
        run.click("Offline (1)")
        run.until { "Bike phone" in run.text() }
    }

    @Test fun aCodeShownByTheSheetAndScannedByAnotherPhonePairsBoth() {
        val surface = openSheet()
        run.until { "Scan this code on the other phone." in run.text() }
        val code = checkNotNull(surface.view.value.code)

        // The other phone scans the code and posts its request to the app's mailbox.
        val (scanner, bridge) = otherPhone(PairingHostAdmission())
        val start = run.call { scanner.start(code, PairingV2Role.RIDER) } as RoomPairingV2Scanner.Start.Ready
        run.call { bridge.sendRequest(start.requestId) }
        pairedAndLasting(bridge, null)
    }

    @Test fun theSheetScansAnotherPhonesCodeAndPairsBoth() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val surface = openSheet()
        run.until { "Scan the other phone" in run.text() }
        run.click("Scan the other phone")
        run.until { "Point at the pairing code on the other phone" in run.text() }

        // The other phone shows its code; the sheet's scanner reads it (handed over as the lab's scan injection is).
        val admission = PairingHostAdmission()
        val qr = PairingV2Wire.createQr(other, PairingV2Role.CAMERA, System.currentTimeMillis())
        run.call { admission.replace(qr) }
        val (_, bridge) = otherPhone(admission)
        app.sendBroadcast(Intent("video.pose.app.lab.SCAN").setPackage(app.packageName).putExtra("wire", qr.toUri()))
        run.until { "Pairing request saved. Waiting for the other phone." in run.text() }
        check(surface.view.value.phase == ProductionPairingSurface.Phase.WAITING)
        pairedAndLasting(bridge, qr)
    }

    /** The account's offers bind only the pairings minted from them: one whose offer is gone is retired, one made from a code is kept. */
    @Test fun onlyAPairingMintedFromAnOfferIsRetiredWhenItsOfferIsGone() {
        TestKeystore.install()
        run.enrolled()
        run.until { run.graph.pairingOwner != null }
        val dao = run.graph.existingMount()!!.db.trustedPeerDao()
        run.call {
            dao.insert(TrustedPeerRow("cam-a", "spki", "ltk", "android", "Account phone", "acct-" + "a".repeat(32), 1L, provenance = "managed"))
            dao.insert(TrustedPeerRow("cam-b", "spki", "ltk", "android", "Code phone", "b".repeat(32), 1L))
            run.graph.refreshAccount()
        }
        val owner = run.graph.pairingOwner!!
        run.until { owner.membershipOffers.snapshot().known }
        run.until { run.call { owner.opportunity() } != null }
        assertEquals(RetireReason.OFFER_GONE.wire, run.call { dao.byId("cam-a") }!!.retireReason)
        assertNull(run.call { dao.byId("cam-b") }!!.retiredAt)
    }
}
