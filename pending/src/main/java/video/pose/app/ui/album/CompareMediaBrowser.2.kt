package video.pose.app.ui.album

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import video.pose.app.AppGraph
import video.pose.app.album.demos.DemoAnswer
import video.pose.app.album.demos.DemoEntry
import video.pose.app.album.library.LibraryView
import video.pose.app.ui.library.WatchNavBinding
import video.pose.app.ui.media.MediaRecentsPrefs
import video.pose.app.ui.media.localMediaReviews

/**
 * Resolves the app's ports (search + recents + run list + posters), provides the
 * clip reviews, and hands off to the ports-shaped [CompareMediaChooser] core.
 * Toggles flow up through [onToggle] and [chosen] re-renders the checkmarks.
 */
@Composable
fun CompareMediaChooser(
    graph: AppGraph,
    deviceId: String?,
    channel: String?,
    channelView: LibraryView?,
    publicView: LibraryView,
    sections: List<CompareChoiceSection>,
    chosen: List<CompareSource>,
    locked: String?,
    recentKeys: List<String>,
    refreshRuns: () -> Unit,
    onToggle: (CompareSource) -> Unit,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
    status: String? = null,
    singleSelect: Boolean = false,
    onPick: (CompareSource) -> Unit = {},
    onBrowse: ((Boolean, String) -> Unit)? = null,
    folderCount: ((Boolean, String) -> Int)? = null,
    follow: WatchNavBinding? = null,
) {
    // Read here because the remember block below is not composable and cannot read composition
    // locals.
    val context = LocalContext.current
    // One port object per key set: the core remembers state against these identities,
    // so rebuilding them per recomposition would reset its search state.
    val ports =
        remember(graph, channel, deviceId) {
            // A null media search falls back to UnmountedCompareSearch so the core always gets a
            // search port. Demo entries resolve only when the answer is Ok and the entry is
            // Published, and demo posters stay null without a device id. serverRuns is a method
            // reference, so the run list is fetched from the graph on each call.
            CompareMediaPorts(
                search = graph.mediaSearch() ?: UnmountedCompareSearch,
                recents = MediaRecentsPrefs(context, deviceId.orEmpty()),
                serverRuns = graph::mediaSearchRunList,
                demoEntry = { id ->
                    (graph.demos()?.get(id) as? DemoAnswer.Ok)?.value as? DemoEntry.Published
                },
                demoPosters = deviceId?.let { graph.demoThumbnails(it) },
                localPosters = graph.mediaSearchPosters(),
                clipFavoriteRevision = graph.clipFavoriteRevision(),
            )
        }
    // Collection pauses while the lifecycle is below STARTED; each new review set recomposes this
    // scope.
    val reviews by graph.clipReviews().reviews.collectAsStateWithLifecycle()
    // Descendants read the reviews from the composition local instead of taking them as a
    // parameter.
    CompositionLocalProvider(localMediaReviews provides reviews) {
        CompareMediaChooser(
            ports = ports,
            deviceId = deviceId,
            channel = channel,
            channelView = channelView,
            publicView = publicView,
            sections = sections,
            chosen = chosen,
            locked = locked,
            recentKeys = recentKeys,
            refreshRuns = refreshRuns,
            onToggle = onToggle,
            onDone = onDone,
            onDismiss = onDismiss,
            title = title,
            status = status,
            singleSelect = singleSelect,
            onPick = onPick,
            onBrowse = onBrowse,
            folderCount = folderCount,
            follow = follow,
        )
    }
}
