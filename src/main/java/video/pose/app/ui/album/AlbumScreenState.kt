package video.pose.app.ui.album

import java.time.ZoneId

import video.pose.core.album.AlbumItemKey
import video.pose.core.album.AlbumListView
import video.pose.core.album.AlbumTab
import video.pose.core.album.CameraRecordingItem
import video.pose.core.album.RiderRunItem

/**
 * Everything Album draws. Lists arrive as [AlbumListView] windows, not
 * materialised lifetimes.
 */
data class AlbumScreenState(
    val tab: AlbumTab,
    val rider: AlbumListView<RiderRunItem>,
    val camera: AlbumListView<CameraRecordingItem>,
    val zone: ZoneId,
    /** Which clip has its action strip open, if any. */
    val expanded: AlbumItemKey? = null,
    /**
     * What must not be interrupted right now — null means nothing here
     * needs protecting. See [AlbumSafety].
     */
    val safety: AlbumSafety? = null,
    val galleryAvailable: Boolean = false,
    /** Which tabs this install should present. */
    val tabs: List<AlbumTab> = AlbumTab.entries,
    val loading: Boolean = false,
)
