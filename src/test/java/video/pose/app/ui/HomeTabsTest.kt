package video.pose.app.ui

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.account.loggedIn
import video.pose.app.ui.people.LocalTime
import video.pose.app.chat.join
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import video.pose.app.ui.settings.AdvancedReveal
import video.pose.app.ui.settings.processAdvancedReveal
import java.util.Locale

/** Home's tabs, as the started app joins them: tapping a tab shows that tab's own screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class HomeTabsTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun theSummaryTabShowsTheSummariesOfAGroup() {
        run.launch()
        run.until { "Summary" in run.text() }
        run.click("Summary")
        // No group is chosen at a first start, so the tab asks for one.
        run.until { "Pick a group to see its summaries" in run.text() }
    }

    @Test fun signingInFromTheDevicesTabOpensTheLoginScreen() {
        run.launch()
        run.until { "Devices" in run.text() }
        run.click("Devices")
        run.until { "Sign in" in run.text() }
        run.click("Sign in")
        run.until { "Continue without an account" in run.text() }
    }

    @Test fun theChannelBarOpensTheChannelsSheet() {
        val activity = run.launch()
        run.until { "Summary" in run.text() }
        run.click("Summary")
        run.until { "Pick a group to see its summaries" in run.text() }
        // The channel bar is one tap target, announced by its description.
        clickDescribed(activity, "Switch channel")
        // Signed out, the sheet offers joining a channel and signing in to create one.
        run.until { "Join a Channel" in run.text() && "Log in to create a channel" in run.text() }
    }

    @Test fun theRecordTabShowsTheRecordScreen() {
        val activity = run.launch()
        run.until { "Record" in run.text() }
        run.click("Record")
        // This phone's own camera, with the page's source choice over it.
        stepUntil(activity) { "This device" in run.text() && "Screen + Camera" in run.text() }
    }

    @Test fun theRecordTabsWarningListsBatteryOptimisationWhoseActionAsksTheSystem() {
        val activity = run.launch()
        run.until { "Record" in run.text() }
        run.click("Record")
        // Robolectric's power manager optimises every app, so the warning sign counts it.
        stepUntil(activity) { described(activity).any { it.endsWith("to check") } }
        clickDescribed(activity, "to check")
        stepUntil(activity) { "Allow background running" in run.text() }
        run.click("Allow background running")
        stepUntil(activity) { shadowOf(run.app).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(run.app).nextStartedActivity.action)
    }

    @Test fun theMediaTabShowsThePublicCellOverTheAlbum() {
        val activity = run.launch()
        run.until { "Media" in run.text() }
        check("Public" !in run.text())
        run.click("Media")
        // The public library's cell over the album, which has no recordings at a first start.
        stepUntil(activity) { "Public" in run.text() && "Your recordings will appear here after you press REC." in run.text() }
    }

    @Test fun theChatTabOffersJoiningAChannelWhenThereIsNone() {
        val activity = run.launch()
        run.until { "Chat" in run.text() }
        run.click("Chat")
        stepUntil(activity) { "No Channels" in run.text() && "Join a Channel" in run.text() }
        run.click("Join a Channel")
        stepUntil(activity) { "Scan QR Code" in run.text() }
    }

    @Test fun theSettingsIconOpensSettings() {
        val activity = run.launch()
        run.until { "Devices" in run.text() }
        run.click("Devices")
        run.until { "Sign in" in run.text() }
        clickDescribed(activity, "Settings")
        stepUntil(activity) { "This phone" in run.text() && "Recording" in run.text() }
    }

    @Test fun myTargetsInSettingsOpensTheTargetList() {
        run.enrolled()
        run.graph.appSettings.setGuestMode(true)
        val activity = run.launch()
        run.until { "Devices" in run.text() }
        run.click("Devices")
        run.until { "Sign in" in run.text() }
        // The three taps on the settings title that reveal About & advanced, as its tap handler counts them.
        repeat(AdvancedReveal.TAPS) { processAdvancedReveal.titleTapped(1_000L) }
        clickDescribed(activity, "Settings")
        stepUntil(activity) { "About & advanced" in run.text() }
        run.click("About & advanced")
        stepUntil(activity) { "My targets" in run.text() }
        run.click("My targets")
        stepUntil(activity) { "Target list" in run.text() && "No targets yet. Add a target picture first." in run.text() }
    }

    @Test fun licencesInSettingsListTheProjectsWithRNNoisesText() {
        run.enrolled()
        run.graph.appSettings.setGuestMode(true)
        val activity = run.launch()
        run.until { "Devices" in run.text() }
        run.click("Devices")
        repeat(AdvancedReveal.TAPS) { processAdvancedReveal.titleTapped(1_000L) }
        clickDescribed(activity, "Settings")
        stepUntil(activity) { "About & advanced" in run.text() }
        run.click("About & advanced")
        stepUntil(activity) { "Licences" in run.text() }
        run.click("Licences")
        // The licence text ships in res/raw and is read when the screen shows.
        stepUntil(activity) { "Sentry Android SDK" in run.text() && run.text().any { it.startsWith("RNNoise is distributed under") } }
    }

    @Test fun scanningAQrCodeFromTheChannelsSheetOpensTheScanner() {
        val activity = run.launch()
        run.until { "Summary" in run.text() }
        run.click("Summary")
        run.until { "Pick a group to see its summaries" in run.text() }
        clickDescribed(activity, "Switch channel")
        run.until { "Join a Channel" in run.text() }
        run.click("Join a Channel")
        run.until { "Scan QR Code" in run.text() }
        run.click("Scan QR Code")
        // No camera permission is granted yet: the scanner asks for it.
        stepUntil(activity) { "Camera permission needed" in run.text() && "Allow camera" in run.text() }
    }

    @Test fun loggingOutInSettingsSignsThePhoneOut() {
        val activity = run.signedIn("lu@example.com")
        run.until { "Devices" in run.text() }
        run.click("Devices")
        clickDescribed(activity, "Settings")
        stepUntil(activity) { "Account" in run.text() }
        run.click("Account")
        stepUntil(activity) { "Log out of this phone" in run.text() }
        run.click("Log out of this phone")
        stepUntil(activity) { "Log out" in run.text() }
        run.click("Log out")
        stepUntil(activity) { !run.graph.account.state.value.loggedIn }
        stepUntil(activity) { "Not logged in" in run.text() }
    }

    @Test fun membersOnTheDevicesTabOpenTheChannelsMembers() {
        // A signed-in phone in cam1's channel.
        val (_, cam) = run.riderRun()
        run.inCamChannel(cam)
        run.until { "Devices" in run.text() }
        run.click("Devices")
        run.until { "Members" in run.text() }
        run.click("Members")
        run.until { run.text().any { it.startsWith("Members (") } }
    }

    @Test fun aMemberLastSeenAlmostSixMinutesAgoTurnsFromOnlineOnTheDevicesTabWithNothingElseDone() {
        // cam1's phone last read its channel's feed 5 min 40 s ago (as its polls leave its profile on the server).
        val (_, cam) = run.riderRun()
        run.server.chat.profile("cam1").seen = System.currentTimeMillis() - 340_000
        run.inCamChannel(cam)
        run.until { "Devices" in run.text() }
        run.click("Devices")
        // Online over the internet while the sighting is recent; then, with nothing else done, offline.
        run.until { "Internet" in run.text() }
        run.until(45_000) { "Internet" !in run.text() && run.text().any { it.startsWith("Offline (") } }
    }

    @Test fun aMembersLocalTimeOnTheDevicesTabMovesWithTheMinute() {
        // cam1 shares its zone, then makes the channel this phone joins.
        val (_, cam) = run.riderRun()
        run.send("POST", "/media/v4/chat/locale", cam, """{"tz":"Asia/Tokyo"}""".encodeToByteArray())
        run.inCamChannel(cam)
        run.until { "Devices" in run.text() }
        run.click("Devices")
        run.until { run.text().any { it.startsWith("Offline (") } }
        run.click(run.text().first { it.startsWith("Offline (") })
        fun tokyo() = LocalTime.time("Asia/Tokyo", System.currentTimeMillis(), Locale.getDefault())!!
        run.until { tokyo() in run.text() }
        // With nothing else done, the next minute shows.
        val shown = tokyo()
        run.until(75_000) { tokyo() != shown && tokyo() in run.text() }
    }

    @Test fun theDevicesTabNamesTheChannelMembersPhonesAsTheyPublishedThem() {
        // Bob's channel Court 1, which Carol joined; each published a phone name.
        fun post(token: String?, path: String, body: String) = run.send("POST", "/media/v4$path", token, body.encodeToByteArray())
        fun device(owner: String) = Json.parseToJsonElement(post(null, "/devices", """{"owner":"$owner","publicKeySpki":"k"}"""))
            .jsonObject["token"]!!.jsonPrimitive.content
        val bob = device("dev_bob")
        val carol = device("dev_carol")
        val group = Json.parseToJsonElement(post(bob, "/chat/groups", """{"name":"Court 1","requestId":"r1"}""")).jsonObject["group"]!!.jsonPrimitive.content
        val code = Json.parseToJsonElement(post(bob, "/chat/invite", """{"group":"$group"}""")).jsonObject["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        post(carol, "/chat/join", """{"code":"$code"}""")
        post(bob, "/chat/phone", """{"name":"Bob's phone","model":"Pixel 8"}""")
        post(carol, "/chat/phone", """{"name":"Carol's phone","model":"Galaxy S24"}""")
        // This phone joins it from talk; the Devices tab names both members' phones.
        run.enrolled()
        run.call { join(run.graph.chat.value!!.openTalk(), code) }
        run.until { "Devices" in run.text() }
        run.click("Devices")
        run.until { "Offline (2)" in run.text() }
        run.click("Offline (2)")
        run.until { "Bob's phone" in run.text() && "Carol's phone" in run.text() }
    }

    /**
     * As [AppRun.until], a task at a time: these screens animate without end, and idling the looper's clock
     * never settles while each frame asks for the next.
     */
    private fun stepUntil(activity: android.app.Activity, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()} ${described(activity)}" }
            Snapshot.sendApplyNotifications()
            repeat(20) { shadowOf(Looper.getMainLooper()).runOneTask() }
            roots(activity).forEach { it.measureAndLayoutForTest() }
        }
    }

    private fun roots(activity: android.app.Activity) =
        generateSequence(listOf<View>(activity.window.decorView)) { level ->
            level.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<ViewRootForTest>().toList()

    private fun described(activity: android.app.Activity) = roots(activity).flatMap { it.semanticsOwner.getAllSemanticsNodes(false) }
        .flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** Taps the control announced by [description] (an icon with no text). */
    private fun clickDescribed(activity: android.app.Activity, description: String) {
        val node = roots(activity).flatMap { it.semanticsOwner.getAllSemanticsNodes(false) }
            .first { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { description in it } }
        checkNotNull(node.config[SemanticsActions.OnClick].action).invoke()
    }
}
