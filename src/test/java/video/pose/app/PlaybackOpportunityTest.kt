package video.pose.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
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
        run.until { talk.model.value.groups.any { it.selected } }
        val group = run.call { chat.store.selection() }!!.groupId
        chat.sync.retireReviewSelection()
        assertNull(chat.reviewSelectionSnapshot())
        run.call { run.graph.opportunitySecond() }
        assertEquals(group, chat.reviewSelectionSnapshot()?.channelId)
    }
}
