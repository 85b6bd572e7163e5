/*
 * Exercises AgoraCallEngine, built with its default open, from two engines in one process joining
 * the same room. A Seen listener records each engine's connection states, its remote users and its
 * errors. One test follows both engines through join and quit. The other passes an open that
 * throws and checks that a non-numeric user is rejected before open runs.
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AgoraCallEngineTest {
    private class Seen : CallProcessEngine.Listener {
        val connection = CopyOnWriteArrayList<String>()
        @Volatile var remote: List<RemoteAudio> = emptyList()
        val errors = CopyOnWriteArrayList<String>()
        override fun onConnection(state: String) { connection += state }
        override fun onRemoteUsers(count: Int) {}
        override fun onRemote(users: List<RemoteAudio>) { remote = users }
        override fun onError(code: String) { errors += code }
    }

    /**
     * The uid becomes the grant's string user; the other grant fields are fixed.
     */
    private fun grant(room: String, uid: Int) =
        CallGrant("agora", "app", room, uid.toString(), "token", null, 0L, 1L, "EU")

    /**
     * Polls every 10 ms and fails after 30 s.
     */
    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!what()) { check(System.currentTimeMillis() < until) { "timed out" }; Thread.sleep(10) }
    }

    @Test fun twoClientsInOneChannelSeeEachOtherJoinAndQuit() {
        val context = RuntimeEnvironment.getApplication()
        val a = AgoraCallEngine(context); val seenA = Seen()
        val b = AgoraCallEngine(context); val seenB = Seen()
        // a joins with its microphone on, b with it off.
        a.join(grant("room-1", 11), mic = true, seenA)
        waitFor { "connected" in seenA.connection }
        assertEquals(listOf("joining", "connected"), seenA.connection.toList())
        b.join(grant("room-1", 12), mic = false, seenB)
        waitFor { seenA.remote.any { it.uid == 12 } && seenB.remote.any { it.uid == 11 } }
        b.release()
        // A clean quit keeps the peer for a while, marked as gone.
        waitFor { seenA.remote.single { it.uid == 12 }.gone == RemoteAudio.QUIT }
        a.release()
        assertTrue(seenA.errors.isEmpty() && seenB.errors.isEmpty())
    }

    /**
     * open throws "opened", so an IllegalArgumentException proves the user "abc" was refused
     * before any engine was opened.
     */
    @Test fun aNonNumericUserIsRefusedBeforeAnyEngineOpens() {
        val engine = AgoraCallEngine(RuntimeEnvironment.getApplication(), open = { _, _, _, _ -> error("opened") })
        val thrown = runCatching { engine.join(CallGrant("agora", "app", "r", "abc", "t", null, 0L, 1L), true, Seen()) }
        assertTrue(thrown.exceptionOrNull() is IllegalArgumentException)
    }
}
