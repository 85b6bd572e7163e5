package video.pose.app

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import video.pose.app.album.ClipKey
import video.pose.app.ui.media.MediaNav

/**
 * The Media tab's search over the channel open in Chat: its members as people chips, a custom date range, and a hit on a
 * take's words opening the take there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class MediaSearchTest {
    private val run = AppRun()

    @After fun stop() { MediaNav.inPublic = false; run.stop() }

    /** As AppRun.turning, laying the screen out as a draw would (the results are a lazy list). */
    private fun step(done: () -> Boolean) = run.turning {
        run.layOut()
        done()
    }

    private fun shown() = run.text().any { it.endsWith(" moments") }
    private fun none() = run.text().any { it.startsWith("No results") }

    /** Picks [day] in the date picker the range dialog's [button] opens. */
    private fun pick(button: String, day: LocalDate) {
        run.click(run.text().first { it.startsWith("$button · ") })
        run.turning { ShadowDialog.getLatestDialog() is DatePickerDialog && ShadowDialog.getLatestDialog().isShowing }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        run.turning { !ShadowDialog.getLatestDialog().isShowing }
    }

    /** Custom, the range [from]..[to], Confirm. */
    private fun range(chip: String, from: LocalDate, to: LocalDate) {
        run.click(chip)
        run.turning { "Confirm" in run.text() }
        pick("Start date", from)
        pick("End date", to)
        run.click("Confirm")
        run.turning { "Confirm" !in run.text() }
    }

    @Test fun aHitOnATakesWordsOpensItAtThatMomentWithTheWordsShown() {
        // The rider's run r1 (kept here), filed in cam1's channel open in Chat, with a mark's words at its third frame.
        val (me, cam) = run.riderRun(copied = true, decodable = true)
        val group = run.inCamChannel(cam)
        val c = URL(run.server.url + "/control/v4/state/objects").openConnection() as HttpURLConnection
        c.requestMethod = "PUT"
        c.setRequestProperty("Authorization", "Bearer $me")
        c.setRequestProperty("X-Pose-Run-Channel", group)
        c.setRequestProperty("Content-Type", "application/json")
        c.doOutput = true
        c.outputStream.use {
            it.write(("""{"key":{"writerDeviceId":"${run.graph.existingMount()!!.deviceId}","kind":"rider_plan","objectId":""" +
                """${Json.encodeToString("""{"sessionId":"s1","runId":"r1"}""")}},"version":1,"content":"{}"}""").encodeToByteArray())
        }
        check(c.responseCode == 200) { c.responseCode }
        val key = ClipKey("s1", "r1")
        val source = run.call { run.graph.albumParts!!.clips.open(key, "cam1") }!!.use { it.sources.single()!! }
        val pts = source.sourcePtsAtOrBeforeUs(66_700)!!
        val words = "Keep the racket low through the swing, then finish high over the shoulder for a clean backhand"
        run.call { run.graph.albumParts!!.marks.add(key, run.graph.existingMount()!!.deviceId, "cam1", "st1", pts, words, null) }
        run.until(30_000) { "clean backhand" in run.send("GET", "/media/v4/recordings/marks?after=0", me) }
        val connectivity = run.app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })

        // Media, Public, Search "backhand": the run is found by the mark's words; its hit line tapped, it opens in the player.
        run.until { "Media" in run.text() }
        run.click("Media")
        run.turning { "Public" in run.text() }
        run.click("Public")
        run.turning { "Search" in run.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        run.click("Search")
        run.turning { run.nodes().any { SemanticsActions.SetText in it.config } }
        run.type("backhand")
        step { shown() }
        step {
            // Tapped again while the results are redrawn, only while they show (the player shows the words too, untappable).
            if (shown()) run.text().firstOrNull { "clean backhand" in it }?.let(run::click)
            "Share & export" in run.text()
        }
        // The player stands at the mark's moment and shows the words the hit was found in (the server's snippet of them).
        val snippet = words.substring(words.indexOf("backhand") - 60)
        val at = source.localMs(pts / 1000 * 1000)!!.toFloat()
        step {
            snippet in run.text() && run.nodes().firstOrNull { "Seek" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
                ?.config?.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current == at
        }
    }

    @Test fun aSearchCoversTheOpenChannelAndFiltersByAMemberAndByDates() {
        // Channel "Court 1" of cam1's account, joined on this phone and open in Chat; cam1 imports a link into it.
        run.signedIn()
        // The phone is online (Robolectric's active network reports no capabilities by itself).
        val connectivity = run.app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val cam = Json.parseToJsonElement(run.send("POST", "/media/v4/devices", null, """{"owner":"cam1","publicKeySpki":"spki-cam1"}""".encodeToByteArray()))
            .jsonObject["token"]!!.jsonPrimitive.content
        val group = run.inCamChannel(cam)
        run.send("POST", "/media/v4/imports/links", cam, """{"channel":"$group","url":"${run.server.url}/health"}""".encodeToByteArray())
        val talk = run.graph.chat.value!!.openTalk()
        run.until { talk.model.value.members.any { it.device == "cam1" } }
        // A chip's name: the member's person, else the name the channel knows it by.
        val names = talk.model.value.members.associate { it.device to (it.person?.takeIf(String::isNotBlank) ?: it.name) }
        val member = names.getValue("cam1")
        val self = names.getValue(run.graph.existingMount()!!.deviceId)

        // Media, Public, Search: the imported run ("health", filed in the channel) is found.
        run.until { "Media" in run.text() }
        run.click("Media")
        run.turning { "Public" in run.text() }
        run.click("Public")
        run.turning { "Search" in run.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        run.click("Search")
        run.turning { run.nodes().any { SemanticsActions.SetText in it.config } }
        run.type("health")
        step { shown() }

        // This phone's own member chip finds nothing of it; the member who imported it finds it.
        run.click(self)
        step { none() }
        run.click(member)
        step { shown() }

        // A custom range before it was made finds nothing; one around today finds it again.
        val today = LocalDate.now()
        range("Custom", LocalDate.of(2020, 1, 1), LocalDate.of(2020, 1, 2))
        step { none() }
        range(run.text().first { " – " in it }, today.minusDays(1), today.plusDays(1))
        step { shown() }
    }

    @Test fun theOpenChannelsFoldersAreFoundByPartOfTheirNamesOnlineAndOfflineAndATakeWithTheServerDown() {
        // A take kept on this phone, and cam1's channel joined here, where cam1 files two folders.
        val (_, cam) = run.riderRun(copied = true)
        val connectivity = run.app.getSystemService(ConnectivityManager::class.java)!!
        fun online(up: Boolean) = shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { if (up) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        online(true)
        val group = run.inCamChannel(cam)
        for ((id, name) in listOf("d1" to "Pruning Drills", "d2" to "Harvest Lines")) run.send("POST", "/media/v4/library/$group/ops", cam,
            """{"v":"library-v1","ops":[{"opId":"$id","kind":"folder.create","id":"fld_00000000000000$id","name":"$name"}]}""".encodeToByteArray())
        run.call { run.graph.library().sync() }
        val clips = run.graph.albumParts!!.clips.clips
        run.until { clips.value.any { it.key == ClipKey("s1", "r1") } }
        run.until { "Media" in run.text() }
        run.click("Media")
        /** Public's Search, then [query]: [found] shows [times] (a folder's name beside its chip). */
        fun search(query: String, found: String, times: Int = 2) {
            run.turning { "Public" in run.text() }
            run.click("Public")
            run.turning { "Search" in run.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
            run.click("Search")
            // A folder's chip shows once the channel's library is read.
            run.turning { run.nodes().any { SemanticsActions.SetText in it.config } && (times == 1 || found in run.text()) }
            run.type(query)
            step { run.text().count { it == found } == times }
        }
        // Part of each folder's name finds it, online and offline; opened, search closes on the channel's review.
        for ((up, query, folder) in listOf(Triple(true, "prun", "Pruning Drills"), Triple(true, "harv", "Harvest Lines"), Triple(false, "drill", "Pruning Drills"))) {
            online(up)
            search(query, folder)
            run.clickLast(folder)
            run.turning { !MediaNav.inPublic && run.nodes().none { SemanticsActions.SetText in it.config } && folder in run.text() }
        }
        // With the network up and the server out of reach, the search fails and still shows the take named on this phone.
        online(true)
        // The take's title as the album names it now (its first name, the copy kept here, gives way once its run is read).
        val title = clips.value.single { it.key == ClipKey("s1", "r1") }.title
        run.server.down()
        search(title, title, times = 1)
        step { "Search failed" in run.text() }
        run.server.up()
    }
}
