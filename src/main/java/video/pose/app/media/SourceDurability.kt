package video.pose.app.media

import java.io.IOException

/** Makes an already published media file durable: its data and its directory entry reach storage. */
interface SourceDurability {
    @Throws(IOException::class)
    fun ensureDurable(path: String)
}
