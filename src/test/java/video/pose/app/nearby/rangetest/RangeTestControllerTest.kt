/*
 * Runs RangeTestController with a stubbed gate and environment: the environment opens a real
 * RangeLog in a temporary directory and returns a run whose tiles show two connecting carriers and
 * whose stop sets stopped. The lease records the flag release is called with and exposes a revoked
 * flow that the test sets to take the lease away. awaitState waits on the controller's state for
 * the first value of a given class and fails after ten seconds.
 */
package video.pose.app.nearby.rangetest

import android.app.Application
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The range test runs only under an exclusive lease, and ends when that lease is taken back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RangeTestControllerTest {
    /**
     * The finished log's file name is resolved against this directory to check that something was
     * written.
     */
    private val root = Files.createTempDirectory("range").toFile()
    private var stopped = false
    /**
     * Null means release was never called; otherwise it holds the flag that release was given.
     */
    private var released: Boolean? = null

    private val lease = object : RangeTestGate.Lease {
        override val generation = 1L
        override val pairedShortIds = setOf("abc123")
        // A null value means the lease is held; setting a reason revokes it.
        override val revoked = MutableStateFlow<String?>(null)
        override suspend fun release(testReleased: Boolean): RangeTestGate.Cleanup {
            released = testReleased
            return RangeTestGate.Cleanup(testReleased)
        }
    }

    private val environment = object : RangeTestController.Environment {
        val caps = RangeTestController.Capabilities(35, false, false, false, true, 31, true)
        override fun capabilities() = caps
        override fun openLog(role: RangeLog.Role, capabilities: RangeTestController.Capabilities, blePhy: RangeBlePhy) =
            RangeLog.open(root, role, "def456", RangeLog.SessionHeader("range", "00", "", "test", 35, "1", false, false, false, true, 31, null))
        override fun run(role: RangeLog.Role, log: RangeLog, lease: RangeTestGate.Lease, scope: CoroutineScope,
                         conditions: RangeConditionState, blePhy: RangeBlePhy) = object : RangeTestController.RangeRun {
            override val tiles: StateFlow<List<RangeTile>> = MutableStateFlow(connectingTiles(listOf("ble", "wifi")))
            override fun start() {}
            // stop reports success and leaves a mark the revocation test checks.
            override suspend fun stop(): Boolean = true.also { stopped = true }
        }
    }

    /**
     * Because state is a StateFlow, first also sees a state that was already current before the
     * wait began.
     */
    private suspend fun <T> RangeTestController.awaitState(type: Class<T>): T =
        withTimeout(10_000) { state.first { type.isInstance(it) } }.let(type::cast)

    @Test fun aRevokedLeaseEndsTheRunAndIsHandedBack() = runBlocking {
        val gate = object : RangeTestGate {
            override suspend fun acquire() = RangeTestGate.Admission.Granted(lease)
        }
        val controller = RangeTestController(gate, environment)
        controller.start(RangeLog.Role.PROBE)
        controller.awaitState(RangeTestController.State.Running::class.java)
        assertEquals(listOf("ble", "wifi"), controller.tiles.value.map { it.carrier })
        // Revoking is expected to end the run with "protection_lost", stop the run, release the
        // lease with true and leave a non-empty log.
        lease.revoked.value = "recording"
        val done = controller.awaitState(RangeTestController.State.Done::class.java)
        assertEquals("protection_lost", done.reason)
        assertTrue(stopped)
        assertEquals(true, released)
        assertTrue(root.resolve(done.fileName!!).length() > 0)
    }

    @Test fun withoutRecordingExclusionNothingStarts() = runBlocking {
        // With a gate that cannot grant a lease, the controller must refuse with the gate's reason
        // and never call the run's stop.
        val controller = RangeTestController(UnavailableRangeTestGate, environment)
        controller.start(RangeLog.Role.BEACON)
        val refused = controller.awaitState(RangeTestController.State.Refused::class.java)
        assertEquals(RangeTestGate.UNAVAILABLE, refused.refusal)
        assertEquals(false, stopped)
    }
}
