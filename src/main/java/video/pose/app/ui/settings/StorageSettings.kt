package video.pose.app.ui.settings

import video.pose.app.album.AlbumCopyRow
import video.pose.app.album.AutoDownload
import video.pose.app.album.CopyKey

/** Auto-download policy plus loading and removal of album copies for the storage page. */
class StorageSettings(
    val policy: AutoDownload,
    val onPolicy: (AutoDownload) -> Unit,
    val load: suspend () -> List<AlbumCopyRow>,
    val onRemove: suspend (CopyKey) -> Unit,
)
