package video.pose.app.nearby

import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.TestKeystore
import video.pose.app.album.nearby.NearbyAlbumSource
import video.pose.app.data.KeystoreCrypto
import video.pose.app.interval.TrustedPeerRow
import video.pose.app.nearby.lan.SocketByteStream
import video.pose.core.crypto.Crypto
import video.pose.core.interval.RunKey
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayRun
import video.pose.core.util.toBase64

/**
 * The nearby album link: the app (the camera phone) serves its album on its LAN link; a paired rider phone's
 * source, in the same JVM, dials it over loopback, passes the pairing handshake and asks for a run's listing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class NearbyAlbumTest {
    private val run = AppRun()
    private val rider = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After fun stop() {
        rider.cancel(); run.stop(); TestKeystore.remove()
    }

    @Test fun aPairedRiderReachesTheCamerasAlbumAndAnUnpairedOneDoesNot() {
        TestKeystore.install()
        run.enrolled()
        run.until { run.graph.existingNearby() != null }
        val camera = run.graph.existingMount()!!
        val lan = run.graph.existingNearby()!!.lan
        val ltk = Crypto.randomBytes(32)
        run.call { camera.db.trustedPeerDao().insert(TrustedPeerRow("rider-1", "spki", KeystoreCrypto.wrap(ltk.toBase64()), "android", "Rider", "ex1", 1L)) }
        // Paired only as a camera (no rider demand of its own), the phone wants its LAN listener up at once.
        run.until { ShadowLog.getLogsForTag("PoseNearby").any { it.msg.startsWith("event=lan ") && "why=pairing" in it.msg } }
        // The camera's LAN listener, on loopback: each connection goes where LanLink hands its accepted streams.
        val listener = run.loopbackLan(lan.onStream)
        fun source(id: String, key: ByteArray) = NearbyAlbumSource(id, { key }, { "ex1" },
            { SocketByteStream(Socket(InetAddress.getLoopbackAddress(), listener.localPort)) }, visible = { true },
            scope = rider, nowMs = System::currentTimeMillis, mediaHost = "media.app.example")
        val take = ReplayRun(camera.deviceId, RunKey("s1", "r1"))

        // Paired: the camera answers the listing itself, with its own refusal of a run it didn't film for this rider.
        assertEquals(ReplayManifestResult.Unreachable("nearby_refused_unknown_run"), run.call { source("rider-1", ltk).page(take, null) })
        // A phone without the pairing key gets no channel at all.
        assertEquals(ReplayManifestResult.Unreachable("nearby_unavailable"),
            run.call { source("rider-2", Crypto.randomBytes(32)).apply { patience = false }.page(take, null) })
    }
}
