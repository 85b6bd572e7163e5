package video.pose.core.cloud

/**
 * Default checkpoint hook for [TusTransferEngine.checkpoint]: it does nothing.
 */
class DefaultCheckpoint : suspend (String, Long) -> Unit {
    /**
     * Ignores both the name and the offset and returns at once.
     */
    override suspend operator fun invoke(name: String, offset: Long) {
    }
}
