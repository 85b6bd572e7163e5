package video.pose.app

import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import video.pose.app.album.AccountStamps
import video.pose.app.album.AlbumCopyRow
import video.pose.app.album.AlbumCopyWorker
import video.pose.app.album.AlbumShareProvider
import video.pose.app.album.AlbumShareResult
import video.pose.app.album.ClipKey
import video.pose.app.album.Copy
import video.pose.app.album.CopyFile
import video.pose.app.album.CopyKey
import video.pose.app.album.OfflineAlbumClips
import video.pose.app.interval.TrustedPeerRow
import video.pose.app.ui.album.BackgroundExports
import video.pose.app.ui.album.ClipTransferSpeedTag
import video.pose.app.ui.album.ExportPhase
import video.pose.core.media.Fmp4

/**
 * Copying a paired camera's take to this phone through the album and the copy worker AppGraph joins; the copied take
 * is shared through the album's provider and saved to the gallery from the player.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class AlbumCopyTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    private fun call(method: String, path: String, token: String?, body: ByteArray?, json: Boolean = true): String {
        val c = URL(run.server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", if (json) "application/json" else "application/octet-stream")
            c.outputStream.use { it.write(body) }
        }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    /** cam1 uploads one verified original of its stream st1 (track 1, video at 90 kHz). */
    private fun upload(cam: String, id: String, bytes: ByteArray, codecs: String, seq: Long?, start: Long = 0, duration: Long = 0) {
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()
        val timing = if (seq == null) """"kind":"INIT"""" else
            """"kind":"PART","partSequence":"$seq","decodeStartTicks":$start,"durationTicks":$duration,"independent":true"""
        call("PUT", "/media/v4/originals/$id", cam, ("""{"descriptor":{"assetId":"$id","streamId":"st1","trackId":1,"trackKind":"VIDEO",""" +
            """"codecs":"$codecs","timescale":90000,"sizeBytes":"${bytes.size}","sha256Hex":"$sha",$timing},"expectedCrc64":"0"}""").encodeToByteArray())
        call("PUT", "/media/v4/pose/cam1/st1/1/" + (seq?.toString()?.padStart(8, '0')?.plus(".m4s") ?: "init.mp4"), cam, bytes, json = false)
        call("POST", "/media/v4/originals/$id/verify", cam, ByteArray(0))
    }

    /** cam1's take of run r1 (which this phone started), queued for a copy and copied by one slice of the copy worker. */
    private fun copiedTake(): Boolean {
        run.enrolled()
        val mount = run.graph.existingMount()!!
        val me = mount.namespace.records.value!!.credential
        val cam = Json.parseToJsonElement(call("POST", "/media/v4/devices", null, """{"owner":"cam1","publicKeySpki":"spki-cam1"}""".encodeToByteArray()))
            .jsonObject["token"]!!.jsonPrimitive.content
        // The phone started run r1 on cam1; cam1 reports its stream and uploads an init and two parts.
        val command = """{"issuerDeviceId":"${mount.deviceId}","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"r1","commandId":"c1"}"""
        call("PUT", "/control/v4/commands", me, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""".encodeToByteArray())
        call("PUT", "/control/v4/state/objects", cam,
            """{"key":{"writerDeviceId":"cam1","kind":"interval","objectId":"r1"},"version":1,"content":${Json.encodeToString("""{"runId":"r1","streamId":"st1"}""")}}""".encodeToByteArray())
        val init = Fmp4.avcInit(byteArrayOf(0x67, 0x42, 0, 0x1e), byteArrayOf(0x68, 0xce.toByte(), 0x38, 0x80.toByte()), 64, 64)
        val frame = ByteArray(12) { 1 }
        upload(cam, "st1.1.init", init.bytes, init.codecString, null)
        upload(cam, "st1.1.1", Fmp4.part(1, 1, listOf(Fmp4.Sample(0, true, frame), Fmp4.Sample(33_333, false, frame)), 66_667, 0, 90_000),
            init.codecString, 1, 0, 6_000)
        upload(cam, "st1.1.2", Fmp4.part(2, 1, listOf(Fmp4.Sample(66_667, true, frame)), 100_000, 0, 90_000), init.codecString, 2, 6_000, 3_000)
        run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow("cam1", "spki", "ltk", "android", "Garage phone", "ex1", 1L)) }
        // Paired on the server too (each side's proof), as pairing leaves them, so the album lists the run.
        call("PUT", "/media/v4/sync/pairings/cam1", me, """{"proof":"p1"}""".encodeToByteArray())
        call("PUT", "/media/v4/sync/pairings/${mount.deviceId}", cam, """{"proof":"p1"}""".encodeToByteArray())

        val clips = run.graph.albumParts!!.clips
        clips.download(ClipKey("s1", "r1"), "cam1")
        run.until { run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", "cam1") } != null }
        // One slice of the copy worker's drain over the engine AppGraph made.
        return run.call { AlbumCopyWorker.slice { run.graph.albumEngineHeadless() } }
    }

    @Test fun aQueuedCopyOfAPairedCamerasTakeEndsAsAFileInThisPhonesAlbum() {
        assertTrue(copiedTake())
        val mount = run.graph.existingMount()!!
        val clips = run.graph.albumParts!!.clips
        val row = run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", "cam1") }!!
        assertEquals(row.reason, "OFFLINE", row.state)
        val file = java.io.File(run.graph.albumCopyFiles.copy(CopyKey(mount.deviceId, "s1", "r1", "cam1")), CopyFile.decode(row.filesJson)!!.single().name)
        assertEquals("ftyp", String(file.readBytes(), 4, 4, Charsets.US_ASCII))
        // The album opens the kept take from that file.
        assertEquals(row.durationMs, run.call { clips.open(ClipKey("s1", "r1"), "cam1") }?.durationMs)
    }

    @Test fun aCopiedTakeIsSharedThroughTheAlbumShareProvider() {
        copiedTake()
        val mount = run.graph.existingMount()!!
        val clips = run.graph.albumParts!!.clips
        run.until { clips.clips.value.any { it.key == ClipKey("s1", "r1") } }
        val request = clips.captureOwnLocalRead(clips.clips.value.first { it.key == ClipKey("s1", "r1") }, "cam1")!!
        val offer = (run.call { clips.prepareOwnLocalShare(request) } as AlbumShareResult.Ready).offer
        // The chooser gets a content URI of the album's provider, which serves the take's bytes.
        val uri = offer.items.single().uri
        assertEquals(AlbumShareProvider.authority(run.app.packageName), uri.authority)
        val row = run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", "cam1") }!!
        val file = java.io.File(run.graph.albumCopyFiles.copy(CopyKey(mount.deviceId, "s1", "r1", "cam1")), CopyFile.decode(row.filesJson)!!.single().name)
        assertArrayEquals(file.readBytes(), run.call { run.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() } })
    }

    @Test fun downloadInThePlayerSavesTheCopiedTakeToTheGallery() {
        copiedTake()
        val mount = run.graph.existingMount()!!
        val activity = run.launch()
        // The gallery row the save inserts is the resolver's first (id 1), written to a stream the test holds.
        val resolver = shadowOf(activity.contentResolver)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/1"), saved)
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { "Share & export" in run.text() }
        run.click("Share & export")
        // The sheet asks for frames without end, so the looper is turned a task at a time from here on.
        run.turning { "Download" in run.text() }
        run.click("Download")
        run.turning { resolver.updateStatements.isNotEmpty() }
        val row = run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", "cam1") }!!
        val file = java.io.File(run.graph.albumCopyFiles.copy(CopyKey(mount.deviceId, "s1", "r1", "cam1")), CopyFile.decode(row.filesJson)!!.single().name)
        assertArrayEquals(file.readBytes(), saved.toByteArray())
    }

    @Test fun exportAsShownInThePlayerRunsExportWorkerOnTheCopiedTake() {
        copiedTake()
        val mount = run.graph.existingMount()!!
        run.launch()
        // As the manifest's startup provider does on a device (the host runs no providers).
        val mine = !WorkManager.isInitialized()
        if (mine) WorkManager.initialize(run.app, Configuration.Builder().build())
        BackgroundExports.clear()
        try {
            run.until { "Media" in run.text() }
            run.click("Media")
            run.until { run.text().any { it.endsWith(" · Recorded") } }
            run.click(run.text().first { it.endsWith(" · Recorded") })
            run.until { "Share & export" in run.text() }
            run.click("Share & export")
            run.turning { "Export as shown…" in run.text() }
            run.click("Export as shown…")
            run.turning { "Start" in run.text() }
            run.click("Start export")
            // ExportWorker, as WorkManager runs it, publishes the finished export with the take the album staged.
            run.turning { BackgroundExports.state.value?.phase == ExportPhase.DONE }
            val row = run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", "cam1") }!!
            val file = java.io.File(run.graph.albumCopyFiles.copy(CopyKey(mount.deviceId, "s1", "r1", "cam1")), CopyFile.decode(row.filesJson)!!.single().name)
            val uri = BackgroundExports.state.value!!.files.single().uri
            assertArrayEquals(file.readBytes(), run.call { run.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() } })
        } finally {
            WorkManager.getInstance(run.app).cancelAllWork()
            BackgroundExports.clear()
            // The WorkManager made for this test's application is let go, so a later test's application makes its own.
            if (mine) {
                WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
                WorkManagerImpl.setDelegate(null)
            }
        }
    }

    @Test fun aTakeCopyingFromAPairedCameraShowsItsSpeedWhileTheMediaListShows() {
        // Frames come as the looper's clock is idled: the rows' copy rings and bars animate without end.
        ShadowChoreographer.setPaused(true)
        val (me, cam) = run.riderRun()
        // The review as a list (Settings' Media layout, whose path MediaReviewTest takes).
        run.graph.appSettings.setReviewGrid(false)
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { "Public" in run.text() }
        // cam1's take, paired here, is copied while the list shows.
        run.uploaded(me, cam, "cam1", decodable = false)
        val mount = run.graph.existingMount()!!
        run.graph.albumParts!!.clips.download(ClipKey("s1", "r1"), "cam1")
        run.until { run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", "cam1") } != null }
        run.call { AlbumCopyWorker.slice { run.graph.albumEngineHeadless() } }
        // The take's row shows the copy's speed, sampled from the pieces it took.
        run.turning { run.layOut(); run.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == ClipTransferSpeedTag } }
    }

    @Test fun aTakeOpenedInThePlayerIsCopiedBeforeTwoOlderQueuedOnes() {
        // Frames come as the looper's clock is idled: the rows' copy rings and bars animate without end.
        ShadowChoreographer.setPaused(true)
        val (me, cam) = run.riderRun()
        run.uploaded(me, cam, "cam1", decodable = false)
        val mount = run.graph.existingMount()!!
        // The phone starts r2 and r3 on cam1 too, which reports them on the stream whose parts it uploaded for r1.
        for (id in listOf("r2", "r3")) {
            val command = """{"issuerDeviceId":"${mount.deviceId}","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"$id","commandId":"c-$id"}"""
            run.send("PUT", "/control/v4/commands", me, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""".encodeToByteArray())
            run.send("PUT", "/control/v4/state/objects", cam,
                """{"key":{"writerDeviceId":"cam1","kind":"interval","objectId":"$id"},"version":1,"content":${Json.encodeToString("""{"runId":"$id","streamId":"st1"}""")}}""".encodeToByteArray())
        }
        // r1's and r2's copies are queued first.
        val clips = run.graph.albumParts!!.clips as OfflineAlbumClips
        for (id in listOf("r1", "r2")) clips.download(ClipKey("s1", id), "cam1")
        fun copy(id: String) = run.call { mount.db.albumDao().copy(mount.deviceId, "s1", id, "cam1") }
        run.until { copy("r1") != null && copy("r2") != null }
        // The review as a list, whose rows mark a queued copy with its ring.
        run.graph.appSettings.setReviewGrid(false)
        run.until { "Media" in run.text() }
        run.click("Media")
        val end = System.currentTimeMillis() + 30_000
        while (!clips.clips.value.map { it.key.runId }.containsAll(listOf("r1", "r2", "r3"))) {
            check(System.currentTimeMillis() < end) { "the album holds ${clips.clips.value.map { it.key.runId }}" }
            run.call { clips.reload() }
        }
        fun rows() = run.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("Run · ") } }
            .map { n -> generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config } }
        fun queued(row: SemanticsNode) = generateSequence(listOf(row)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .any { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.startsWith("Downloading") } }
        run.until { rows().size == 3 && rows().count(::queued) == 2 }
        // r3, whose copy nobody asked for, is opened in the player, which asks for it.
        checkNotNull(rows().single { !queued(it) }.config[SemanticsActions.OnClick].action).invoke()
        run.until { copy("r3") != null }
        // The player watches r3 once it reads the take's first pieces.
        run.until { run.graph.albumEngineHeadless()!!.watched == CopyKey(mount.deviceId, "s1", "r3", "cam1") }
        run.call { AlbumCopyWorker.slice { run.graph.albumEngineHeadless() } }
        // The copies are written one after another: r3's first.
        fun written(id: String) = copy(id)!!.let { row ->
            Files.getLastModifiedTime(java.io.File(run.graph.albumCopyFiles.copy(CopyKey(mount.deviceId, "s1", id, "cam1")),
                CopyFile.decode(row.filesJson)!!.single().name).toPath())
        }
        assertTrue(written("r3") < written("r1") && written("r3") < written("r2"))
    }

    @Test fun unpairingACameraFencesTheCopiesOfItsTakesStillUnderWay() {
        run.enrolled()
        val mount = run.graph.existingMount()!!
        val owner = mount.deviceId
        run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow("cam1", "spki", "ltk", "android", "Garage phone", "ex1", 1L)) }
        run.call { mount.db.albumDao().putCopy(AlbumCopyRow(owner, "s1", "r1", "cam1", "QUEUED", null, true, "ex1", 1L, 1L, 0, null, 0L,
            null, false, false, null, "{}", null)) }
        run.call { mount.db.trustedPeerDao().revoke("cam1", 2L) }
        run.until { run.call { mount.db.albumDao().copy(owner, "s1", "r1", "cam1") }?.let { it.state == "UNAVAILABLE" && it.reason == "NOT_PAIRED" } == true }
    }

    @Test fun aCopyMadeWhileAnotherAccountWasInForceDoesNotPlayHere() {
        run.launch()
        run.until { run.graph.albumParts != null }
        val mount = run.graph.existingMount()!!
        val row = AlbumCopyRow(mount.deviceId, "s1", "r1", "cam1", "OFFLINE", null, true, "ex1", 1L, 1L, 0, null, 0L,
            null, false, false, null, "{}", null)
        // The copy is stamped with the account in force as it is made; this phone is signed out now.
        run.call { AccountStamps.load(mount.db, mount.deviceId, "acct-other"); mount.db.albumDao().putCopy(row) }
        assertEquals(Copy.Why.NO_ACCESS, run.call { run.graph.albumAuthority()!!.refusal(row) })
    }

    @Test fun aRefusedRunListPageSealsTheAlbumsCopiesAndAGoodOneLiftsTheSeal() {
        run.riderRun(copied = true)
        val mount = run.graph.existingMount()!!
        val me = mount.namespace.records.value!!.credential!!
        fun sealed() = run.call { mount.db.albumDao().copyState(mount.deviceId) }?.sealedAt != null
        // The server forgets this phone's token (its stand-in keeps them privately), so the album's run list, walked as
        // the Media tab opens, is refused (401).
        @Suppress("UNCHECKED_CAST")
        val tokens = run.server.accounts.javaClass.getDeclaredField("tokens").apply { isAccessible = true }.get(run.server.accounts) as MutableMap<String, Any>
        val device = tokens.remove(me)!!
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until(30_000) { sealed() }
        // Known again, the next walk (Media opened again) reads a good page, which lifts the seal.
        tokens[me] = device
        run.click("Devices")
        run.until { "Public" !in run.text() }
        run.click("Media")
        run.until(30_000) { !sealed() }
    }
}
