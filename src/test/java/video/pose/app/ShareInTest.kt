/*
 * Launches MainActivity with intents as other apps send them and checks what it keeps. Shared
 * video streams go to the import intake's pending list. A folder link on a signed-out phone puts
 * it in guest mode, lands on Home, and is then taken by the join screen.
 */
package video.pose.app

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.chat.ChannelLinkRequests

/** What other apps hand to MainActivity: shared videos and links. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ShareInTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun sharedVideosWaitForTheImportAndOnlyContentStreamsAreTaken() {
        // The middle stream is a file URI, so only the two content URIs should reach the intake,
        // in their original order.
        val clips = arrayListOf(Uri.parse("content://photos/1"), Uri.parse("file:///sdcard/2.mp4"), Uri.parse("content://photos/3"))
        run.launch(Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, clips))
        // Checked right after launch with no wait, so the intake's pending list is already filled
        // from the launch intent.
        assertEquals(listOf(clips[0], clips[2]), run.graph.importIntake.pending.value)
    }

    @Test fun aSharedFolderLinkOpensASignedOutPhoneOnHomeWithTheLinkStaged() {
        val link = "https://pose.video/media/f/fld_0123456789abcdef"
        // signedOut starts the activity on the link with no account on the phone.
        run.signedOut(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        run.until { run.text().containsAll(listOf("Devices", "Record", "Media")) }
        // Opening the link while signed out turns guest mode on.
        assertTrue(run.graph.appSettings.guestMode.value)
        // The staged folder link opens the join screen on it, which takes it.
        run.until { "Join a channel" in run.text() }
        // Once the join screen has taken the staged link, nothing is left pending.
        assertNull(ChannelLinkRequests.pending.value)
    }
}
