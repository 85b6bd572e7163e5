package video.pose.app.album.demos

import video.pose.core.media.ReplayAsset

/**
 * Reads the bytes of a demo's replay assets.
 */
interface DemoAssetReader : AutoCloseable {
    /** The asset's bytes, or null when they could not be read. */
    suspend fun read(asset: ReplayAsset): ByteArray?

    /**
     * How the most recent [read] failed, or null. Readers that do not report failures leave
     * this null.
     */
    val lastFailure: String?
        get() = null

    /**
     * No-op by default, so readers with nothing to release need not override it.
     */
    override fun close() {}
}
