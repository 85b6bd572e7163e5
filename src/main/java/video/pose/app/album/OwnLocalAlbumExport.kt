/*
 * Writes the local inputs into a target file under an encode plan, with an optional trim.
 */
package video.pose.app.album

import java.io.File

interface OwnLocalAlbumExport {
    suspend fun write(
        inputs: List<OwnLocalAlbumInput>,
        target: File,
        trim: RunTrim?,
        plan: ExportPlan.Encode,
        current: () -> Boolean,
    ): Long?
}
