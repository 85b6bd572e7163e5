package video.pose.app

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.service.UploadService

/** A sealed original owed to the server brings up UploadService, as the mount's upload follower starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class FollowUploadsTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aRunnableUploadStartsTheUploadService() {
        run.enrolled()
        val mount = run.graph.existingMount()!!
        run.call {
            val db = mount.db.openHelper.writableDatabase
            db.execSQL("INSERT INTO media_tracks_v2 VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf<Any>("s1", 1, "video", "avc1", 90000, "init", "{}"))
            db.execSQL("INSERT INTO media_assets_v2 (assetId, streamId, trackId, kind, independent, relativePath, sizeBytes, sha256Hex, state, " +
                "sealedElapsedMs) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", arrayOf<Any>("a1", "s1", 1, "PART", 1, "media/a1", 10, "00", "SEALED", 0))
            db.execSQL("INSERT INTO original_upload_intents_v2 (assetId, state, revision, attempt) VALUES (?, ?, ?, ?)", arrayOf<Any>("a1", "PENDING", 0, 0))
            mount.db.invalidationTracker.refreshAsync()
        }
        var started = false
        run.until {
            generateSequence { shadowOf(run.app).nextStartedService }.forEach { started = started || it.component?.className == UploadService::class.java.name }
            started
        }
    }
}
