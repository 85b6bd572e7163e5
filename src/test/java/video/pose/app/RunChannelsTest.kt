package video.pose.app

import android.Manifest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer

/** The channels sheet while a run on this phone is unresolved: switching channels waits for the recording. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RunChannelsTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aChannelTappedDuringAnUnresolvedRunIsNotSelected() {
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Frames come as the looper's clock is idled: a recording animates without end.
        ShadowChoreographer.setPaused(true)
        run.signedOut()
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        talk.actions!!.createChannel("Court 1")
        run.until { talk.model.value.groups.any { it.name == "Court 1" && it.selected } }
        talk.actions!!.createChannel("Court 2")
        run.until { talk.model.value.groups.any { it.name == "Court 2" && it.selected } }
        // The store's selection follows the model's: Court 2, the one kept through the run.
        val selected = talk.model.value.groups.first { it.name == "Court 2" }.id
        run.until { run.call { chat.selectedGroup() } == selected }
        run.until { "Record" in run.text() || "Continue without an account" in run.text() }
        if ("Record" !in run.text()) run.click("Continue without an account")
        run.until { "Record" in run.text() }
        run.click("Record")
        run.until { "Multi-angle" in run.text() }
        run.click("Multi-angle")
        run.until { "Record with this phone" in run.text() }
        run.click("Record with this phone")
        run.until { run.graph.rider.value!!.view.value.canBegin }
        run.until { runCatching { tapRecord() }.isSuccess }
        run.until(30_000) { run.graph.rider.value!!.view.value.runUnresolved }
        val switcher = run.nodes().first { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { "Switch channel" in it } }
        checkNotNull(switcher.config[SemanticsActions.OnClick].action).invoke()
        run.until { "Finish the recording to switch channels" in run.text() }
        val other = talk.model.value.groups.first { it.id != selected }.name
        run.click(other)
        // The tap is taken up (the sheet would close on a switch) before the selection is read.
        run.until { true }
        assertEquals(selected, run.call { chat.selectedGroup() })
        check("Finish the recording to switch channels" in run.text())
    }

    /** Taps the record button (its REC is labelled as the Record tab is). */
    private fun tapRecord() {
        val button = run.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Record" } }
            .mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
            .first { it.config.getOrNull(SemanticsProperties.Role) == Role.Button }
        checkNotNull(button.config[SemanticsActions.OnClick].action).invoke()
    }
}
