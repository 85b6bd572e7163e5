package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult
import video.pose.app.album.AlbumClips
import video.pose.app.album.ClipKey

/** Stops watching [key] in [clips] when disposed. */
class WatchRelease(private val clips: AlbumClips, private val key: ClipKey) :
	DisposableEffectResult {
	override fun dispose() {
		// Passing null for the watcher is what ends watching this key.
		clips.watching(key, null)
	}
}
