package video.pose.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer

/** Support opened from Settings in the running app: a question gets the server's answer, a signed-out phone's setting card applies, then the chat goes to a person; earlier turns load above. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class SupportChatTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aQuestionSentFromSupportIsAnsweredThenEscalated() {
        run.enrolled()
        // Frames come as the looper's clock is idled, not at once: Devices animates without end.
        ShadowChoreographer.setPaused(true)
        run.launch()
        run.until { "Devices" in run.text() || "Continue without an account" in run.text() }
        if ("Devices" !in run.text()) run.click("Continue without an account")
        run.until { "Devices" in run.text() }
        run.click("Devices")
        run.until { runCatching { run.click("Settings") }.isSuccess }
        run.until { "Support" in run.text() }
        // Support resets when the phone's principal changes, so it opens once the start has read it.
        run.until { run.graph.chatActionPrincipal().accountId.isNotEmpty() }
        run.click("Support")
        run.until { "Describe the problem…" in run.text() }
        run.type("How do I pair a second camera?")
        run.until { "Describe the problem…" !in run.text() }
        run.click("Send")
        run.until { run.text().any { it.startsWith("Kept as message 1 of this conversation") } }

        // A signed-out phone's client action applies under the principal the server keeps for it.
        run.type("Keep the screen awake")
        run.until { "Describe the problem…" !in run.text() }
        run.click("Send")
        run.until { run.graph.appSettings.keepScreenOn.value }

        run.click("Support options")
        run.until { "Contact a person" in run.text() }
        run.click("Contact a person")
        run.until { "Attach app logs" in run.text() }
        run.type("rider@example.com", index = 1)
        run.click("Send")
        run.until { "Sent to a person · reply by email" in run.text() }
    }

    @Test fun earlierTurnsLoadedAboveStayInView() {
        run.enrolled()
        val token = run.graph.existingMount()!!.namespace.records.value!!.credential!!
        // 26 questions make 52 turns: more than the first page of 50.
        repeat(26) { run.send("POST", "/support/send", token, "{\"text\":\"Question ${it + 1}\"}".encodeToByteArray()) }
        ShadowChoreographer.setPaused(true)
        run.launch()
        run.until { "Devices" in run.text() || "Continue without an account" in run.text() }
        if ("Devices" !in run.text()) run.click("Continue without an account")
        run.until { "Devices" in run.text() }
        run.click("Devices")
        run.until { runCatching { run.click("Settings") }.isSuccess }
        run.until { "Support" in run.text() }
        run.until { run.graph.chatActionPrincipal().accountId.isNotEmpty() }
        run.click("Support")
        run.until { "Question 26" in run.text() }
        // Scrolled up to the top, Load more brings the first question in above.
        run.until { run.nodes().firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) }?.action?.invoke(0) == true && "Load more" in run.text() }
        run.click("Load more")
        run.until { "Question 1" in run.text() }
        // The list stays where it is: only a row added at the end follows it down.
        val settled = System.currentTimeMillis() + 1_000
        run.until { System.currentTimeMillis() > settled }
        assertTrue("Question 1" in run.text())
        assertFalse("Question 26" in run.text())
    }
}
