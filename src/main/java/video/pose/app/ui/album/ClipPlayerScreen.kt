package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.WatchRoom
import video.pose.app.album.WatchRoomView

/*
 * The clip player's own helpers, called through the screen's named callbacks (OpenInfoAction and
 * the like). The screen composable itself waits on media's VoiceoverSession and PoseStreams.
 */

/** Opens the clip's info sheet from the overflow menu: a fresh error line, playback held. */
internal fun openInfo(
    reviewError: MutableState<String?>,
    more: MutableState<Boolean>,
    info: MutableState<Boolean>,
    wantPlay: MutableState<Boolean>,
    player: MutableState<out Player?>,
) {
    reviewError.value = null
    more.value = false
    wantPlay.value = false
    player.value?.pause()
    info.value = true
}

/**
 * The watch strip's action: Leave quits the followed room and the player; Download fetches the
 * presenter's focused camera of this clip, which then shows as the camera being fetched.
 */
internal fun watchStripAction(
    watch: WatchRoom?,
    leavePlayer: () -> Unit,
    watchMissingCamera: MutableState<String>,
    watchView: State<WatchRoomView?>,
    watchMismatch: MutableState<Boolean>,
    source: AlbumClips,
    key: ClipKey,
    action: StripAction,
) {
    when (action) {
        StripAction.LEAVE -> {
            watch?.leave()
            leavePlayer()
        }
        StripAction.DOWNLOAD -> {
            val scene = watchView.value?.scene ?: return
            val camera = scene.items.getOrNull(scene.focus)?.state?.cameraId ?: return
            watchMismatch.value = false
            watchMissingCamera.value = camera
            source.download(key, camera)
        }
        StripAction.NONE -> Unit
    }
}

/** Copies the open take (this camera, under the clip's title) to the demos; its answer shows as a notice. */
internal fun copyToDemos(
    onCopyToDemos: (suspend (ClipKey, String, String, String) -> String?)?,
    key: ClipKey,
    markRider: String,
    playingCamera: String?,
    clip: Clip?,
    scope: CoroutineScope,
    reviewNotice: MutableState<String?>,
) {
    val copy = onCopyToDemos ?: return
    val camera = playingCamera ?: return
    val title = clip?.title ?: return
    scope.launch { copy(key, markRider, camera, title)?.let { reviewNotice.value = it } }
}
