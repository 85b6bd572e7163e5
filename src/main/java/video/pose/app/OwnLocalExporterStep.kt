package video.pose.app

import java.io.File
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipTrimExporter
import video.pose.app.album.TrimCut

/** Trim export for an OWN LOCAL video: hands the exporter the trim cuts, the target file and
 * the target frame. */
internal class OwnLocalExporterStep(private val trimExporter: ClipTrimExporter) {
    suspend operator fun invoke(
        cuts: List<TrimCut>,
        target: File,
        targetFrame: ClipFrame,
        isCancelled: () -> Boolean,
    ) {
        // isCancelled is passed through unchanged; checking it is left to the exporter.
        trimExporter.export(cuts, target, targetFrame, isCancelled)
    }
}
