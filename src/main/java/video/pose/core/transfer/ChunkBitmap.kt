package video.pose.core.transfer

import video.pose.core.util.fromBase64
import video.pose.core.util.toBase64

/**
 * A packed-bytes bitmap tracking which chunks of a transfer are present. [get] treats out-of-range
 * indices as absent; [with] and [without] reject them.
 */
class ChunkBitmap private constructor(
    val chunkCount: Int,
    private val bits: ByteArray, // bit i lives at byte i/8, bit i%8
) {
    /** Base64 of the packed bytes; size = ceil(chunkCount/8). */
    fun encode(): String = bits.toBase64()

    /**
     * The range check runs first, so an out-of-range index reads as absent rather than throwing.
     * Index 11, for example, reads byte 1, bit 3.
     */
    operator fun get(index: Int): Boolean =
        index in 0 until chunkCount && (bits[index / 8].toInt() shr (index % 8)) and 1 == 1

    fun with(index: Int): ChunkBitmap {
        require(index in 0 until chunkCount)
        // The bytes are copied, so the receiver never changes; every update returns a new bitmap.
        val out = bits.copyOf()
        out[index / 8] = (out[index / 8].toInt() or (1 shl (index % 8))).toByte()
        return ChunkBitmap(chunkCount, out)
    }

    fun without(index: Int): ChunkBitmap {
        require(index in 0 until chunkCount)
        val out = bits.copyOf()
        out[index / 8] = (out[index / 8].toInt() and (1 shl (index % 8)).inv()).toByte()
        return ChunkBitmap(chunkCount, out)
    }

    fun setCount(): Int = (0 until chunkCount).count { this[it] }

    /**
     * A transfer with zero chunks counts as complete.
     */
    fun isComplete(): Boolean = chunkCount == 0 || setCount() == chunkCount

    /** Chunk indices this bitmap does NOT have, ascending. */
    fun missing(): List<Int> = (0 until chunkCount).filter { !this[it] }

    companion object {
        /**
         * (chunkCount + 7) / 8 rounds up, so 10 chunks need 2 bytes and 0 chunks need none.
         */
        fun empty(chunkCount: Int): ChunkBitmap = ChunkBitmap(chunkCount, ByteArray((chunkCount + 7) / 8))

        /** Decode a received bitmap. Tolerates a short string (rest treated as zero); empty ⇒ empty. */
        fun decode(chunkCount: Int, encoded: String): ChunkBitmap {
            if (encoded.isEmpty()) return empty(chunkCount)
            val src = encoded.fromBase64()
            val out = ByteArray((chunkCount + 7) / 8)
            // Decoded bytes past ceil(chunkCount/8) are dropped. Spare bits in the last byte are
            // never read, because get() ignores indices at or past chunkCount.
            src.copyInto(out, 0, startIndex = 0, endIndex = minOf(src.size, out.size))
            return ChunkBitmap(chunkCount, out)
        }
    }
}
