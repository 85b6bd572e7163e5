package video.pose.app.ui.media

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import video.pose.app.AppGraph
import video.pose.app.album.Clip
import video.pose.app.album.library.LibraryView
import video.pose.app.ui.library.ClipboardRun

/** Dependencies handed to the media tabs. */
class MediaTabHost(
    val graph: AppGraph,
    val deviceId: String?,
    val context: Context,
    val scope: CoroutineScope,
    /** The public-album view. */
    val publicView: LibraryView,
    val captureQuiet: Boolean,
    val pasteRuns: (List<ClipboardRun>) -> Unit,
    val copyToPublic: (List<Clip>, String) -> Unit,
    val channel: String? = null,
)
