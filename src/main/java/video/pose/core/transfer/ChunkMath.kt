package video.pose.core.transfer

/** Chunk count, offset and length arithmetic. */
object ChunkMath {
    /** Default chunk size: 2 MB. */
    const val DEFAULT_CHUNK_SIZE: Int = 2 shl 20

    /** Number of chunks for [byteSize]; the final chunk may be short. */
    fun chunkCount(
        byteSize: Long,
        chunkSize: Int,
    ): Int = if (byteSize == 0L) 0 else ((byteSize + chunkSize - 1) / chunkSize).toInt()

    /**
     * The index is widened to Long before multiplying, so large offsets don't overflow Int.
     */
    fun offset(
        index: Int,
        chunkSize: Int,
    ): Long = index.toLong() * chunkSize

    /** Bytes in chunk [index]; throws for an index past the end. */
    fun length(
        index: Int,
        byteSize: Long,
        chunkSize: Int,
    ): Int {
        val off = offset(index, chunkSize)
        require(off < byteSize) { "chunk $index beyond size $byteSize" }
        // The final chunk may be short: 5 MB at 2 MB chunks gives lengths 2, 2 and 1 MB.
        return minOf(chunkSize.toLong(), byteSize - off).toInt()
    }
}
