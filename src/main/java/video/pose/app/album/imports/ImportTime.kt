/*
 * Builds an import's capture time, always tagged as import time.
 */
package video.pose.app.album.imports

import video.pose.core.album.ServerDateQuality

object ImportTime {
    fun takenAt(importedAtMs: Long) =
        ImportTakenAt(importedAtMs, ServerDateQuality.IMPORT_TIME)
}
