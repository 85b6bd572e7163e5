/*
 * Drives RiderControl over real Room journals in an in-memory database, with a backend that always
 * fails, so no answer can come from a server. Camera answers are faked by merging CommandRecord
 * state objects into the rider's RoomStateObjectStore, the same store whose authority RiderControl
 * is given. One test walks choose, session open, begin and end, checking the view after each step,
 * including the refusals while a run is unresolved. The other test checks that a replay selection
 * appears only after an interval execution with a first valid frame is merged. A fixed clock and
 * numbered command ids keep every outcome repeatable.
 */
package video.pose.app.rider

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.RoomRiderDeliveryLedger
import video.pose.app.interval.RoomRiderPlanJournal
import video.pose.app.interval.RoomRiderSessionJournal
import video.pose.app.interval.RoomStateObjectStore
import video.pose.core.crypto.Crypto
import video.pose.core.interval.BackendCommandView
import video.pose.core.interval.BeginInterval
import video.pose.core.interval.CommandDisposition
import video.pose.core.interval.CommandIdFactory
import video.pose.core.interval.CommandRecord
import video.pose.core.interval.IntervalCommandBackend
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.IntervalCommandResult
import video.pose.core.interval.IntervalCommandWire
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.IntervalIssuerProof
import video.pose.core.interval.LocalControlRoute
import video.pose.core.interval.LocalPeerSessions
import video.pose.core.interval.PendingPage
import video.pose.core.interval.RiderBackendOutbox
import video.pose.core.interval.RiderDeliveryIntent
import video.pose.core.interval.RiderIntervalDispatcher
import video.pose.core.interval.RiderPlanService
import video.pose.core.interval.RiderSessionService
import video.pose.core.interval.RiderTimeSource
import video.pose.core.interval.SessionNonceFactory
import video.pose.core.interval.TimeAnchor
import video.pose.core.interval.V2Json
import video.pose.core.interval.V2StateIds
import video.pose.core.interval.V2StateKinds
import video.pose.core.projection.RiderViewPhase
import video.pose.core.media.ReplayRun
import video.pose.core.replication.StateObject
import video.pose.core.replication.StateObjectKey

/** The rider's controller over its Room journals; the camera's answers arrive as replicated results. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RiderControlTest {
    /**
     * Main-thread queries are allowed because the tests call into Room directly from the test
     * thread inside runBlocking.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PoseV2Database::class.java)
        .allowMainThreadQueries().build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val key = Crypto.generateP256KeyPair()
    /**
     * Every call returns the same anchor, so no time passes between steps; this is why the
     * countdown still reads its full length.
     */
    private val time = object : RiderTimeSource {
        override fun now() = TimeAnchor("boot1", 10_000L, 1_800_000_000_000L, 0L)
    }
    /**
     * The plan service, the session service and RiderControl share this one counter, so ids run
     * "cmd1", "cmd2" and so on across all three.
     */
    private val ids = object : CommandIdFactory {
        private var next = 0
        override fun create() = "cmd${++next}"
    }
    /**
     * The merge lambda, cameraAccepts and the execution merge all write into this store, and
     * RiderControl reads it through store::authority.
     */
    private val store = RoomStateObjectStore(db, "rider1")
    private val ledger = RoomRiderDeliveryLedger(db)
    /**
     * The delivery argument is ignored; every update goes straight to mergeRemote.
     */
    private val merge: suspend (StateObject, video.pose.core.replication.StateDelivery) -> video.pose.core.replication.MergeResult =
        { update, _ -> store.mergeRemote(update) }

    /** The backend is out of reach here: every submission fails and stays queued. */
    private val offline = object : IntervalCommandBackend {
        override suspend fun submit(proof: IntervalIssuerProof): BackendCommandView = throw java.io.IOException("offline")
        override suspend fun get(key: IntervalCommandKey): BackendCommandView? = throw java.io.IOException("offline")
        override suspend fun pending(after: Long, limit: Int): PendingPage = throw java.io.IOException("offline")
    }
    /**
     * The dispatcher has no local routes, no in-process path and an outbox over the offline
     * backend, so intents stay unanswered until a test merges a result itself.
     */
    private val dispatcher = RiderIntervalDispatcher(
        riderDeviceId = "rider1",
        service = RiderPlanService("rider1", RoomRiderPlanJournal(db, "rider1", key.publicSpki), time, ids, key),
        scope = scope,
        local = object : LocalPeerSessions {
            override suspend fun routesTo(peerDeviceId: String): List<LocalControlRoute> = emptyList()
        },
        inProcess = null,
        outbox = RiderBackendOutbox(offline, ledger, merge),
        ledger = ledger,
        merge = merge,
        sessions = RiderSessionService(
            "rider1", RoomRiderSessionJournal(db, "rider1", key.publicSpki), SessionNonceFactory { Crypto.randomBytes(16) }, ids, key,
        ),
    )
    /**
     * There is one candidate, "cam1", with a countdown of 5 seconds and a maximum of 60; the
     * exchange lambda maps "cam1" to "ex-cam1".
     */
    private val control = RiderControl(
        "rider1", dispatcher, store::authority, time, ids, scope,
        candidates = { listOf(RiderControl.Camera("cam1", "Camera", acceptsFrustum = true)) },
        countdownSeconds = { 5 },
        maxDurationSeconds = { 60 },
        exchange = { "ex-$it" },
    )

    /**
     * The scope is cancelled before the database is closed.
     */
    @After fun close() {
        scope.cancel()
        db.close()
    }

    /** The camera's durable answer to one command, as replication brings it to the rider. */
    private suspend fun cameraAccepts(intent: RiderDeliveryIntent) {
        // The command is decoded from the intent's signed canonical bytes, so the record describes
        // exactly what the rider sent.
        val command = IntervalCommandWire.decode(intent.proof.canonicalCommand)
        // The result is ACCEPTED at camera revision 1; admissionCameraRevision is 1 only for
        // BeginInterval and null for any other command, such as the session open or END.
        val record = CommandRecord(
            command,
            IntervalCommandResult(CommandDisposition.ACCEPTED, cameraRevision = 1),
            admissionCameraRevision = 1L.takeIf { command is BeginInterval },
        )
        // The key is built from the intent's target camera and command key at version 1, which is
        // where the rider looks for the camera's answer.
        store.mergeRemote(
            StateObject(
                V2StateIds.commandResultKey(intent.targetCameraId, intent.commandKey), 1,
                V2Json.strict.encodeToString(CommandRecord.serializer(), record),
            ),
        )
    }

    @Test fun choosingOpensTheSessionAndTheAcceptedSessionRunsOneRunAtATime() = runBlocking {
        control.choose("cam1").join()
        val opening = control.view.value
        assertEquals(setOf("cam1"), opening.selectedCameraIds)
        assertEquals(RiderControl.Session.OPENING, opening.session)
        assertFalse(opening.canBegin)

        // single() fails unless choosing produced exactly one open intent.
        cameraAccepts(control.session!!.openIntents.single())
        // After a merge, the test reads computed() to get the refreshed view instead of relying on
        // view.value.
        val open = control.computed()
        assertEquals(RiderControl.Session.OPEN, open.session)
        assertTrue(open.canBegin)

        control.begin().join()
        val counting = control.view.value
        assertEquals(open.sessionId, counting.run?.sessionId)
        assertTrue(counting.runActive && counting.canEnd)
        assertEquals(RiderViewPhase.COUNTDOWN, counting.phase)
        // The 5 seconds from countdownSeconds become 5_000 ms, and the fixed clock means none of
        // it has elapsed.
        assertEquals(5_000L, counting.countdownRemainingMs)
        assertNull(counting.refusal)

        // While the run is unresolved neither a second BEGIN nor CLOSE is taken.
        control.begin().join()
        assertEquals(RiderControl.Refusal.RUN_UNRESOLVED, control.view.value.refusal)
        assertEquals(counting.run, control.view.value.run)
        control.close().join()
        assertEquals(RiderControl.Refusal.RUN_UNRESOLVED, control.view.value.refusal)
        assertFalse(control.session!!.closed)

        // END is requested and can be retried until the camera answers it.
        control.end().join()
        val ending = control.view.value
        assertFalse(ending.runActive)
        assertTrue(ending.endRequested && ending.canRetryEnd)
        // Accepting every END intent is what turns off the retry.
        RiderIntervalDispatcher.endIntents(control.plan!!).forEach { cameraAccepts(it) }
        assertFalse(control.computed().canRetryEnd)
    }

    @Test fun aRunIsOfferedForReplayOnceItsCameraSawAFrame() = runBlocking {
        control.choose("cam1").join()
        cameraAccepts(control.session!!.openIntents.single())
        control.computed()
        control.begin().join()
        val plan = control.plan!!.plan
        // Once the begin intents are accepted the run is accepted, but no execution state exists
        // yet.
        RiderIntervalDispatcher.beginIntents(control.plan!!).forEach { cameraAccepts(it) }
        // Accepted but no frame yet: nothing to watch.
        assertTrue(control.replaySelections().isEmpty())

        // The execution is keyed by the plan's key and carries firstValidFrameMs, which is what
        // makes the run offered for replay.
        val execution = IntervalExecution(
            plan.key, "cam1", plan, 1, "camboot", 20_000L, 80_000L, null, 5L,
            IntervalStatus.ACCEPTED, firstValidFrameMs = 20_010L, revision = 1,
        )
        store.mergeRemote(
            StateObject(
                StateObjectKey("cam1", V2StateKinds.INTERVAL_EXECUTION, V2StateIds.run(plan.key)), 1,
                V2Json.strict.encodeToString(IntervalExecution.serializer(), execution),
            ),
        )
        // The selection pairs cam1 with the plan's key, and its exchange id comes from the
        // exchange lambda; cam2 gets null because no execution exists for it.
        val selection = control.replaySelection()!!
        assertEquals(ReplayRun("cam1", plan.key), selection.run)
        assertEquals("ex-cam1", selection.exchangeId)
        assertNull(control.replaySelection("cam2"))
    }
}
