package video.pose.app

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.junit.Assert.assertTrue
import video.pose.app.album.library.LibraryJson
import video.pose.app.album.library.LibraryOp
import video.pose.app.album.library.LibraryOpRow
import video.pose.app.ui.media.MediaNav

/** The Media tab's doors: an app link opens it; the public library's outbox shows its unsynced edits and sends them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class MediaLinksTest {
    private val run = AppRun()

    @After fun stop() { MediaNav.inPublic = false; run.stop() }

    @Test fun anAppLinkToMediaOpensTheMediaTab() {
        // The app started by a link to /media (the manifest's filter): it lands on the Media tab (its Public cell over the album), not on Record.
        run.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/media")))
        run.turning { "Public" in run.text() && "Album" in run.text() }
    }

    @Test fun theOutboxHeaderShowsAPendingPublicLibraryEditAndFlushesIt() {
        // An enrolled phone with a folder made in its public library two minutes ago that never reached the server.
        run.enrolled()
        val mount = run.graph.existingMount()!!
        val op = LibraryOp.FolderCreate("op-1", "f-drills", null, "Drills")
        run.call { mount.db.libraryDao().insertOp(LibraryOpRow(scope = "demos", opId = op.opId, accountId = mount.deviceId,
            payloadJson = LibraryJson.op(op).toString(), createdAtMs = System.currentTimeMillis() - 120_000)) }
        run.until { "Media" in run.text() }
        run.click("Media")
        run.turning { "Public" in run.text() }
        run.click("Public")
        run.turning { "Unsynced 1" in run.text() }
        run.click("Unsynced 1")
        run.turning { "Unsynced 1" !in run.text() }
        // Seen on the server: the public library holds the folder.
        val token = mount.namespace.records.value!!.credential!!
        assertTrue(run.send("GET", "/media/v4/library/demos", token).contains("Drills"))
    }
}
