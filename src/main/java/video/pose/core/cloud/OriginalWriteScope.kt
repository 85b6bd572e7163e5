package video.pose.core.cloud

/**
 * The write scope of an [OriginalsBackend]; [expiresAtEpochMs] is when it expires.
 */
interface OriginalWriteScope { val expiresAtEpochMs: Long }
