/*
 * Covers resuming transfers in two ways. ChunkBitmap records which chunks a receiver holds and,
 * after encode and decode, leaves the sender only the missing indexes. TusTransferEngine keeps a
 * tus upload url on the upload row through EngineUrlStore, so a later attempt reads that same url
 * back. Collaborators the url path must not touch are dynamic proxies that fail on any call.
 */
package video.pose.core.transfer

import java.lang.reflect.Proxy
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.core.cloud.CloudReceipt
import video.pose.core.cloud.EngineUrlStore
import video.pose.core.cloud.MediaBackend
import video.pose.core.cloud.TusTransferEngine
import video.pose.core.cloud.UploadIntent
import video.pose.core.cloud.UploadStore
import video.pose.core.store.DeviceStore

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TransferResumeTest {
    @Test
    fun aReceiverBitmapLeavesTheSenderOnlyTheMissingChunksToSend() {
        // Five full 1 MiB chunks plus 7 bytes gives 6 chunks, indexes 0 to 5, and chunk 5 is 7
        // bytes long.
        val size = 5L * (1 shl 20) + 7
        val count = ChunkMath.chunkCount(size, 1 shl 20)
        val held = ChunkBitmap.empty(count).with(0).with(2).with(3)
        val seen = ChunkBitmap.decode(count, held.encode())
        // Chunks 0, 2 and 3 are held, so 1, 4 and 5 remain. Their lengths sum to 1 MiB + 1 MiB +
        // 7, which is size minus 3 MiB.
        assertEquals(listOf(1, 4, 5), seen.missing())
        assertEquals(size - 3L * (1 shl 20), seen.missing().sumOf { ChunkMath.length(it, size, 1 shl 20).toLong() })
    }

    @Test
    fun aTusUploadUrlStoredByOneAttemptIsWhatTheNextAttemptResumesFrom() = runBlocking {
        val rows = HashMap<String, UploadIntent>()
        val store = object : UploadStore {
            override suspend fun insert(intent: UploadIntent) { rows[intent.assetId] = intent }
            override suspend fun save(intent: UploadIntent) { rows[intent.assetId] = intent }
            override suspend fun get(assetId: String) = rows[assetId]
            override suspend fun unfinished() = rows.values.toList()
            override suspend fun complete(assetId: String, receipt: CloudReceipt) = Unit
        }
        // Every method on the proxy throws unused, so any use of these collaborators fails the
        // test.
        fun <T> unused(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> error("unused") })
        val phases = mutableListOf<String>()
        val engine = TusTransferEngine(store, unused(DeviceStore::class.java), unused(AssetStorage::class.java),
            unused(MediaBackend::class.java), checkpoint = { phase, _ -> phases += phase })
        // Row a1 is inserted first, and every EngineUrlStore below reads and writes through that
        // asset id.
        store.insert(UploadIntent("a1", "dev", "c1", "1-1", "/f", 10, "h", 0))

        // No url is stored yet, so get answers null.
        assertNull(EngineUrlStore(engine, "a1").get("any"))
        EngineUrlStore(engine, "a1").set("any", URL("https://media.example/files/abc"))
        // The url was set under any and is read under other, so the key passed in does not select
        // it; the url lives on row a1, and each new EngineUrlStore finds it there.
        assertEquals(URL("https://media.example/files/abc"), EngineUrlStore(engine, "a1").get("other"))
        // Storing the url records exactly one checkpoint phase, created-before-url.
        assertEquals(listOf("created-before-url"), phases)
    }
}
