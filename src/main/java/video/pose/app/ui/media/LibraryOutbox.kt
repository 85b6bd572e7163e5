package video.pose.app.ui.media

import kotlinx.coroutines.flow.Flow
import video.pose.app.album.library.LibrarySync

/** The library's outbox of unsynced changes as the media surfaces show it: its [sync] and the [account] it counts for. */
class LibraryOutbox(val sync: LibrarySync?, val account: Flow<String?>?)
