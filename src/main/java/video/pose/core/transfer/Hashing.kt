package video.pose.core.transfer

import video.pose.core.crypto.Crypto
import video.pose.core.crypto.Sha256Stream

/**
 * Streaming SHA-256 helpers for whole assets, partial files, and transfer chunks. All I/O is done in
 * fixed-size blocks to keep memory flat regardless of asset size.
 */
object Hashing {

    /**
     * Every block read is at most this size, so counts taken with minOf against it stay within
     * Int.
     */
    const val IO_BLOCK = 1_048_576 // 1 MiB

    /** SHA-256 of a byte range of a stored asset. */
    suspend fun sha256OfRange(storage: AssetStorage, path: String, offset: Long, length: Long): ByteArray {
        val d = Crypto.sha256Stream()
        var done = 0L
        while (done < length) {
            // n never exceeds IO_BLOCK, so toInt cannot truncate. For length 2.5 MiB the reads are
            // 1 MiB, 1 MiB, then 0.5 MiB. If length is zero or negative, nothing is read and the
            // digest is of empty input.
            val n = minOf(IO_BLOCK.toLong(), length - done).toInt()
            val b = storage.read(path, offset + done, n)
            d.update(b)
            done += n
        }
        return d.digest()
    }

    /** SHA-256 of the first [byteSize] bytes of a partial file. */
    suspend fun sha256OfPartial(file: PartialFile, byteSize: Long): ByteArray {
        val d = Crypto.sha256Stream()
        var done = 0L
        while (done < byteSize) {
            val n = minOf(IO_BLOCK.toLong(), byteSize - done).toInt()
            d.update(file.readAt(done, n))
            done += n
        }
        return d.digest()
    }

    /** Whole-asset SHA-256 plus per-chunk SHA-256s in a single pass. */
    suspend fun hashAsset(
        storage: AssetStorage,
        path: String,
        byteSize: Long,
        chunkSize: Int,
    ): Pair<ByteArray, List<ByteArray>> {
        val whole = Crypto.sha256Stream()
        val chunks = mutableListOf<ByteArray>()
        val total = ChunkMath.chunkCount(byteSize, chunkSize)
        for (i in 0 until total) {
            val start = ChunkMath.offset(i, chunkSize)
            val len = ChunkMath.length(i, byteSize, chunkSize)
            val chunkDigest = Crypto.sha256Stream()
            var done = 0
            while (done < len) {
                val n = minOf(IO_BLOCK, len - done)
                val bytes = storage.read(path, start + done, n)
                chunkDigest.update(bytes)
                // The same bytes feed both digests in chunk-index order, so the whole hash covers
                // every chunk's bytes in sequence without a second read pass.
                whole.update(bytes)
                done += n
            }
            chunks.add(chunkDigest.digest())
        }
        // The list index matches the chunk index from the loop.
        return whole.digest() to chunks
    }
}
