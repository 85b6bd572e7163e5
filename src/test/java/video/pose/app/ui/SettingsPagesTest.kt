/*
 * Drives the started app under Robolectric through Settings' pages and checks that each choice
 * reaches what reads it: app settings, the window's flags, theme resolution, stored face
 * preferences, the voice filter, server-side call preferences, the account and the app's exit.
 * Most tests go through openPage, which starts a guest on the Devices tab, opens the settings icon
 * and then the named row, and then click and wait with stepUntil. stepUntil runs a bounded batch
 * of main-looper tasks per round and lays out every Compose root found under the decor view,
 * because these screens keep asking for frames and never idle. tapTitle instead searches every
 * window's root view through WindowManagerGlobal, so it also reaches the settings sheet's title.
 * Each test is torn down by stopping the run and putting the global language and theme choices
 * back.
 */
package video.pose.app.ui

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import video.pose.app.ui.settings.SettingsTitleTag
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import android.view.WindowManager
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.account.AccountState
import video.pose.app.album.AutoDownload
import video.pose.core.i18n.Langs
import video.pose.app.media.VoiceDenoise
import video.pose.app.ui.album.FacePreferences

/** Settings' pages, as the started app joins them: a choice made on a page reaches what reads it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingsPagesTest {
    /**
     * One AppRun per test instance; every helper below clicks, reads text and reads the app graph
     * through it.
     */
    private val run = AppRun()

    /**
     * AppLanguage.choice and AppThemeState.choice are globals that outlive the run, so without
     * this reset a test that picks Chinese or Dark would leak its choice into the next test.
     */
    @After fun stop() {
        run.stop()
        AppLanguage.choice = null
        AppThemeState.choice = AppTheme.DEFAULT
    }

    @Test fun chineseChosenOnTheLanguagePageTurnsTheHomeTabsChinese() {
        // The language row is listed by its native name, so the page counts as open once the
        // zh-Hans native name shows.
        val activity = openPage("Language", Langs.native("zh-Hans"))
        run.click(Langs.native("zh-Hans"))
        // The open screen redraws in the chosen language without a restart; the launch that
        // follows then checks home in the new language.
        stepUntil(activity) { "本机" in run.text() }
        // At the next start, home's tabs are Chinese.
        run.launch()
        // containsAll needs both tab labels, not just one of them.
        run.until { run.text().containsAll(listOf("设备", "聊天")) }
    }

    @Test fun theDarkThemeChosenInSettingsIsDrawnAndKept() {
        // A null row means the Dark choice sits on the settings sheet itself, so openPage only
        // waits for "Dark" to show.
        val activity = openPage(null, "Dark")
        // Dark must not already resolve before the click, or the wait below would pass without the
        // click doing anything.
        check(!resolvesDark(AppThemeState.choice, activity.resources))
        run.click("Dark")
        // resolvesDark reads the global AppThemeState.choice, while the next check reads the
        // stored setting, so the choice is proven both drawn and kept.
        stepUntil(activity) { resolvesDark(AppThemeState.choice, activity.resources) }
        check(run.graph.appSettings.appTheme.value == AppTheme.DARK)
    }

    @Test fun keepScreenOnOnThePhonePageHoldsTheWindowAwake() {
        val activity = openPage("This phone", "Keep screen on")
        // `and` binds tighter than `==`, so this reads (flags and FLAG_KEEP_SCREEN_ON) == 0: the
        // bit must be clear before the switch is turned on.
        check(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        run.click("Keep screen on")
        stepUntil(activity) { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
    }

    @Test fun theBackgroundSwitchOnThePhonePageAsksForTheDisclosureThere() {
        val activity = openPage("This phone", "Available in background")
        // Starts undisclosed, so the click has to go through the disclosure prompt first.
        check(!run.graph.appSettings.disclosed())
        run.click("Available in background")
        stepUntil(activity) { "Continue to system setting" in run.text() }
        run.click("Continue to system setting")
        // Both must hold: the disclosure is recorded and the prompt is gone.
        stepUntil(activity) { run.graph.appSettings.disclosed() && "Continue to system setting" !in run.text() }
        // The switch's row still shows, so the flow stayed on the phone page.
        check("Available in background" in run.text())
    }

    @Test fun theFaceQualityChosenOnTheRecordingPageIsStored() {
        val activity = openPage("Recording", "Data saver 480p")
        run.click("Data saver 480p")
        // The check reads the quality through a FacePreferences built on the activity, not through
        // the page's UI.
        stepUntil(activity) { FacePreferences(activity).quality == "480p" }
    }

    @Test fun theDownloadPolicyChosenOnTheStoragePageIsKept() {
        val activity = openPage("Storage & offline", "Download new videos")
        // The policy must start at something other than OFF, so that clicking "Off" shows a
        // change.
        check(run.graph.appSettings.autoDownload.value != AutoDownload.OFF)
        run.click("Off")
        stepUntil(activity) { run.graph.appSettings.autoDownload.value == AutoDownload.OFF }
    }

    @Test fun videoCaptionsTurnedOffOnTheTranslationPageStayOff() {
        val activity = openPage("Captions & translation", "Video captions")
        // Captions start on, so clicking the row turns them off.
        check(run.graph.appSettings.captionsOn.value)
        run.click("Video captions")
        stepUntil(activity) { !run.graph.appSettings.captionsOn.value }
    }

    @Test fun theShutterRemoteTurnedOnOnTheControlsPageIsKept() {
        val activity = openPage("Controls & prompts", "Bluetooth shutter remote")
        // The starting value is read rather than assumed, so the test passes whichever way the
        // switch flips.
        val was = run.graph.appSettings.shutterRemote.value
        run.click("Bluetooth shutter remote")
        stepUntil(activity) { run.graph.appSettings.shutterRemote.value != was }
    }

    @Test fun noiseReductionTurnedOnTheChatPageReachesTheVoiceFilter() {
        val activity = openPage("Chat", "Noise reduction")
        val was = run.graph.appSettings.talkDenoise.value
        run.click("Noise reduction")
        // Both the global VoiceDenoise.enabled flag and the stored setting must flip to the
        // opposite of the starting value.
        stepUntil(activity) { VoiceDenoise.enabled == !was && run.graph.appSettings.talkDenoise.value == !was }
    }

    @Test fun silentCallsChosenOnTheCallsPageAreSavedAtTheServer() {
        val activity = openPage("Calls", "Silent notification")
        // The call preferences are waited for before the click, and the check reads the loaded
        // value's global mode.
        stepUntil(activity) { run.graph.calls.prefs.prefs.value != null }
        run.click("Silent notification")
        stepUntil(activity) { run.graph.calls.prefs.prefs.value?.global?.mode == "silent" }
    }

    @Test fun aNamePasswordAndUsernameSetOnTheAccountPageReachTheAccount() {
        // The account page needs a signed-in user, so this test opens settings itself instead of
        // using openPage, which turns guest mode on.
        val activity = run.signedIn("lu@example.com")
        run.until { "Devices" in run.text() }
        run.click("Devices")
        // The settings entry is an icon with no text, so it is found by its content description.
        clickDescribed(activity, "Settings")
        stepUntil(activity) { "Controls & prompts" in run.text() }
        run.click("Account")
        stepUntil(activity) { "Add a name" in run.text() }
        run.click("Add a name")
        stepUntil(activity) { "Save" in run.text() }
        run.type("Lu")
        run.click("Save")
        stepUntil(activity) { "Name: Lu" in run.text() }
        run.click("Set a password")
        stepUntil(activity) { "New password" in run.text() }
        run.type("powder-day-1")
        run.click("Save")
        // Once a password is saved, the row reads "Change password" instead of "Set a password".
        stepUntil(activity) { "Change password" in run.text() }
        run.click("Choose a username")
        stepUntil(activity) { "Save" in run.text() }
        run.type("lu_rides")
        run.click("Save")
        stepUntil(activity) { "Username: @lu_rides" in run.text() }
        // The cast throws if the account is not Bound, which fails the test before the field
        // checks run.
        val bound = run.graph.account.state.value as AccountState.Bound
        check(bound.name == "Lu" && bound.hasPassword && bound.username == "lu_rides")
    }

    /** Settings > About > Quit (About shows after three taps on the title) quits through AppGraph.exit. */
    @Test fun quitOnTheAboutPageQuitsTheApp() {
        // "Exit app" is a row on the settings sheet itself, so its showing means the sheet is
        // open.
        val activity = openPage(null, "Exit app")
        // About shows only after three taps on the title.
        repeat(3) { tapTitle(); stepUntil(activity) { true } }
        stepUntil(activity) { "About & advanced" in run.text() }
        run.click("About & advanced")
        stepUntil(activity) { "Quit app" in run.text() }
        run.click("Quit app")
        stepUntil(activity) { "Quit" in run.text() }
        run.click("Quit")
        // Confirming Quit finishes the activity, and exitInFlight then shows that AppGraph's exit
        // has started.
        stepUntil(activity) { activity.isFinishing }
        check(run.graph.exitInFlight())
    }

    /** Settings > About > Developer shows the phone's status; its Reconnect Bluetooth row syncs the app's BLE session. */
    @Test fun theDeveloperPageReconnectsBluetooth() {
        val activity = openPage(null, "Exit app")
        repeat(3) { tapTitle(); stepUntil(activity) { true } }
        stepUntil(activity) { "About & advanced" in run.text() }
        run.click("About & advanced")
        stepUntil(activity) { "Developer" in run.text() }
        run.click("Developer")
        stepUntil(activity) { "Camera status" in run.text() && "Reconnect Bluetooth" in run.text() }
        run.click("Reconnect Bluetooth")
        // ShadowLog keeps what the app logged; a "PoseNearby" entry with "event=sync
        // reason=reconnect" shows that the row started a BLE sync.
        stepUntil(activity) { ShadowLog.getLogsForTag("PoseNearby").any { "event=sync reason=reconnect" in it.msg } }
    }

    /** Starts as a guest, opens settings from the Devices tab and then the page [row] (if any), until [shown] shows. */
    private fun openPage(row: String?, shown: String): android.app.Activity {
        run.enrolled()
        // Guest mode is set before launch, so the Devices tab shows "Sign in" rather than the
        // login gate.
        run.graph.appSettings.setGuestMode(true)
        val activity = run.launch()
        run.until { "Devices" in run.text() }
        run.click("Devices")
        run.until { "Sign in" in run.text() }
        clickDescribed(activity, "Settings")
        // The Devices tab shows "This phone" too: the sheet's own rows must be there first.
        stepUntil(activity) { "Controls & prompts" in run.text() && (row ?: shown) in run.text() }
        // Only clicked when a page row is given; with null the wanted control is on the sheet
        // itself.
        row?.let(run::click)
        stepUntil(activity) { shown in run.text() }
        return activity
    }

    /**
     * As [AppRun.until], a task at a time: these screens animate without end, and idling the looper's clock
     * never settles while each frame asks for the next.
     */
    private fun stepUntil(activity: android.app.Activity, done: () -> Boolean) {
        // A 15 s wall-clock deadline; on timeout the message lists the visible text and the
        // content descriptions, to show where the flow stopped.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()} ${described(activity)}" }
            // Pushes snapshot-state writes made outside composition to the recomposer, so the next
            // frame sees them.
            Snapshot.sendApplyNotifications()
            // A fixed 20 tasks per round instead of idling, which would never return while each
            // frame schedules the next.
            repeat(20) { shadowOf(Looper.getMainLooper()).runOneTask() }
            // Lays out every Compose root so the semantics tree, and so run.text(), reflect the
            // latest state before done() is asked again.
            roots(activity).forEach { it.measureAndLayoutForTest() }
        }
    }

    private fun roots(activity: android.app.Activity) = roots(activity.window.decorView)

    /**
     * Walks the view tree level by level: each level is the children of the previous level's
     * ViewGroups, and ifEmpty { null } ends the sequence at the first level with no children; only
     * Compose roots are kept.
     */
    private fun roots(window: View) =
        generateSequence(listOf(window)) { level ->
            level.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<ViewRootForTest>().toList()

    /**
     * Collects the content descriptions of all unmerged semantics nodes, for the timeout message
     * only.
     */
    private fun described(activity: android.app.Activity) = roots(activity).flatMap { it.semanticsOwner.getAllSemanticsNodes(false) }
        .flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** Taps the settings title as a finger does (its taps are read from the pointer, not from semantics). */
    @Suppress("UNCHECKED_CAST")
    private fun tapTitle() {
        // WindowManagerGlobal's mViews holds the root view of every window in the process,
        // including sheets that are not under the activity's decor view.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        // firstNotNullOf throws if no window has a node tagged SettingsTitleTag, so a missing
        // title fails the test here.
        val (root, title) = windows.flatMap(::roots).firstNotNullOf { r ->
            r.semanticsOwner.getAllSemanticsNodes(false).firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == SettingsTitleTag }?.let { r to it }
        }
        // The sheet may still be sliding in: lay out what the last frames wrote (as the touch's own dispatch
        // would) before reading where the title is, or the tap lands on the row now under that spot.
        Snapshot.sendApplyNotifications()
        root.measureAndLayoutForTest()
        // The centre of the title in the root's coordinates, the same space the root view's
        // dispatchTouchEvent reads.
        val at = title.boundsInRoot.center
        val now = SystemClock.uptimeMillis()
        // DOWN and UP share one timestamp and one point, so the pair counts as a tap and never a
        // long press.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            root.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.x, at.y, 0))
        }
    }

    /** Taps the control announced by [description] (an icon with no text). */
    private fun clickDescribed(activity: android.app.Activity, description: String) {
        // Matches on a substring of any content description, and first() throws when nothing
        // matches.
        val node = roots(activity).flatMap { it.semanticsOwner.getAllSemanticsNodes(false) }
            .first { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { description in it } }
        // Calls the node's OnClick action through semantics instead of sending a touch; the
        // checkNotNull fails if the node's click has no action.
        checkNotNull(node.config[SemanticsActions.OnClick].action).invoke()
    }
}
