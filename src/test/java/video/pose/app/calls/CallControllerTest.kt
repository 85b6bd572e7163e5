/*
 * Tests CallController with a FakeRemote server and a FakeHost call engine, both shared with a
 * CallsStore on one background scope. Tests call startOrJoin, leave or refresh. They then poll the
 * controller's session, the host's grants and the remote's log, or collect the first event from
 * the controller's events. Cases cover a normal connect, hang-ups before and after the start's
 * reply arrives, stale snapshots, a full call, and a start that the host blocks.
 */
package video.pose.app.calls

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CallControllerTest {
    /**
     * SupervisorJob stops one failing child from cancelling the rest, and the scope is cancelled
     * after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val remote = FakeRemote()
    private val host = FakeHost()
    private val store = CallsStore(remote, scope)
    private val controller = CallController(remote, store, host, scope)

    @After fun stop() = scope.cancel()

    /**
     * The grant's user "7" and area "EU" checked later match this participant's rtcUid and the
     * rtcArea limit.
     */
    private val call = CallSnapshot(
        callId = "c1", group = "g1", generation = 3, state = "active",
        participants = listOf(Participant(participantId = "p1", state = "connected", rtcUid = 7)),
        limits = mapOf("rtcArea" to JsonPrimitive("EU")),
    )

    /**
     * Blocks the test thread, polling every 10 ms for up to 30 s.
     */
    private fun waitFor(what: () -> Boolean) = runBlocking {
        withTimeout(30_000) { while (!what()) kotlinx.coroutines.delay(10) }
    }

    /** Events are not replayed, so the collector is subscribed before [action] runs. */
    private suspend fun firstEventOf(action: () -> Unit): CallEvent = coroutineScope {
        // CoroutineStart.UNDISPATCHED runs the collector at once up to its first suspension, so it
        // is already subscribed when action runs.
        val first = async(start = CoroutineStart.UNDISPATCHED) { controller.events.first() }
        action()
        withTimeout(30_000) { first.await() }
    }

    @Test fun startingInAChannelJoinsTheHostWithTheServersGrantAndReportsTheConnect() {
        remote.startReply = CallReply.Ok(StartAnswer(call, participantId = "p1", created = true))
        remote.connectedReply = CallReply.Ok(call)
        controller.startOrJoin("g1", 3)
        waitFor { host.grants.isNotEmpty() }
        // The grant's fields reach the host under CallGrant's names.
        val g = host.grants.single()
        assertEquals(listOf("app", "room", "7", "tok", "EU"), listOf(g.appId, g.room, g.user, g.token, g.area))
        assertEquals(SessionPhase.JOINING, controller.session.value?.phase)
        // Marking the fake host connected is what moves the session from JOINING to CONNECTED.
        host.state.value = host.state.value.copy(connection = "connected")
        waitFor { controller.session.value?.phase == SessionPhase.CONNECTED }
        waitFor { "connected c1" in remote.log }
        // The first remote call is the start, made for group g1 in voice mode.
        assertEquals("start g1 voice", remote.log.first())
    }

    @Test fun aHangUpFromTheCallScreenEndsTheSessionAndLeavesOnTheServer() {
        remote.startReply = CallReply.Ok(StartAnswer(call, participantId = "p1"))
        controller.startOrJoin("g1", 3)
        waitFor { host.grants.isNotEmpty() }
        // A hang-up arrives as a host request event, as it would from the call screen.
        host.events.tryEmit(CallHostEvent.Request(1L, CallRequest(CallRequest.Kind.HANG_UP)))
        waitFor { "leave c1 user" in remote.log }
        assertNull(controller.session.value)
        assertTrue(host.left > 0)
    }

    @Test fun aHangUpWhileTheStartIsInFlightLeavesTheCallOnTheServer() {
        // The start's reply is held until after the hang-up.
        val gate = CompletableDeferred<Unit>()
        // Delegates every call to remote but holds start until gate completes.
        val slow = object : CallsRemote by remote {
            override suspend fun start(group: String, generation: Long, mode: String, requestId: String): CallReply<StartAnswer> {
                gate.await()
                return remote.start(group, generation, mode, requestId)
            }
        }
        val controller = CallController(slow, store, host, scope)
        remote.startReply = CallReply.Ok(StartAnswer(call, participantId = "p1", created = true))
        controller.startOrJoin("g1", 3)
        // The session is still STARTING because the start is held at the gate.
        waitFor { controller.session.value?.phase == SessionPhase.STARTING }
        controller.leave()
        waitFor { controller.session.value == null }
        // The reply is released only after the session is gone; the controller still leaves c1 on
        // the server, and the host never gets a grant.
        gate.complete(Unit)
        waitFor { "leave c1 user" in remote.log }
        assertTrue(host.grants.isEmpty())
    }

    /**
     * The held snapshot has revision 4, and a refresh with revision 3 leaves it in place.
     */
    @Test fun aLateReplyOlderThanTheSnapshotHeldChangesNothing() = runBlocking {
        val held = call.copy(revision = 4)
        remote.startReply = CallReply.Ok(StartAnswer(held, participantId = "p1"))
        controller.startOrJoin("g1", 3)
        waitFor { host.grants.isNotEmpty() }
        // A connect's reply read before captions went live, applied after the inbox's newer one.
        controller.refresh(call.copy(revision = 3))
        assertEquals(held, controller.session.value?.snapshot)
    }

    /**
     * A 409 call_full refusal yields the FULL toast, with no session and no grant to the host.
     */
    @Test fun aFullCallIsRefusedWithItsToastAndNoSession() = runBlocking {
        remote.startReply = CallReply.Refused(409, "call_full", false, null)
        val event = firstEventOf { controller.startOrJoin("g1", 3) }
        assertEquals(CallEvent.Toast(ToastKey.FULL), event)
        assertNull(controller.session.value)
        assertTrue(host.grants.isEmpty())
    }

    /**
     * With the host blocking for recording, the start is refused with a toast before any call
     * reaches the remote.
     */
    @Test fun aRecordingPoseBlocksTheStart() = runBlocking {
        host.block = PoseBlock.RECORDING
        val event = firstEventOf { controller.startOrJoin("g1", 3) }
        assertEquals(CallEvent.Toast(ToastKey.BLOCKED_RECORDING), event)
        assertTrue(remote.log.isEmpty())
    }
}
