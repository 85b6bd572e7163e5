/*
 * Runs CallProcessCore over a real AgoraCallEngine and records its three outputs: published
 * snapshots, released generations and the capabilities asked for on promotion, whose callback
 * answers true. A second engine joins the same room as a peer, so the core's snapshot shows a
 * remote user. waitFor polls these lists while idling the main looper, because engine callbacks
 * arrive off the test thread.
 */
package video.pose.app.calls

import android.app.Application
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The calls process as CallService builds it: the core over the Agora engine (the stand-in here). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallProcessCoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Copy-on-write lists, because the callbacks append from other threads while the test thread
     * reads.
     */
    private val snaps = CopyOnWriteArrayList<CallProcessSnapshot>()
    private val released = CopyOnWriteArrayList<Long>()
    private val promoted = CopyOnWriteArrayList<Set<Capability>?>()
    private val core = CallProcessCore(
        AgoraCallEngine(app), { snaps += it }, { released += it }, { promoted += it; true },
    )

    /**
     * Both grants name room-9, so engines built from them meet in one channel; only the uid
     * differs.
     */
    private fun grant(uid: Int) = CallGrant("agora", "app", "room-9", uid.toString(), "token", null, 0L, 1L)

    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!what()) {
            // Fails after 30 seconds and quotes the last snapshot for diagnosis.
            check(System.currentTimeMillis() < until) { "timed out; last ${snaps.lastOrNull()}" }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun aJoinedGenerationConnectsSeesThePeerAndIsReleasedOnce() {
        core.join(5L, grant(21), micRevision = 1L)
        // Joining with a mic revision first asks for promotion with the microphone capability.
        assertEquals(setOf(Capability.MIC), promoted.first())
        waitFor { snaps.lastOrNull()?.connection == CallProcessSnapshot.CONNECTED }
        val peer = AgoraCallEngine(app)
        peer.join(grant(22), mic = false, object : CallProcessEngine.Listener {
            override fun onConnection(state: String) {}
            override fun onRemoteUsers(count: Int) {}
            override fun onError(code: String) {}
        })
        waitFor { snaps.last().remoteUsers == 1 && snaps.last().remote.single().uid == 22 }
        peer.release()
        // release returns true for the live generation, and released must end up holding 5 exactly
        // once.
        assertTrue(core.release(5L))
        waitFor { released == listOf(5L) }
        // A stale command for the released generation does nothing.
        core.join(5L, grant(21), micRevision = 1L)
        assertEquals(null, core.generation)
    }
}
