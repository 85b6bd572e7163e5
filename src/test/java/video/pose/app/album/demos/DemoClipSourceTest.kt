/*
 * Follows a published demo to an offline copy and checks that DemoClipSource plays and shares it.
 * DemoCopies runs on a file-backed database with a fetcher that writes one 16-byte clip and its
 * projection, and with a fixed authority. The source is shown the entry, followDemoCopy starts the
 * copy, and the test waits on copyStates for OFFLINE before opening. It then captures an own-local
 * read of the clip, prepares a share offer, and compares the offer's name, duration and bytes with
 * what the fetcher wrote.
 */
package video.pose.app.album.demos

import android.app.Application
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.album.AlbumShareResult
import video.pose.app.album.OwnLocalShareFiles
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.SettlementGeneration

/** A demo followed to an offline copy plays its file and shares it through [DemoClipSource]. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DemoClipSourceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A file-backed database named "demos.db", closed in close().
     */
    private val db = Room.databaseBuilder(app, PoseV2Database::class.java, "demos.db")
        .addMigrations(*PoseV2Database.MIGRATIONS).addCallback(SettlementGeneration.CALLBACK).build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The 16 bytes 0 through 15 that the shared file must reproduce exactly.
     */
    private val bytes = ByteArray(16) { it.toByte() }

    // The copy's bytes as a fetch leaves them: one clip file beside its projection.
    private val fetcher = object : DemoAssetFetcher {
        // Ignores metadata and admit. It creates targetDir, writes c0.mp4 there, and returns it
        // with a one-clip projection lasting 2 000 000 µs.
        override suspend fun fetch(demoId: String, metadataJson: String, targetDir: File, admit: () -> Boolean) =
            DemoAssetFetcher.Result.Ready(listOf(File(targetDir.apply { mkdirs() }, "c0.mp4").apply { writeBytes(bytes) }),
                """[{"file":"c0.mp4","streamId":"st","timescale":90000,"startTicks":0,"durationUs":2000000}]""")
    }

    @After fun close() {
        scope.cancel()
        db.close()
    }

    @Test fun followedDemoPlaysAndSharesItsCopy() = runBlocking {
        // Builds the copies for owner "me" under filesDir/demos, with an authority lambda that
        // answers account "acct" at version 1.
        val copies = DemoCopies(db.demoCopyDao(), fetcher, "me", File(app.filesDir, "demos"), { DemoAuthority("acct", 1) })
        val source = DemoClipSource(copies, "me", { "acct" }, null, scope, context = app)
        val entry = DemoEntry.Published("0c5e2a4e-1111-4222-8333-944455556666", "Jump", DemoUploader("u", "Ana"),
            null, 2_000_000, 16, "cam", "st", 1, 1_000)
        source.show(emptyList(), entry)

        // The admit lambda always returns true, so nothing stops the copy.
        assertTrue(followDemoCopy(source, entry) { true })
        val key = DemoClips.key(entry.id)
        // Suspends until the copy is OFFLINE, so open() below sees the finished copy instead of
        // racing the fetch.
        source.copyStates.first { it[entry.id] == DemoCopyStatus.OFFLINE }
        assertEquals(listOf(File(copies.ownedDirectory(entry.id), "c0.mp4")), source.open(key, "cam")!!.files)
        val clip = source.clips.value.single { it.key == key }
        val request = checkNotNull(source.captureOwnLocalRead(clip, "cam"))
        // The cast fails the test if preparing the share answers anything but Ready.
        val offer = (source.prepareOwnLocalOriginal(request, 32) as AlbumShareResult.Ready).offer
        // 2_000 ms is 2 000 000 µs, the duration given by both the entry and the projection.
        assertEquals(listOf("Jump" to 2_000L), offer.items.map { it.displayName to it.durationMs })
        assertArrayEquals(bytes, OwnLocalShareFiles.file(app, offer.items.single().uri).readBytes())
        // Closing the offer releases what it holds.
        offer.close()
    }
}
