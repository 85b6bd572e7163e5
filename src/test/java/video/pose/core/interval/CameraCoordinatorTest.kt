/*
 * Builds a CameraCoordinator whose collaborators give fixed answers. Every command is authorized,
 * time reads boot at 1000, and no trusted time mapping exists. Recorder requests do nothing,
 * settings are NONE, and no stream plan is produced. The journal is an in-memory snapshot, so the
 * test can read back exactly what the coordinator wrote. After a session is opened, a begin for
 * run1 is accepted. A second begin for the same run key with a different countdown is refused as
 * plan_content_conflict, and the first plan stays in the journal.
 */
package video.pose.core.interval

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.core.media.StreamPlan

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CameraCoordinatorTest {
    private val camera = "cam1"
    /**
     * Minted once, and used by the OpenSession and by every RunKey below, so all the commands
     * refer to one session.
     */
    private val session = SessionIds.mint(camera, ByteArray(16))
    /**
     * Every command arrives from the camera itself over the in-process route.
     */
    private val inProcess = AuthenticatedDelivery(camera, DeliveryRoute.IN_PROCESS)

    /**
     * update passes the current snapshot to block, keeps the snapshot it returns and hands back
     * the paired value.
     */
    private class MemoryJournal(var snapshot: CameraSnapshot) : CameraJournal {
        override suspend fun read() = snapshot
        override suspend fun <T> update(block: (CameraSnapshot) -> Pair<CameraSnapshot, T>): T =
            block(snapshot).let { (next, value) -> snapshot = next; value }
    }

    private val journal = MemoryJournal(CameraSnapshot(CameraState(camera)))
    private val coordinator = CameraCoordinator(
        cameraId = camera,
        journal = journal,
        authorizer = object : CameraCommandAuthorizer {
            // Authorizes every command, with a null issuer.
            override suspend fun authorize(command: IntervalCommand, delivery: AuthenticatedDelivery) = AuthorizedIssuer(null)
        },
        time = CameraTimeSource { CameraInstant("boot", 1_000) },
        mapper = IntervalTimeMapper(camera, object : TrustedTimeMappingStore {
            override fun find(sourceDeviceId: String, sourceBootId: String, cameraBootId: String): TrustedTimeMapping? = null
        }),
        recorder = object : CameraRecorderDriver {
            override fun requestStart(executionId: Long, permit: RecorderStartPermit) = Unit
            override fun requestStop(executionId: Long) = Unit
            override fun emergencyStop() = Unit
        },
        settingsHistory = object : CameraSettingsHistory {
            override suspend fun latestAccepted() = CameraSettings.NONE
        },
        planner = object : StreamPlanner {
            override fun planFor(settings: CameraSettings): StreamPlan? = null
        },
    )

    /**
     * Only commandId and the countdown vary. The run key and the rest of the plan are identical,
     * so two calls collide on content under one key.
     */
    private fun begin(commandId: String, countdownSeconds: Int) = BeginInterval(
        commandId, camera, camera,
        RunPlan(RunKey(session, "run1"), camera, setOf(camera), mapOf(camera to 0L),
            TimeAnchor("boot", 1_000, 1_700_000_000_000, 0), countdownSeconds, 60),
    )

    @Test
    fun aSecondBeginForTheSameIntervalIsRefusedAndTheFirstPlanStays() = runBlocking {
        // The session is opened and accepted before any begin is handled.
        val open = coordinator.handle(OpenSession("open1", camera, camera, session), inProcess, null)
        assertEquals(CommandDisposition.ACCEPTED, open.disposition)
        val first = begin("begin1", countdownSeconds = 10)
        assertEquals(CommandDisposition.ACCEPTED, coordinator.handle(first, inProcess, null).disposition)

        // The run key is the same, but the countdown is 20 instead of 10, so the plan content
        // differs.
        val second = coordinator.handle(begin("begin2", countdownSeconds = 20), inProcess, null)
        assertEquals(CommandDisposition.REFUSED, second.disposition)
        assertEquals("plan_content_conflict", second.reason)
        // The journal is read directly: the interval under the first plan's key is still ACCEPTED
        // and holds the first plan unchanged.
        val interval = journal.snapshot.intervals.getValue(first.plan.key)
        assertEquals(IntervalStatus.ACCEPTED, interval.status)
        assertEquals(first.plan, interval.plan)
    }
}
