package video.pose.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.chat.join
import video.pose.app.summary.ServerSeed

/** The day summary of a channel, made from the app's Summary tab with the summaries AppGraph starts beside Talk. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class DaySummaryTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun theSummaryTabMakesTheDaySummaryOfTheJoinedChannel() {
        val seed = ServerSeed(run.server.url)
        seed.say("Warm-up at nine", "Serve drills after", "Match at noon")
        val c = URL(run.server.url + "/media/v4/chat/invite").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.setRequestProperty("Authorization", "Bearer ${seed.token}")
        c.doOutput = true
        c.outputStream.use { it.write("""{"group":"${seed.group}"}""".encodeToByteArray()) }
        val invite = (Json.parseToJsonElement(c.inputStream.readBytes().decodeToString()) as JsonObject)["invite"]!!.jsonObject
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        run.call { join(run.graph.chat.value!!.openTalk(), invite["code"]!!.jsonPrimitive.content) }
        val talk = run.graph.chat.value!!.openTalk()
        run.until { talk.model.value.groups.any { it.id == seed.group && it.selected } }
        run.click("Summary")
        run.until { "Generate" in run.text() }
        run.click("Generate")
        run.until { run.text().any { it.endsWith("3 messages from 1 person") } }
    }
}
