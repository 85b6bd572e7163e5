package video.pose.app.ui.library

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import video.pose.app.AppGraph
import video.pose.app.album.demos.DemoClipSource
import video.pose.app.album.demos.DemoCopyStatus
import video.pose.app.album.demos.DemoEntry
import video.pose.app.album.demos.DemoThumbnails
import video.pose.app.album.demos.DemoUploadRow
import video.pose.app.album.demos.DemoUploadsEngine
import video.pose.app.album.library.DemoItem
import video.pose.app.album.library.LibraryView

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

/**
 * Builds the Demo tab's [DemoTabSeams] from the host graph. Every device-bound
 * piece is null (and every collected value empty) when no device is given.
 */
@Composable
internal fun rememberDemoTabSeams(
    graph: AppGraph,
    deviceId: String?,
    context: Context,
    scope: CoroutineScope,
): DemoTabSeams {
    val uploads = deviceId?.let { graph.demoUploads(it) }
    val pending by (uploads?.pending ?: flowOf(emptyList()))
        .collectAsStateWithLifecycle(emptyList())
    // Remembered without keys, so a different context on recomposition keeps the first instance.
    val prefs = remember { LibraryPrefs(context) }
    val clipSource = deviceId?.let { graph.demoClipSource(it) }
    val thumbnails = deviceId?.let { graph.demoThumbnails(it) }
    // A StateFlow fallback lets collection start from its current value without an initial
    // argument; with no device, copyStates is always empty.
    val copyStates by (clipSource?.copyStates ?: MutableStateFlow<Map<String, DemoCopyStatus>>(emptyMap()))
        .collectAsStateWithLifecycle()
    return DemoTabSeams(
        uploads,
        pending,
        prefs,
        clipSource,
        thumbnails,
        copyStates,
        scope,
    )
}

/**
 * Prefetches the published covers of the Demo tab's library, in cover-prefetch
 * order, once a device is given and its thumbnail source is available.
 */
@Composable
internal fun DemoCoverPrefetch(
    graph: AppGraph,
    deviceId: String?,
    view: LibraryView,
) {
    // Returning here means no effect is launched without a device or thumbnail source.
    val thumbnails = deviceId?.let { graph.demoThumbnails(it) } ?: return
    // Recomputed off the main thread whenever view changes; wanted stays an empty list until the
    // first result arrives, so the effect below does nothing before then.
    val wanted by produceState<List<DemoEntry.Published>>(emptyList(), view) {
        value = withContext(Dispatchers.Default) {
            coverPrefetchOrder(view).map { it.published() }
        }
    }
    // Keying on the id list rather than the entries means a new view with the same ids in the same
    // order does not restart the prefetch.
    val ids = wanted.map { it.id }
    // Keyed on the thumbnail source and the id order, so the prefetch restarts
    // only when either of them changes; failures are swallowed.
    LaunchedEffect(thumbnails, ids) { if (wanted.isNotEmpty()) runCatching { thumbnails.prefetch(wanted) } }
}

/** The Demo tab's preferences, built from the context; DemoTabSeams holds one and nothing reads a setting yet. */
internal class LibraryPrefs(context: Context)

/** The live items whose covers the Demo tab shows, newest first. */
internal fun coverPrefetchOrder(view: LibraryView): List<DemoItem> = view.liveItems().sortedByDescending { it.createdAtMs }
