/*
 * Runs OriginalTransferEngine against in-memory fakes for the transfer row, the object store and
 * the backend. On success, a PENDING row goes through register, put and verify, and ends VERIFIED
 * with the backend's receipt and the CRC64 header that was registered. A source whose bytes miss
 * the descriptor's SHA-256 ends FAILED_SOURCE before register is reached. The fake verify reads
 * back whatever the object store holds under the owner's key, so a receipt appears only if the put
 * really stored bytes.
 */
package video.pose.core.cloud

import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.core.media.AssetKind
import video.pose.core.media.Sha256
import video.pose.core.media.TrackKind
import video.pose.core.media.assetIdFor
import video.pose.core.util.toHex

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OriginalTransferEngineTest {
    /**
     * A single JDK-backed Sha256 is shared by the descriptor, the fake backend and the engine, so
     * every hash is computed the same way.
     */
    private val sha = Sha256 { MessageDigest.getInstance("SHA-256").digest(it) }
    /**
     * The values 0 to 999 are truncated by toByte, so the content repeats every 256 bytes.
     */
    private val bytes = ByteArray(1000) { it.toByte() }
    /**
     * The descriptor's size and hex hash come from bytes, and the engine checks the source against
     * them.
     */
    private val descriptor = OriginalDescriptor(
        "stream1", 1, "boot", "video/mp4", false, 0, 1, TrackKind.VIDEO, "avc1", 90_000,
        assetIdFor("stream1", 1, null), assetIdFor("stream1", 1, 1), AssetKind.PART, 1, 1, true, 1, 0, 3000,
        0, 33_000, "parts/1.m4s", bytes.size.toLong(), sha.digest(bytes).toHex(),
    )
    private val assetId = descriptor.assetId

    private val store = object : OriginalTransferStore {
        // The only stored row. Its revision starts at 0 and grows by one on each successful swap.
        var row = OriginalTransfer(assetId, OriginalTransferState.PENDING, 0, 0, null, null, null)
        override suspend fun load(assetId: String) = OriginalTransferRecord(descriptor, row)
        // The swap compares revisions only. A stale expected revision returns null and leaves the
        // row, otherwise next is stored one higher; for example, expected revision 0 against row 0
        // stores next at revision 1.
        override suspend fun compareAndSet(expected: OriginalTransfer, next: OriginalTransfer) =
            if (expected.revision != row.revision) null else next.copy(revision = row.revision + 1).also { row = it }
    }
    private val objects = object : OriginalObjectStore {
        val stored = HashMap<String, ByteArray>()
        // Always answers STORED and keeps the bytes under their key for verify to find.
        override suspend fun put(objectKey: String, bytes: ByteArray, sha256Hex: String, scope: OriginalWriteScope) =
            OriginalPutResult(OriginalPutOutcome.STORED).also { stored[objectKey] = bytes }
    }
    private val backend = object : OriginalsBackend {
        // Set only by register, so it stays null whenever the backend is never reached.
        var crc: String? = null
        override suspend fun writeScope() = object : OriginalWriteScope { override val expiresAtEpochMs = 10_000_000L }
        override suspend fun register(descriptor: OriginalDescriptor, expectedCrc64: String) =
            RemoteOriginal(RemoteOriginalStatus.REGISTERED).also { crc = expectedCrc64 }
        // lookup gives the same answer as verify.
        override suspend fun lookup(assetId: String) = verify(assetId)
        override suspend fun verify(assetId: String): RemoteOriginal {
            val key = OriginalObjectKeys.keyFor("owner1", descriptor)
            // Without an object under the key built for owner1, verify answers OBJECT_MISSING
            // instead of a receipt.
            val data = objects.stored[key] ?: return RemoteOriginal(RemoteOriginalStatus.OBJECT_MISSING)
            // The receipt's size, hash and CRC64 header describe the bytes that were actually
            // stored.
            return RemoteOriginal(RemoteOriginalStatus.VERIFIED, receipt = OriginalReceipt(
                "rcpt1", "owner1", assetId, "stream1", 1, OriginalIdentity.digest("owner1", descriptor, sha), key,
                data.size.toLong(), sha.digest(data).toHex(), Crc64Ecma.headerOf(data), OriginalVerification.COS_CRC64, 5))
        }
    }

    /**
     * owner1 matches the key verify reads. The source lambda ignores its arguments and hands out
     * the given bytes, and the last lambda always answers 1000.
     */
    private fun engine(source: ByteArray) = OriginalTransferEngine(
        "owner1", store, backend, objects, { _, _ -> OriginalSource.Bytes(source) }, sha, { 1_000L },
    )

    @Test
    fun anOriginalIsRegisteredPutAndVerifiedIntoOneReceipt() = runBlocking {
        assertEquals(OriginalUploadOutcome.Verified, engine(bytes).upload(assetId))
        assertEquals(OriginalTransferState.VERIFIED, store.row.state)
        assertEquals("rcpt1", store.row.receipt?.receiptId)
        // register got the CRC64 header of the source bytes, and the row keeps that same value.
        assertEquals(Crc64Ecma.headerOf(bytes), backend.crc)
        assertEquals(Crc64Ecma.headerOf(bytes), store.row.expectedCrc64)
    }

    @Test
    fun aSourceWhoseBytesDoNotMatchItsHashFailsWithoutReachingTheBackend() = runBlocking {
        // Changing one byte keeps the size but breaks the SHA-256 match.
        val changed = bytes.copyOf().also { it[0] = 9 }
        assertEquals(OriginalUploadOutcome.SourceFailed("source_sha256"), engine(changed).upload(assetId))
        assertEquals(OriginalTransferState.FAILED_SOURCE, store.row.state)
        // crc still being null shows that register was never called.
        assertNull(backend.crc)
    }
}
