package video.pose.core.internet

/**
 * A preview frame: the JPEG bytes, a sequence number and a timestamp. Compared by identity.
 */
data class PreviewFrame(val jpeg: ByteArray, val seq: Long, val at: Long) {
    /**
     * Identity equality: a new frame is never equal to an earlier one, even with identical bytes,
     * seq and at.
     */
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)
}
