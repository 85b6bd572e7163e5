/*
 * Copies a published demo through a two-page manifest and checks what DemoCopies and
 * DemoManifestFetcher leave on disk and in the row. With no cursor, the source answers a page
 * holding part p1 and cursor "c1". For any cursor it answers a last page holding p2. The reader
 * serves the bytes recorded as each asset was built, refusing a part read before the init and any
 * asset named by failing. copy() requests the entry and runs it to its row. The tests cover a copy
 * DemoPlayback opens as one MP4, a tombstoned demo, and a failed read.
 */
package video.pose.app.album.demos

import android.app.Application
import androidx.room.Room
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.SettlementGeneration
import video.pose.app.ui.album.DemoPlayback
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.RunKey
import video.pose.core.media.Fmp4
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayMediaState
import video.pose.core.media.ReplayPart
import video.pose.core.media.ReplayRun
import video.pose.core.media.ReplaySegment
import video.pose.core.media.ReplayTrack
import video.pose.core.media.TrackKind

/** A published demo copied through its paged manifest by [DemoManifestFetcher], as [DemoCopies] runs it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DemoManifestFetcherTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db = Room.databaseBuilder(app, PoseV2Database::class.java, "fetch.db")
        .addMigrations(*PoseV2Database.MIGRATIONS).addCallback(SettlementGeneration.CALLBACK).build()
    /**
     * Its 100_000 µs duration matches the end of the second part.
     */
    private val entry = DemoEntry.Published("0c5e2a4e-1111-4222-8333-944455556666", "Jump", DemoUploader("u", "Ana"),
        null, 100_000, 64, "cam", "st", 1, 1_000)

    // One video track at 90 kHz: an init and two parts (0-66 667 µs, 66 667-100 000 µs), the stream starting at 10 s.
    private val init = Fmp4.avcInit(byteArrayOf(0x67, 0x42, 0, 0x1e), byteArrayOf(0x68, 0xce.toByte(), 0x38, 0x80.toByte()), 64, 64)
    /**
     * Filled as a side effect of asset(), so every asset built here can be read back by id.
     */
    private val bytes = mutableMapOf<String, ByteArray>()
    /**
     * Each asset records its data's size and hex SHA-256. The init passes null sequence, start and
     * duration.
     */
    private fun asset(id: String, data: ByteArray, seq: Long?, start: Long?, duration: Long?) = ReplayAsset(id, "https://media.example/$id",
        data.size.toLong(), MessageDigest.getInstance("SHA-256").digest(data).toHexString(), "st", 1, TrackKind.VIDEO, init.codecString,
        90_000, seq, start, duration, true, Long.MAX_VALUE).also { bytes[id] = data }
    private val track = ReplayTrack(1, TrackKind.VIDEO, init.codecString, 90_000, asset("init", init.bytes, null, null, null))
    /**
     * Twelve bytes, all 1, used as the payload of every sample.
     */
    private val frame = ByteArray(12) { 1 }
    /**
     * Starts at tick 0 and lasts 6 000 ticks: at 90 kHz, 6 000 / 90 000 s is 66 667 µs. Its stream
     * time is 10 000 000 µs.
     */
    private val first = ReplayPart(asset("p1", Fmp4.part(1, 1, listOf(Fmp4.Sample(0, true, frame), Fmp4.Sample(33_333, false, frame)),
        66_667, 0, 90_000), 1, 0, 6_000), 10_000_000)
    /**
     * Starts at tick 6 000 and lasts 3 000 ticks (33 333 µs), ending at 9 000 ticks, which is 100
     * 000 µs. Its stream time is 10 s plus 66 667 µs.
     */
    private val second = ReplayPart(asset("p2", Fmp4.part(2, 1, listOf(Fmp4.Sample(66_667, true, frame)), 100_000, 0, 90_000),
        2, 6_000, 3_000), 10_066_667)

    // Each page repeats the segment with one more part, the first pointing at the second.
    private fun page(next: String?, part: ReplayPart) = DemoManifestResult.Page(ReplayManifestPage(ReplayRun("cam", RunKey("s", "r")), 1,
        IntervalStatus.ENDED, ReplayMediaState.COMPLETE, null, 60_000, next, listOf(ReplaySegment(0, "st", 10_000_000, 10_100_000,
        listOf(track), listOf(part)))))
    /**
     * A test may replace this answer before copy() runs, as the tombstone test does.
     */
    private var answer: (String?) -> DemoManifestResult = { after -> if (after == null) page("c1", first) else page(null, second) }
    private val source = object : DemoManifestSource {
        override suspend fun page(demoId: String, after: String?, admit: () -> Boolean) = answer(after)
    }

    // As the media host's verifying reader: a part is read only after its track's init.
    private var failing: String? = null
    /**
     * Each open() returns a fresh reader whose initRead starts false, so a part is refused until
     * the init has been read through that same reader.
     */
    private val readers = object : DemoAssetReaderFactory {
        override suspend fun open(demoId: String, owner: String, admit: () -> Boolean) = object : DemoAssetReader {
            private var initRead = false
            override var lastFailure: String? = null
            override suspend fun read(asset: ReplayAsset): ByteArray? {
                // A refusal sets lastFailure to "http 500", which the copies report back prefixed
                // as "read:http 500".
                if (asset.assetId == failing || !asset.isInit && !initRead) return null.also { lastFailure = "http 500" }
                // Once set by an init read, initRead stays true for every later read.
                initRead = initRead || asset.isInit
                return bytes[asset.assetId]
            }
        }
    }
    private val root = File(app.filesDir, "demo-copies")
    /**
     * Copies for owner "me" under filesDir/demo-copies, fetched by a DemoManifestFetcher over the
     * fake source and readers.
     */
    private val copies = DemoCopies(db.demoCopyDao(), DemoManifestFetcher(source, readers), "me", root, { DemoAuthority("acct", 1) })

    @After fun close() = db.close()

    /**
     * checkNotNull fails the test if the run yields no row.
     */
    private fun copy(): DemoCopyRow = runBlocking {
        copies.request(entry)
        checkNotNull(copies.run(entry.id))
    }

    @Test fun aPagedManifestBecomesAnOfflineClipThePlayerOpens() = runBlocking {
        assertEquals(DemoCopyStatus.OFFLINE, copy().copyStatus)
        val playback = checkNotNull(DemoPlayback.of(copies, entry))
        val clip = playback.playable.files.single()
        // Both parts end up in a single clip-0.mp4 in the owned directory.
        assertEquals(File(copies.ownedDirectory(entry.id), "clip-0.mp4"), clip)
        // Bytes 4 to 7 of an MP4 file hold the type of its first box, here the ftyp box.
        assertEquals("ftyp", String(clip.readBytes(), 4, 4, Charsets.US_ASCII))
        // 100_000 µs is the 9 000 ticks of both parts at 90 kHz.
        assertEquals(listOf(100_000L), playback.playable.sources.map { it?.durationUs })
        // Only the attempt's directory stays: no staging, and the parts cache is let go once the copy is made.
        assertEquals(listOf(clip.parentFile!!.name), copies.directory(entry.id).list()!!.toList())
    }

    @Test fun aMissingManifestTombstonesTheDemo() {
        answer = { DemoManifestResult.Tombstone }
        assertEquals(DemoCopyStatus.UNAVAILABLE, copy().copyStatus)
    }

    @Test fun aFailedReadFailsTheCopyWithItsReasonAndLeavesNoFiles() {
        failing = "p2"
        assertEquals(DemoCopyStatus.FAILED, copy().copyStatus)
        assertEquals("read:http 500", copies.lastFailure(entry.id))
        // After a failed copy, only a "parts" entry may remain in the demo's directory.
        assertFalse(copies.directory(entry.id).listFiles().orEmpty().any { it.name != "parts" })
    }
}
