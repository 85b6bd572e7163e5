package video.pose.app.support

import android.app.Application
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.camera.AppSettings
import video.pose.app.summary.ServerSeed
import video.pose.app.summary.until
import video.pose.stubs.server.PoseBackend

/** Support against the replacement server, through the graph AppGraph builds: open, ask, a client action, escalate by email. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupportJobTest {
    private val server = PoseBackend.start(port = 0)

    @After fun stop() = server.stop()

    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    @Test fun askThenEscalate() {
        val seed = ServerSeed(server.url)
        val base = server.url + "/media/v4"
        val http = HttpSupportChat(baseUrl = base, credential = { seed.token })
        val known = seed.principal
        val principal = { ActionPrincipal(known.text("deviceId"), known.text("accountId"), known.text("bindingVersion").toLong()) }
        val settings = AppSettings(RuntimeEnvironment.getApplication())
        val host = AppClientActionHost(settings, { true }, {}, { _, _, _ -> false })
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("support-acks", 0)
        val graph = SupportGraph(base, { seed.token }, CapabilityStore(), ClientActions(host, PrefsAckStore(prefs), http, principal),
            principal, { "en" }, { SupportClient("1.0", model = "Pixel") }, { "log line" }, http)
        val support = graph.controller
        support.open()
        until { support.state.value.loaded }

        support.send("How do I pair a second camera?")
        until { support.state.value.streaming == null }
        val answer = support.state.value.turns.last()
        assertEquals(SupportRole.ASSISTANT, answer.role)
        assertEquals(SupportTurnState.COMPLETED, answer.state)
        assertTrue(answer.text, answer.text.startsWith("Kept as message 1 of this conversation (7 words, android 1.0)"))

        // A client action: the card's setting is applied on this phone and the card shows it done.
        support.send("Keep the screen awake")
        until { support.state.value.turns.any { it.card?.state == ActionState.DONE } }
        assertTrue(settings.keepScreenOn.value)

        support.openEscalate()
        assertTrue(support.state.value.sheet!!.needsEmail)
        support.setEmail("rider@example.com")
        support.setAttachLogs(true)
        support.sendEscalation()
        until { support.state.value.sheet == null }
        assertTrue(support.state.value.turns.last().escalated)
    }
}
