/*
 * Implements AlbumClips as an album that is always empty and never loading, where every command
 * returns at once without effect and open and share give null.
 */
package video.pose.app.ui.album

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.Playable
import video.pose.app.album.Shareable

/**
 * An album with no clips, where every action does nothing.
 */
internal object EmptyAlbumClips : AlbumClips {
    /**
     * Nothing here writes to these flows, so collectors only ever see the initial empty list and
     * false.
     */
    override val clips: StateFlow<List<Clip>> = MutableStateFlow(emptyList())
    override val loading: StateFlow<Boolean> = MutableStateFlow(false)
    override fun refresh() = Unit
    override fun download(clip: ClipKey, cameraId: String) = Unit
    override fun removeDownload(clip: ClipKey, cameraId: String) = Unit
    override fun hide(clip: ClipKey) = Unit
    override fun unhide(clip: ClipKey) = Unit
    override fun deletePermanently(clips: List<ClipKey>) = Unit
    override fun emptyRecycleBin() = Unit
    /**
     * Returns null at once without suspending, so callers must handle the no-clip case.
     */
    override suspend fun open(clip: ClipKey, cameraId: String): Playable? = null
    override suspend fun share(clip: ClipKey, cameraId: String): Shareable? = null
}
