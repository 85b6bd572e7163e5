package video.pose.core.media

/**
 * Init bytes and their codec string. Binary-safe by hand:
 * `data class` equals() on arrays is identity, so it's overridden.
 */
data class InitResult(val bytes: ByteArray, val codecString: String) {
    override fun equals(other: Any?): Boolean =
        this === other ||
            other is InitResult && codecString == other.codecString && bytes.contentEquals(other.bytes)
    /**
     * Content-based hash, so instances that equals() accepts also hash alike.
     */
    override fun hashCode(): Int = bytes.contentHashCode() * 31 + codecString.hashCode()
    /**
     * Prints only the byte count, keeping raw init bytes out of logs.
     */
    override fun toString(): String = "InitResult(size=${bytes.size}, codecString=$codecString)"
}
