package video.pose.app

import android.content.Intent
import android.net.ConnectivityManager
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.service.UploadService
import video.pose.core.media.AssetKind
import video.pose.core.media.AssetState
import video.pose.core.media.Fmp4
import video.pose.core.media.SealedAsset
import video.pose.core.media.StreamDescriptor
import video.pose.core.media.StreamStatus
import video.pose.core.media.TrackDescriptor
import video.pose.core.media.TrackKind
import video.pose.core.media.assetIdFor
import video.pose.core.media.relativePathFor

/**
 * A finished recording's parts go to the replacement server through the upload grants it names (its own store on
 * loopback), while the upload service holds the work; a part whose file no longer matches its digest stays here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class OriginalUploadsTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /**
     * Stream [stream] of this phone as the recorder leaves it once ended (Robolectric encodes nothing): its init and
     * one part written under the media root and sealed in the mount's index. With [damaged], the part's file no longer
     * holds the bytes it was sealed with. Answers each asset's id with its object key and bytes.
     */
    private fun record(mount: OriginalsMount, stream: String, damaged: Boolean = false) = run.call {
        val init = Fmp4.avcInit(byteArrayOf(0x67, 0x42, 0, 0x1e), byteArrayOf(0x68, 0xce.toByte(), 0x38, 0x80.toByte()), 64, 64)
        val index = mount.roomIndex
        index.openStream(StreamDescriptor(stream, mount.deviceId, 1, StreamStatus.WRITING, "video/avc", false, "boot1", 0, null))
        index.putTrack(TrackDescriptor(stream, 1, TrackKind.VIDEO, init.codecString, 90_000, assetIdFor(stream, 1, null)))
        val parts = listOf(null to init.bytes, 1L to Fmp4.part(1, 1, listOf(Fmp4.Sample(0, true, ByteArray(12) { 1 })), 33_333, 0, 90_000))
        parts.associate { (seq, data) ->
            val kind = if (seq == null) AssetKind.INIT else AssetKind.PART
            val path = relativePathFor(stream, kind, TrackKind.VIDEO, seq)
            val file = data.copyOf().also { if (damaged && seq != null) it[it.size - 1] = 9 }
            File(mount.mediaRoot, path).apply { parentFile!!.mkdirs() }.writeBytes(file)
            val sha = MessageDigest.getInstance("SHA-256").digest(data).toHexString()
            val asset = SealedAsset(assetIdFor(stream, 1, seq), stream, 1, kind, seq?.let { 1L }, seq, seq != null, seq,
                seq?.let { 0L }, seq?.let { 3_000L }, seq?.let { 0L }, seq?.let { 0L }, path, data.size.toLong(), sha, AssetState.STAGED, 0)
            index.stage(asset)
            index.seal(asset.copy(state = AssetState.SEALED))
            asset.assetId to ("pose/${mount.deviceId}/$stream/1/" + (seq?.let { "0000000$it.m4s" } ?: "init.mp4") to data)
        }.also { index.endStream(stream, StreamStatus.ENDED, 1_000, null) }
    }

    private fun state(mount: OriginalsMount, assetId: String) = run.call { mount.db.mediaIndexDao().originalUploadIntent(assetId)?.state }

    @Test fun aRecordingFinishedOfflineIsUploadedUnderTheUploadServiceOnceOnline() {
        run.riderRun()
        val mount = run.graph.existingMount()!!
        val links = run.app.getSystemService(ConnectivityManager::class.java)!!
        val network = links.activeNetwork!!
        shadowOf(links).networkCallbacks.forEach { it.onLost(network) }
        run.until { !mount.network.value }
        val take = record(mount, "st9")
        // Parts owed to the server bring up the upload service, which the host then starts.
        var intent: Intent? = null
        run.until { generateSequence { shadowOf(run.app).nextStartedService }.forEach { if (it.component?.className == UploadService::class.java.name) intent = it }; intent != null }
        val service = Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, 1)
        shadowOf(links).networkCallbacks.forEach { it.onAvailable(network) }
        run.until { shadowOf(service.get()).isStoppedBySelf }
        take.forEach { (id, stored) ->
            assertEquals("VERIFIED", state(mount, id))
            assertArrayEquals(stored.second, run.server.originals.stored(stored.first))
        }
        // A part whose file changed after it was sealed fails here and never reaches the server.
        val damaged = record(mount, "st10", damaged = true)
        run.until { state(mount, "st10.1.1") == "FAILED_SOURCE" && state(mount, "st10.1.init") == "VERIFIED" }
        assertNull(run.server.originals.stored(damaged.getValue("st10.1.1").first))
    }
}
