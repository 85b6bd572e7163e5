package video.pose.app.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import video.pose.app.album.Clip
import video.pose.app.album.library.LibraryView
import video.pose.app.ui.library.ClipboardRun

// The public (demo) tab's library view and its callbacks.
internal class MediaPublic(
    val view: LibraryView,
    val count: Int?,
    val cover: @Composable (Modifier) -> Unit,
    val onOpen: () -> Unit,
    val onCloseRoot: () -> Unit,
    val onSearch: () -> Unit,
    val pasteRuns: (List<ClipboardRun>) -> Unit,
    // Channel→public copy.
    val copyToPublic: (List<Clip>, String) -> Unit,
    val hint: PublicHint,
)
