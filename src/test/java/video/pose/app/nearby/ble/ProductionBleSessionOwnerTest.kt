/*
 * Builds two ProductionBleSessionOwner instances, each with its own in-memory Room store holding a
 * trusted row for the other under one shared key, and joins them through a fake Native radio.
 * Calling connect on one Radio builds two unlimited channels, hands the far end to the other
 * Radio's accept callback and returns the near end, so frames pass in memory with no Bluetooth.
 * The test starts both owners, links the rider's radio to the camera's, lets the rider dial, and
 * polls both registries until each one routes to the other.
 */
package video.pose.app.nearby.ble

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.TrustedPeerRow
import video.pose.app.v2link.LtkUnwrapper
import video.pose.core.crypto.Crypto
import video.pose.core.log.EventLog
import video.pose.core.transfer.ControlLink
import video.pose.core.util.Clock
import video.pose.core.util.toBase64
import video.pose.core.v2link.LocalPeerSessionRegistry

/** Two owners over an in-memory radio: the rider dials, both ends authenticate and register a BLE session. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProductionBleSessionOwnerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ltk = Crypto.randomBytes(32)
    /**
     * Every store opened by owner() is kept here so close() can shut it after the test.
     */
    private val dbs = mutableListOf<PoseV2Database>()
    private val clock = object : Clock { override fun nowMillis() = System.currentTimeMillis() }

    @After fun close() {
        scope.cancel()
        dbs.forEach { it.close() }
    }

    /** One end of an in-memory frame pipe. */
    private class End(override val peerHint: String, private val out: Channel<ByteArray>, override val incoming: ReceiveChannel<ByteArray>) : ControlLink {
        override suspend fun send(message: ByteArray) = out.send(message)
        /**
         * Only the outgoing channel is closed; the incoming one belongs to the other End and is
         * closed when that End closes.
         */
        override suspend fun close() { out.close() }
    }

    /**
     * accept is the callback the owner passes through nativeFactory; returning true means the
     * owner took the offered link.
     */
    private inner class Radio(val accept: (ControlLink) -> Boolean) : ProductionBleSessionOwner.Native {
        var other: Radio? = null
        override suspend fun connect(peer: String, abandoned: Job): ProductionBleSessionOwner.ConnectionResult {
            val there = Channel<ByteArray>(Channel.UNLIMITED)
            val back = Channel<ByteArray>(Channel.UNLIMITED)
            // The far End sends on back and receives on there, the reverse of the near End, so
            // each side reads what the other writes; the check fails the test if the other owner
            // refuses the link.
            check(other!!.accept(End("rider", back, there)))
            return ProductionBleSessionOwner.ConnectionResult(End(peer, there, back))
        }
        /**
         * Stopping reports its cleanup as unconfirmed, since nothing real was registered.
         */
        override suspend fun stop() = ApplicationCleanupResult.unconfirmed()
        override fun start(peerHints: Map<String, String>) = true
        override fun pauseDiscovery() = Unit
    }

    private suspend fun owner(self: String, peer: String, registry: LocalPeerSessionRegistry, radios: MutableList<Radio>): ProductionBleSessionOwner {
        val db = Room.inMemoryDatabaseBuilder(app, PoseV2Database::class.java).build().also { dbs += it }
        // Both stores hold the same ltk, and with the identity unwrapper below the stored text
        // reaches the owner unchanged; the SPKI is a fresh key belonging to neither identity.
        db.trustedPeerDao().insert(TrustedPeerRow(peer, Crypto.generateP256KeyPair().publicSpki.toBase64(), ltk.toBase64(), "android", peer, "ex1", 1L))
        return ProductionBleSessionOwner(
            self, db.trustedPeerDao(), scope, registry, clock, EventLog(self, clock) {},
            admission = { ProductionBleSessionOwner.Admission(foreground = true, recordingContinuation = false, permissions = true, bluetooth = true) },
            strictHandler = { null },
            nativeFactory = { accept -> Radio(accept).also { radios += it } },
            unwrapper = LtkUnwrapper { it },
            ownership = ProductionBleSessionOwner.Ownership(),
        )
    }

    @Test fun theRiderDialsAPairedCameraAndBothRegisterTheAuthenticatedSession() = runBlocking {
        val radios = mutableListOf<Radio>()
        val riderRoutes = LocalPeerSessionRegistry()
        val cameraRoutes = LocalPeerSessionRegistry()
        val camera = owner("b-camera", "a-rider", cameraRoutes, radios)
        val rider = owner("a-rider", "b-camera", riderRoutes, radios)
        assertTrue(camera.startOpportunity().await())
        assertTrue(rider.startOpportunity().await())
        // Only the rider dials, so only its radio needs a partner: with the camera's owner made
        // first, this points the rider's radio at the camera's.
        radios[1].other = radios[0]

        // Only the smaller id dials.
        assertEquals(null, camera.connect("a-rider").await())
        val session = withTimeout(10_000) { rider.connect("b-camera").await() }
        assertNotNull(session)
        withTimeout(10_000) {
            // Each end may register its route after connect has returned, so both registries are
            // polled every 20 ms within the timeout.
            while (riderRoutes.routesTo("b-camera").isEmpty() || cameraRoutes.routesTo("a-rider").isEmpty()) delay(20)
        }
        rider.close()
        camera.close()
    }
}
