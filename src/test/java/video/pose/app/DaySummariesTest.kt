/*
 * Tests the Summary tab's day summaries for a channel that another member fills through ServerSeed
 * on the same test server. summaryTab seeds the messages, enrols this phone, joins the channel by
 * the seed's invite and waits until that group is selected in Talk. Only then does it launch the
 * app and open the Summary tab. Each test then drives the page by its visible text, waiting for
 * each change, because the page updates asynchronously.
 */
package video.pose.app

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import video.pose.app.chat.join
import video.pose.app.summary.ServerSeed

/** The day summaries of a joined channel from the app's Summary tab, with the summaries AppGraph starts beside Talk. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class DaySummariesTest {
    private val run = AppRun()
    private val seed = ServerSeed(run.server.url)

    @After fun stop() = run.stop()

    /** Another member's channel with [texts], joined on this phone and shown in the Summary tab. */
    private fun summaryTab(vararg texts: String) {
        // The messages are said before this phone joins, so the channel already holds them when
        // the summary is first generated.
        seed.say(*texts)
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val talk = run.graph.chat.value!!.openTalk()
        run.call { join(talk, seed.invite()) }
        // Launching waits for the seeded group to be both listed and selected in Talk's model.
        run.until { talk.model.value.groups.any { it.id == seed.group && it.selected } }
        // Frames come as the looper's clock is idled, not at once: the page animates while it summarizes.
        ShadowChoreographer.setPaused(true)
        run.launch()
        run.until { "Summary" in run.text() || "Continue without an account" in run.text() }
        // The launch may first show the account choice; it is passed without an account only when
        // Summary is not already on screen.
        if ("Summary" !in run.text()) run.click("Continue without an account")
        run.until { "Summary" in run.text() }
        run.click("Summary")
    }

    /**
     * Matches by how a text ends, so a line only has to end with the count, e.g. "… 3 messages
     * from 1 person".
     */
    private fun shows(end: String) = run.text().any { it.endsWith(end) }

    @Test fun readRegenerateRestoreShareAndStopSharing() {
        summaryTab("Warm-up at nine", "Serve drills after", "Match at noon")
        run.until { "Generate" in run.text() }
        run.click("Generate")
        // Three messages, all from the one seeded member, give "3 messages from 1 person".
        run.until { shows("3 messages from 1 person") }

        // A fourth message said after the first summary is what Update then counts: 4 messages.
        seed.say("Rain stopped play")
        run.click("Summary options")
        run.until { "Update" in run.text() }
        run.click("Update")
        run.until { shows("4 messages from 1 person") }

        run.click("Summary options")
        run.until { "History" in run.text() }
        run.click("History")
        run.until { "Current" in run.text() }
        // Taps the last History entry with " · " in its text; restoring it brings back the
        // 3-message summary.
        run.click(run.text().last { " · " in it })
        run.until { "Restore" in run.text() }
        run.click("Restore")
        run.until { shows("3 messages from 1 person") }

        run.click("Summary options")
        run.until { "Share" in run.text() }
        run.click("Share")
        run.until { "Link" in run.text() }
        run.click("Link")
        run.until { "Link" !in run.text() }
        // Shared at the server: the sheet, opened again, offers to stop.
        run.click("Summary options")
        run.until { "Share" in run.text() }
        run.click("Share")
        run.until { "Stop sharing" in run.text() }
        run.click("Stop sharing")
        // Stopping is confirmed by a toast, not by screen text, so the wait reads ShadowToast.
        run.until { ShadowToast.getTextOfLatestToast() == "Sharing stopped" }
    }

    @Test fun askTheAssistantAndUndoItsCard() {
        summaryTab("Serve drills at nine", "Lunch break", "More serve practice later")
        run.until { "Ask or edit…" in run.text() }
        run.click("Ask or edit…")
        // Typing is retried until it stops throwing, since the field may not be ready just after
        // the tap.
        run.until { runCatching { run.type("When did we practise the serve?") }.isSuccess }
        run.until { "Ask or edit…" !in run.text() }
        run.click("Send")
        // Two of the three seeded messages mention the serve, hence "2 of 3 messages mention".
        run.until { run.text().any { "2 of 3 messages mention" in it } }
        // This second send is an edit rather than a question, and its card is the one offering
        // Undo.
        run.type("Remember that serves start at nine")
        run.until { "Ask or edit…" !in run.text() }
        run.click("Send")
        run.until { "Undo" in run.text() }
        run.click("Undo")
        run.until { run.text().any { it.startsWith("Undone") } }
    }
}
