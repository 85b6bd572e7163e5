package video.pose.app.support

import android.app.Application
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.camera.AppSettings
import video.pose.app.support.ClientActions.Outcome
import video.pose.stubs.server.PoseBackend

/** An assistant's on-phone action applies only for this principal, in the current turn, while no recording runs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClientActionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = AppSettings(app)
    private var quiet = true
    private val me = ActionPrincipal("device", "account", 1)
    private val server = PoseBackend.start(port = 0)
    // Receipts go to the replacement server unsigned in; the outcomes don't depend on their answer.
    private val actions = ClientActions(AppClientActionHost(settings, { quiet }, {}, { _, _, _ -> false }),
        PrefsAckStore(app.getSharedPreferences(PrefsAckStore.FILE, 0)),
        HttpSupportChat(baseUrl = server.url + "/media/v4", credential = { "" }), { me }, clock = { 1_000L })

    private fun keepOn(id: String, principal: ActionPrincipal = me) = ClientEnvelope(id, "set_setting",
        buildJsonObject { put("key", "keepScreenOn"); put("value", true) }, principal, "turn-1", expiresAt = 2_000L)

    @After fun stop() = server.stop()

    @Test fun refusalsLeaveTheSettingAndOnlyAPrincipalChangeMayApplyLater() = runBlocking {
        assertEquals(Outcome.Refused("principal_changed", acked = false),
            actions.apply(keepOn("a1", me.copy(bindingVersion = 2)), "turn-1"))
        assertEquals(Outcome.Refused("turn_superseded", acked = true), actions.apply(keepOn("a2"), "turn-2"))
        quiet = false
        assertEquals(Outcome.Refused("recording_active", acked = true), actions.apply(keepOn("a3"), "turn-1"))
        assertFalse(settings.keepScreenOn.value)

        quiet = true
        assertEquals(Outcome.Duplicate, actions.apply(keepOn("a3"), "turn-1"))
        assertEquals(Outcome.Applied, actions.apply(keepOn("a1"), "turn-1"))
        assertTrue(settings.keepScreenOn.value)
        assertTrue(actions.canUndo("a1"))
    }
}
