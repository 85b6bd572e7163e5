package video.pose.core.transfer

/** Provider that always yields null. */
private object ChunkServerNullProvider : () -> Nothing? {
    /**
     * The Nothing? return type admits only null.
     */
    override fun invoke(): Nothing? = null
}
