package video.pose.app.support

import android.app.Application
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.summary.ServerSeed
import video.pose.app.summary.until
import video.pose.stubs.server.PoseBackend

/** Support against the replacement server, through the graph AppGraph builds: open, ask, escalate by email. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupportJobTest {
    private val server = PoseBackend.start(port = 0)

    @After fun stop() = server.stop()

    /** A host with no local settings to change (AppClientActionHost waits on camera.AppSettings). */
    private object NoSettings : ClientActionHost {
        override suspend fun <T> serialized(block: suspend () -> T): T? = null
        override fun support(key: String) = SettingSupport.UNKNOWN
        override fun read(key: String): JsonPrimitive? = null
        override fun write(key: String, value: JsonPrimitive) = false
        override suspend fun retryUpload(args: JsonObject) = false
    }

    @Test fun askThenEscalate() {
        val seed = ServerSeed(server.url)
        val base = server.url + "/media/v4"
        val http = HttpSupportChat(baseUrl = base, credential = { seed.token })
        val principal = { ActionPrincipal("device", "account", 1) }
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("support-acks", 0)
        val graph = SupportGraph(base, { seed.token }, CapabilityStore(), ClientActions(NoSettings, PrefsAckStore(prefs), http, principal),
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

        support.openEscalate()
        assertTrue(support.state.value.sheet!!.needsEmail)
        support.setEmail("rider@example.com")
        support.setAttachLogs(true)
        support.sendEscalation()
        until { support.state.value.sheet == null }
        assertTrue(support.state.value.turns.last().escalated)
    }
}
