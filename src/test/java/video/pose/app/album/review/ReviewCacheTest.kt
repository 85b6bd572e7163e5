/*
 * Drives ReviewCacheAuthority through AlbumShareProvider, with a media port whose manifest the
 * test swaps. copied() records a READY copy with one verified FINAL file. The first test opens a
 * SHARE session, reads its name and size with a content query, and streams its bytes through the
 * provider's Proxy. After the session closes, the same query must fail. The second test shows that
 * a manifest with changed hashes makes the copy incomplete and refuses open as PREPARING, and that
 * a 403 refusal fences an already open session.
 */
package video.pose.app.album.review

import android.app.Application
import android.net.Uri
import android.os.Process
import androidx.room.Room
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.album.AlbumShareProvider
import video.pose.app.album.ReviewCacheFiles
import video.pose.app.interval.PoseV2Database
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.RunKey
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayMediaState
import video.pose.core.media.ReplayPart
import video.pose.core.media.ReplayRun
import video.pose.core.media.ReplaySegment
import video.pose.core.media.ReplayTrack
import video.pose.core.media.TrackKind

/** The review cache as AlbumShareProvider reaches it, over a channel whose manifests the test serves. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReviewCacheTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * allowMainThreadQueries lets copied() and the direct dao calls run on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, PoseV2Database::class.java).allowMainThreadQueries().build()
    private val files = ReviewCacheFiles(File(app.noBackupFilesDir, "review"))
    private val scope = ReviewChannelScope(ReviewPrincipal("dev", "acct", 1, 0), "ch", 1, 0)
    private val key = ReviewVideoKey(ReviewRunKey("rider", "s1", "r1"), "cam")
    private val source = ReviewReadSource.Channel(scope, key)
    private val work = CoroutineScope(SupervisorJob())
    /**
     * Starts with every asset hashed as 64 'a' characters, matching what copied() retains. Tests
     * reassign it to change or refuse the manifest.
     */
    private var manifest: ReviewAnswer<ReviewMediaPage> = ReviewAnswer.Ready(page("a".repeat(64)))
    private val media = object : ReviewCacheMediaPort {
        override suspend fun manifest(scope: ReviewChannelScope, key: ReviewVideoKey, cursor: ReviewMediaCursor?) = manifest
        // Always answers Unavailable for locations, and always reports the scope as current.
        override suspend fun locations(page: ReviewMediaPage, ids: List<String>) = ReviewAnswer.Unavailable
        override fun current(scope: ReviewChannelScope) = true
    }
    private val authority = ReviewCacheAuthority(db.reviewCacheDao(), files, media, "dev", app.packageName, "app.example",
        { scope }, { 0L }, work)

    /**
     * The init has a null seq, so its start and duration are null as well. A part starts at 0 and
     * lasts 180 000 ticks, which at 90 kHz is 2 s, matching the segment's 0 to 2 000 000 µs.
     */
    private fun asset(id: String, seq: Long?, sha: String) = ReplayAsset(id, "", 4, sha, "cam", 1, TrackKind.VIDEO, "avc1", 90_000,
        seq, seq?.let { 0L }, seq?.let { 180_000L }, true, 0)

    /**
     * A one-segment page with an init track and part p0, both hashed with sha. Its output binding
     * ties the page to this scope, key and run.
     */
    private fun page(sha: String): ReviewMediaPage {
        val run = ReplayRun("store", RunKey("s1", "r1"))
        val segment = ReplaySegment(0, "cam", 0, 2_000_000, listOf(ReplayTrack(1, TrackKind.VIDEO, "avc1", 90_000, asset("init", null, sha))),
            listOf(ReplayPart(asset("p0", 0, sha), 0)))
        return ReviewMediaPage(ReplayManifestPage(run, 1, IntervalStatus.ACCEPTED, ReplayMediaState.COMPLETE, null, 60_000, null, listOf(segment)),
            ReviewOutputBinding(scope, key, run, "comp", 1, "tok"), null)
    }

    // What the copy pass leaves for a complete copy: its FINAL file, verified, and the copy READY.
    private fun copied(bytes: ByteArray): Unit = runBlocking {
        // Runs begin, loadSnapshot, retain and retire in order, leaving a retained copy row whose
        // cacheId the file is written under.
        val attempt = authority.begin(source)
        val row = authority.retain(authority.loadSnapshot(source, attempt), attempt, false)
        authority.retire(attempt)
        val fileId = "f".repeat(64)
        // The write's admit lambda always returns true. The relative path, size and SHA-256 it
        // returns go straight into the VERIFIED file row.
        val final = files.write(row.cacheId, fileId, { true }) { it.write(bytes) }
        db.reviewCacheDao().insertFile(ReviewCacheFileRow("dev", row.cacheId, fileId, "FINAL", final.relativePath, 0, null, 1, null,
            final.size, final.sha256, "VERIFIED", 1, null))
        // Only after its FINAL file is recorded is the copy marked READY.
        db.reviewCacheDao().updateCopy(row.copy(state = "READY"))
    }

    // The provider refuses admission on the main thread, as a client's binder thread is not.
    private fun query(uri: Uri): Pair<String, Long> = Executors.newSingleThreadExecutor().submit(Callable {
        // The first two columns are the display name and the size.
        app.contentResolver.query(uri, null, null, null, null)!!.use { it.moveToFirst(); it.getString(0) to it.getLong(1) }
    }).get()

    @After fun close() {
        work.cancel()
        db.close()
    }

    @Test fun sharedClipIsServedUntilItsReadIsClosed() = runBlocking {
        val bytes = ByteArray(70_000) { it.toByte() }
        copied(bytes)
        // Registers the provider under the authority derived from the package name, so
        // contentResolver can reach it.
        Robolectric.setupContentProvider(AlbumShareProvider::class.java, AlbumShareProvider.authority(app.packageName))
        AlbumShareProvider.install { authority }
        val session = (authority.open(source, ReviewReadPurpose.SHARE) as ReviewReadAnswer.Ready).session
        val uri = session.files.single().uri
        // The name "Review 1.mp4" and the 70 000 bytes written by copied().
        assertEquals("Review 1.mp4" to 70_000L, query(uri))
        // Builds the Proxy from the provider read granted to this process's uid.
        val proxy = AlbumShareProvider.Proxy(authority.providerRead(uri, Process.myUid())!!) {}
        val read = ByteArray(70_000)
        assertEquals(70_000L, proxy.onGetSize())
        assertEquals(70_000, proxy.onRead(0, 70_000, read))
        assertArrayEquals(bytes, read)
        // Releases the proxy and then closes the session. After that, the query on the same uri
        // must fail with FileNotFoundException.
        proxy.onRelease()
        session.close()
        val refused = runCatching { query(uri) }.exceptionOrNull()
        assertTrue(refused is ExecutionException && refused.cause is FileNotFoundException)
    }

    @Test fun onlyCompleteCopiesOfTheCurrentOutputAreAdmittedAndARefusalRevokesOpenReads() = runBlocking {
        copied(ByteArray(10))
        // The manifest still carries the hashes copied() retained, so the copy is complete.
        assertEquals(true, (authority.prepareSource(source) as ReviewCacheAnswer.Retained).complete)
        val session = (authority.open(source, ReviewReadPurpose.PLAYER) as ReviewReadAnswer.Ready).session
        // Changing every hash to 'b' makes the retained copy incomplete and sends open into
        // PREPARING. The open session is not fenced yet.
        manifest = ReviewAnswer.Ready(page("b".repeat(64)))
        assertEquals(false, (authority.prepareSource(source) as ReviewCacheAnswer.Retained).complete)
        assertEquals(ReviewReadAnswer.Failed(ReviewReadFailure.PREPARING), authority.open(source, ReviewReadPurpose.PLAYER))
        assertFalse(session.fenced.value)
        // A 403 refusal fails preparation as REFUSED and fences the session opened earlier.
        manifest = ReviewAnswer.Refused(403, "channel_left")
        assertEquals(ReviewCacheAnswer.Failed(ReviewReadFailure.REFUSED), authority.prepareSource(source))
        assertTrue(session.fenced.value)
    }
}
