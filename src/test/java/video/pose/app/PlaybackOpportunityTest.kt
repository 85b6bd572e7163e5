/*
 * Each test creates a channel through chat, waits until talk marks a group selected, reads that
 * group's id from the store, then retires the review selection so the snapshot is empty. Each then
 * checks that a later step alone restores it to the same channel: the graph's second opportunity
 * step, or a channel playback read made with talk cleared.
 */
package video.pose.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.junit.Assert.assertFalse
import video.pose.app.album.AlbumPlaybackRoute
import video.pose.app.album.AlbumReadKey
import video.pose.app.chat.createChannel

/** The start's second step (the playback opportunity) gives talk back the review selection of its open channel. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlaybackOpportunityTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun theOpportunityResolvesAMissingReviewSelection() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { createChannel(chat, talk, "Court 1", chat.creationIdentity()!!) }
        // Waiting for a selected group makes sure the store's selection is set before the next
        // line reads it.
        run.until { talk.model.value.groups.any { it.selected } }
        val group = run.call { chat.store.selection() }!!.groupId
        chat.sync.retireReviewSelection()
        // With the snapshot proven null here, the equality below can only come from
        // opportunitySecond.
        assertNull(chat.reviewSelectionSnapshot())
        run.call { run.graph.opportunitySecond() }
        assertEquals(group, chat.reviewSelectionSnapshot()?.channelId)
    }

    /** A channel video asked for while no channel is open in talk warms the playback opportunity first. */
    @Test fun aChannelReadWithoutAScopeWarmsTheOpportunity() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { createChannel(chat, talk, "Court 2", chat.creationIdentity()!!) }
        run.until { talk.model.value.groups.any { it.selected } }
        val group = run.call { chat.store.selection() }!!.groupId
        chat.sync.retireReviewSelection()
        // Clearing talk leaves no open channel, so the read itself must warm the opportunity; it
        // is expected to answer false for this key yet still fill the selection.
        chat.talk = null
        val key = AlbumReadKey("rider-x", "session-x", "run-x", "camera-x")
        val port = run.graph.albumParts!!.clips.playback
        assertFalse(run.call { port.awaitCapturable(key, AlbumPlaybackRoute.CHANNEL) })
        assertEquals(group, chat.reviewSelectionSnapshot()?.channelId)
    }
}
