package video.pose.app.media

import java.io.File
import java.io.IOException

/**
 * Force a published directory entry into durable filesystem metadata.
 */
fun interface DirectorySync {
    /**
     * Failure surfaces as IOException; durability is only established once this returns normally.
     */
    @Throws(IOException::class)
    fun sync(dir: File)
}
