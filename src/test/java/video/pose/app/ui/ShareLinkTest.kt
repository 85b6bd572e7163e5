/*
 * Checks that the app's share link for a run is built from the invite link of the channel open in
 * Talk. The account is refreshed so the chat exists, a channel is created and selected, and once
 * ShareLinks.reader is published a RUN target gives the channel's link plus "/v/" and the run's
 * id.
 */
package video.pose.app.ui

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.refreshAccount
import video.pose.app.chat.ShareKind
import video.pose.app.chat.ShareTarget
import video.pose.app.chat.createChannel

/** The channel open in Talk lends its link to the app's share links (ShareLinkEffect at the root). */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ShareLinkTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aSharedRunsLinkIsTheOpenChannelsLinkWithTheRun() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        // The !! fails the test if refreshing the account left no chat.
        val chat = run.graph.chat.value!!
        run.call { createChannel(chat, chat.openTalk(), "Court 1", chat.creationIdentity()!!) }
        val group = run.call { chat.selectedGroup() }!!
        // The reader is only set once the app has a channel link to lend, so it is waited for
        // before use.
        run.until { ShareLinks.reader.value != null }
        val channel = run.call { run.graph.channelInviteLink(group) }!!
        // With channel link L, the RUN target "s1.r1" must give "L/v/s1.r1".
        assertEquals("$channel/v/s1.r1", run.call { ShareLinks.reader.value!!(ShareTarget(ShareKind.RUN, "s1.r1")) })
    }
}
