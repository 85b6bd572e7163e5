/*
 * Checks that ending a pairing on the camera side drops a nearby album session that is already
 * open over the LAN link. The test installs a test keystore, enrolls the app and waits for the
 * nearby and pairing-owner graphs. It then plants a trusted peer row holding a wrapped long-term
 * key and runs a loopback accept loop that hands each socket to the camera's LAN handler. A
 * NearbyAlbumSource on its own IO scope dials that port with the same key and exchange id, so one
 * page request leaves the camera's server holding the rider as client. Retiring and then settling
 * the pairing must clear that client within three seconds.
 */
package video.pose.app.pairing

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.TestKeystore
import video.pose.app.album.nearby.NearbyAlbumSource
import video.pose.app.data.KeystoreCrypto
import video.pose.app.interval.RetireReason
import video.pose.app.interval.TrustedPeerRow
import video.pose.app.nearby.lan.SocketByteStream
import video.pose.core.crypto.Crypto
import video.pose.core.interval.RunKey
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayRun
import video.pose.core.util.toBase64

/**
 * Ending a pairing ends the nearby album sessions built on it: a rider served over the camera's LAN link loses
 * its open session as soon as the camera retires and finally revokes that pairing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PairingEndNearbyTest {
    private val run = AppRun()
    /**
     * The rider runs on its own scope, apart from the app's, under a SupervisorJob so that one
     * failing child does not cancel the others.
     */
    private val rider = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Port 0 takes any free port, with a backlog of 4, bound to loopback only; closing it in stop
     * makes accept fail, which ends the accept loop.
     */
    private val listener = ServerSocket(0, 4, InetAddress.getLoopbackAddress())

    /**
     * The rider scope is cancelled and the listener closed before the app run stops; the test
     * keystore is removed last.
     */
    @After fun stop() {
        rider.cancel(); listener.close(); run.stop(); TestKeystore.remove()
    }

    @Test fun aRevokedPairingEndsTheRidersNearbySession() {
        // The test keystore goes in before enrollment, so it is already in place for the
        // KeystoreCrypto.wrap call below.
        TestKeystore.install()
        run.enrolled()
        run.until { run.graph.existingNearby() != null && run.graph.existingPairingOwner() != null }
        val camera = run.graph.existingMount()!!
        val lan = run.graph.existingNearby()!!.lan
        // The camera's row stores this 32-byte key wrapped from its Base64 form, while the source
        // receives the raw bytes through its lambda.
        val ltk = Crypto.randomBytes(32)
        run.call { camera.db.trustedPeerDao().insert(TrustedPeerRow("rider-1", "spki", KeystoreCrypto.wrap(ltk.toBase64()), "android", "Rider", "ex1", 1L)) }
        // On a daemon thread, each accepted socket is passed to the camera's LAN handler as a
        // SocketByteStream; once accept throws, runCatching yields null and the loop breaks.
        thread(isDaemon = true) { while (true) lan.onStream(SocketByteStream(runCatching { listener.accept() }.getOrNull() ?: break)) }
        // The peer id "rider-1" and exchange "ex1" match the planted row, and each connect opens a
        // fresh loopback socket to the listener.
        val source = NearbyAlbumSource("rider-1", { ltk }, { "ex1" },
            { SocketByteStream(Socket(InetAddress.getLoopbackAddress(), listener.localPort)) }, visible = { true },
            scope = rider, nowMs = System::currentTimeMillis, mediaHost = "media.app.example").apply { patience = false }
        val take = ReplayRun(camera.deviceId, RunKey("s1", "r1"))
        // The camera does not know run "s1"/"r1", so the page comes back Unreachable with this
        // reason, yet the exchange still leaves the camera serving rider-1.
        assertEquals(ReplayManifestResult.Unreachable("nearby_refused_unknown_run"), run.call { source.page(take, null) })
        // The rider keeps its connection open for a while; the camera is serving it.
        val server = run.graph.existingNearby()!!.server
        assertEquals("rider-1", server.client)

        val owner = run.graph.existingPairingOwner()!!
        // Because of &&, settle runs only when retire returned true, and the assertion needs both
        // calls to succeed.
        assertTrue(run.call { owner.retire("rider-1", "ex1", RetireReason.EXPLICIT) && owner.settle("rider-1", "ex1") })
        // The revoke closes the session at once, well before the rider's own idle close.
        run.until(3_000) { server.client == null }
    }
}
