package video.pose.app

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.RobolectricTestRunner
import video.pose.app.album.imports.ImportJobStatus
import video.pose.app.album.imports.ImportStage
import video.pose.app.album.review.ReviewCreationRow
import video.pose.app.chat.createChannel

/** Importing a video from the phone through the import engine AppGraph builds over the mount. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ImportTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aVideoSharedToTheAppShowsInTheAlbumAsAnImportingRun() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        run.call { run.graph.opportunitySecond() }
        run.launch(Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://photos/7")))
        val clips = run.graph.albumParts!!.clips
        run.until { clips.clips.value.any { it.importing != null } }
        val clip = clips.clips.value.single { it.importing != null }
        assertEquals(ImportStage.PREPARING, clip.importing!!.stage)
        assertEquals(ImportJobStatus.ACTIVE, clip.importing!!.status)
        assertTrue(clip.fileImport == true)
        assertTrue(run.graph.importIntake.pending.value.isEmpty())
    }

    @Test fun anImportStartedWithAChannelOpenInTalkIsCreatedForThatChannel() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        run.call { run.graph.opportunitySecond() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { createChannel(chat, talk, "Court 1", chat.creationIdentity()!!) }
        run.until { talk.model.value.groups.any { it.selected } }
        val group = talk.selectionAtPress()!!.first
        run.launch(Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://photos/8")))
        val clips = run.graph.albumParts!!.clips
        run.until { clips.clips.value.any { it.importing != null } }
        val key = clips.clips.value.single { it.importing != null }.key
        val mount = run.graph.existingMount()!!
        // The admission the server reserved for the channel is accepted once the job is stored.
        var row: ReviewCreationRow? = null
        run.until { row = run.call { mount.db.reviewCreationDao().row(mount.deviceId, key.sessionId, key.runId) }; row?.status == "accepted" }
        assertEquals(group, row!!.channelId)
    }
}
