package video.pose.app.ui.summary

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.app.AppRun
import video.pose.app.summary.DaySummariesSurface
import video.pose.app.summary.ServerSeed
import video.pose.app.ui.talk.TalkGroup
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.talk.TalkRole
import video.pose.stubs.server.PoseBackend

/** The summary tab of a selected channel: its Generate button makes the day's summary; its Ask pill asks the assistant about the day. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SummaryTabJobTest {
    init { AppRun.freshComposeFrames() }

    private val server = PoseBackend.start(port = 0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @After fun stop() {
        scope.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    @Test fun generateTheDaySummaryFromTheTab() {
        val seed = ServerSeed(server.url)
        seed.say("Warm-up at nine", "Serve drills after", "Match at noon")
        val decor = open(seed)
        awaitNode(decor, "Generate", ::enabled).click()
        awaitNode(decor, "3 messages from 1 person")
    }

    @Test fun askTheAssistantFromTheTab() {
        val seed = ServerSeed(server.url)
        seed.say("Serve drills at nine", "Lunch break", "More serve practice later")
        val decor = open(seed)
        awaitNode(decor, "Ask or edit…", ::enabled).click()
        awaitNode(decor, "Ask or edit…") { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText]
            .action!!(AnnotatedString("When did we practise the serve?"))
        awaitNode(decor, "Send", ::enabled).click()
        awaitNode(decor, "2 of 3 messages mention")
    }

    /** The summary tab of the seeded channel, selected, shown in an activity; answers its window's root view. */
    private fun open(seed: ServerSeed): View {
        val surface = DaySummariesSurface.http({ true }, server.url + "/media/v4", { seed.token }, scope,
            MutableStateFlow("original"), MutableStateFlow("en"), {}, {}, emptyFlow(),
            RuntimeEnvironment.getApplication().getSharedPreferences("summary", 0), { seed.group }, { "principal" })
        val talk = TalkModel(groups = listOf(TalkGroup(seed.group, "Court 1", TalkRole.ACCOUNT, selected = true, hasNew = false, own = true)))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SummaryTab(surface, talk, summaryLabels(emptyList(), emptyList(), emptyList()), SummaryDoors(), {}, {})
        }
        return activity.window.decorView
    }

    private fun enabled(n: SemanticsNode) = SemanticsActions.OnClick in n.config && SemanticsProperties.Disabled !in n.config

    private fun SemanticsNode.click() = config[SemanticsActions.OnClick].action!!()

    /** Runs the main looper and its frames until a node whose text or label holds [text] (and passes [also]) shows, for at most 10 s. */
    private fun awaitNode(decor: View, text: String, also: (SemanticsNode) -> Boolean = { true }): SemanticsNode {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Robolectric draws nothing, so the layout that a draw would run is run here.
            root(decor)?.measureAndLayoutForTest()
            root(decor)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true)
                ?.firstOrNull { n ->
                    (n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } ||
                        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { text in it }) && also(n)
                }
                ?.let { return it }
            check(System.currentTimeMillis() < end) { "no node with $text" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    private fun root(v: View): RootForTest? = v as? RootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::root)
}
