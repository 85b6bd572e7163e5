/*
 * Maps each clip-import action onto the matching import pipeline call, addressed by the progress
 * entry's import id.
 */
package video.pose.app.ui

import video.pose.app.AppGraph
import video.pose.app.album.ImportProgress
import video.pose.app.ui.album.ClipImportAction

/** Applies the chosen clip-import action to the import pipeline, if one is available. */
internal suspend fun runClipImportAction(action: ClipImportAction, graph: AppGraph, progress: ImportProgress) {
    // Each branch fetches graph.imports() separately; when it returns null, the safe call skips
    // the action with no error or feedback.
    when (action) {
        ClipImportAction.CANCEL -> graph.imports()?.cancel(progress.importId)
        ClipImportAction.RESUME -> graph.imports()?.resume(progress.importId)
        ClipImportAction.RETRY -> graph.imports()?.retry(progress.importId)
        ClipImportAction.DELETE -> graph.imports()?.delete(progress.importId)
        ClipImportAction.START_NOW -> graph.imports()?.startNow(progress.importId)
    }
}
