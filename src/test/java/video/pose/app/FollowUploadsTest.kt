/*
 * Runs the app under Robolectric through one AppRun per test, which stop() ends after each. The
 * first test writes a sealed asset and its pending upload intent straight into the mount's
 * database, then polls until UploadService appears among the started services. The second stores a
 * durable enrollment block, then checks that enrolling with revalidation returns Enrolled and
 * leaves a credential in place of the block.
 */
package video.pose.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.media.originals.OriginalsEnrollment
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
            // The track row goes in first; the asset below names the same stream s1 and track 1.
            db.execSQL("INSERT INTO media_tracks_v2 VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf<Any>("s1", 1, "video", "avc1", 90000, "init", "{}"))
            db.execSQL("INSERT INTO media_assets_v2 (assetId, streamId, trackId, kind, independent, relativePath, sizeBytes, sha256Hex, state, " +
                "sealedElapsedMs) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", arrayOf<Any>("a1", "s1", 1, "PART", 1, "media/a1", 10, "00", "SEALED", 0))
            // The intent's PENDING state, with revision and attempt both 0, is what makes asset a1
            // owed to the server.
            db.execSQL("INSERT INTO original_upload_intents_v2 (assetId, state, revision, attempt) VALUES (?, ?, ?, ?)", arrayOf<Any>("a1", "PENDING", 0, 0))
            // These writes bypass the DAOs, so the invalidation tracker is refreshed for observers
            // of these tables to read the new rows.
            mount.db.invalidationTracker.refreshAsync()
        }
        var started = false
        run.until {
            // nextStartedService hands each started intent out once, so the sequence drains them
            // until null. The flag is OR-ed so a match seen in an earlier poll stays true.
            generateSequence { shadowOf(run.app).nextStartedService }.forEach { started = started || it.component?.className == UploadService::class.java.name }
            started
        }
    }

    @Test fun aBlockedPhoneEnrollsWhenRevalidated() {
        run.launch()
        run.until { run.graph.existingMount() != null }
        val mount = run.graph.existingMount()!!
        // As after a 409 from the server: no credential, a durable block.
        run.call { mount.namespace.block("owner_claimed") }
        // Reading the record back shows the block reason was stored.
        assertEquals("owner_claimed", run.call { mount.namespace.load()!!.enrollmentBlocked })
        // The uploader's recheck revalidates: the phone enrolls and the stored token replaces the block.
        assertEquals(OriginalsEnrollment.Outcome.Enrolled, run.call { mount.access.enroll(revalidate = true) })
        val record = run.call { mount.namespace.load()!! }
        assertNotNull(record.credential)
        assertNull(record.enrollmentBlocked)
    }
}
