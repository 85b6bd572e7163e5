/*
 * Exposes the graph as a no-argument function; each invocation delegates to callExports.
 */
package video.pose.app

import video.pose.app.album.ExportFrames
import video.pose.app.album.OwnLocalAlbumExport

internal class CallExports(private val graph: AppGraph) : () -> Pair<ExportFrames, OwnLocalAlbumExport> {
    override fun invoke() = graph.callExports()
}
