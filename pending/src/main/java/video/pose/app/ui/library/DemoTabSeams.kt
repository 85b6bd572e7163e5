package video.pose.app.ui.library

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.album.demos.DemoClipSource
import video.pose.app.album.demos.DemoCopyStatus
import video.pose.app.album.demos.DemoThumbnails
import video.pose.app.album.demos.DemoUploadRow
import video.pose.app.album.demos.DemoUploadsEngine

/**
 * The demo tab's engine wiring, bundled so the screen signatures stay
 * small: the engine, the pending rows, the prefs, the clip and thumbnail
 * sources, and the copy-state map. The engine and both sources may be
 * null; the actions then do nothing.
 */
internal class DemoTabSeams(
    val engine: DemoUploadsEngine?,
    val pending: List<DemoUploadRow>,
    val prefs: LibraryPrefs,
    val clips: DemoClipSource?,
    val pictures: DemoThumbnails?,
    val copyStates: Map<String, DemoCopyStatus>,
    private val scope: CoroutineScope,
) {
    /** Resumes a row, then runs two upload passes, ignoring their failures. */
    fun resume(id: String): Unit {
        // With no engine the call returns before launching anything, so nothing runs.
        val live = engine ?: return
        scope.launch {
            live.resume(id)
            // Only the passes are guarded; a failure in resume itself is not caught here and
            // reaches the scope. If the first pass throws, the second is skipped.
            runCatching {
                live.pass()
                live.pass()
            }
        }
    }

    /** Retries a row, then runs two upload passes, ignoring their failures. */
    fun retry(id: String): Unit {
        val live = engine ?: return
        scope.launch {
            live.retry(id)
            // As in resume, a throwing first pass skips the second.
            runCatching {
                live.pass()
                live.pass()
            }
        }
    }

    /** Removes a row through the engine. */
    fun remove(id: String): Unit {
        val live = engine ?: return
        // This returns before the engine has removed the row.
        scope.launch { live.remove(id) }
    }
}
