package video.pose.app.summary

import android.app.Application
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.stubs.server.PoseBackend

/**
 * The day summaries of a channel against the replacement server, through the surface AppGraph builds:
 * read the day, make and regenerate its summary (with the undo offer), restore the first version from
 * the history, share the day and stop sharing it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DaySummariesJobTest {
    private val server = PoseBackend.start(port = 0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @After fun stop() {
        // The cancelled calls unwind on the main looper, releasing the HTTP lanes every test shares.
        scope.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    private val seed = ServerSeed(server.url)
    private val surface = DaySummariesSurface.http({ true }, server.url + "/media/v4", { seed.token }, scope,
        MutableStateFlow("original"), MutableStateFlow("en"), {}, {}, emptyFlow(),
        RuntimeEnvironment.getApplication().getSharedPreferences("summary", 0), { seed.group }, { "principal" })

    @Test fun readRegenerateRestoreShareAndStopSharing() {
        seed.say("Warm-up at nine", "Serve drills after", "Match at noon")
        val tab = surface.controller
        val chat = surface.chat!!
        surface.shown(seed.group)
        until { tab.state.value.presentation.view == DaySummaryView.NOT_MADE }

        tab.update()
        until { tab.state.value.presentation.page != null }
        val first = tab.state.value.presentation.page!!
        assertTrue(first.content.title, first.content.title.endsWith("3 messages from 1 person"))

        seed.say("Rain stopped play")
        tab.update()
        until { tab.state.value.presentation.page?.version.let { it != null && it != first.version } }
        assertTrue(tab.state.value.presentation.page!!.content.title.endsWith("4 messages from 1 person"))
        assertEquals(SummaryUndo.Kind.REGENERATED, chat.state.value.undo?.kind)

        val day = tab.state.value.day!!
        chat.history(day.startMs)
        until { chat.state.value.history?.versions?.size == 2 }
        chat.restore(chat.state.value.history!!.versions.single { it.version == first.version })
        until { chat.state.value.undo?.kind == SummaryUndo.Kind.RESTORED }
        until { tab.state.value.presentation.page?.content?.title == first.content.title }
        assertTrue(tab.state.value.presentation.page!!.edited)

        val share = surface.share!!
        runBlocking {
            val link = (share.share(seed.group, day.startMs) as SummaryShareFetch.Answer).value
            assertEquals(link.url, (share.status(seed.group, day.startMs) as SummaryShareFetch.Answer).value.link?.url)
            assertEquals(SummaryShareFetch.Answer(true), share.stop(seed.group, day.startMs))
            assertNull((share.status(seed.group, day.startMs) as SummaryShareFetch.Answer).value.link)
        }
    }

    @Test fun askTheAssistantAboutTheDayAndUndoItsCard() {
        seed.say("Serve drills at nine", "Lunch break", "More serve practice later")
        surface.shown(seed.group)
        until { surface.controller.state.value.presentation.view == DaySummaryView.NOT_MADE }
        val chat = surface.chat!!
        chat.open()
        until { chat.state.value.loaded }
        chat.send("When did we practise the serve?")
        until { !chat.state.value.streaming }
        val answer = chat.state.value.turns.last()
        assertEquals(ChatTurnState.COMPLETED, answer.state)
        assertTrue(answer.text, answer.text.contains("2 of 3 messages mention"))
        chat.read()
        until { chat.state.value.turns.map { it.role } == listOf(ChatRole.USER, ChatRole.ASSISTANT) && !chat.state.value.loading }

        // The assistant's card for a fact to remember, then the card's undo.
        chat.send("Remember that serves start at nine")
        until { !chat.state.value.streaming && chat.state.value.turns.last().actions.isNotEmpty() }
        val card = chat.state.value.turns.last().actions.single()
        assertEquals(ActionCard.FACT_REMEMBERED to CardState.DONE, card.titleKey to card.state)
        chat.undo(card)
        until { chat.state.value.turns.flatMap { it.actions }.any { it.id == card.id && it.state == CardState.UNDONE } }
    }
}
