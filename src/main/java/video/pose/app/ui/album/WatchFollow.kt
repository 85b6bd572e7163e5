package video.pose.app.ui.album

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.Player
import kotlinx.coroutines.delay
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.ConcatenatedTimeline
import video.pose.app.album.Copy
import video.pose.app.album.MarkDrawing
import video.pose.app.album.MediaRef
import video.pose.app.album.WatchRoom
import video.pose.app.album.WatchRoomView

/**
 * A follower's player on the presenter's take ([key] by [cameraId]) keeps to the room's scene: at the focused item's
 * frame, advanced by the presenter's clock while it plays ([followerTargetUs]), seated again once it drifts
 * ([followDrifted]), playing and pausing as the presenter does. A camera this phone doesn't hold yet is fetched once
 * ([followFetchNeeded]); once following stops (the room left or ended, or the player closed with it) its download, if
 * not yet done, is cancelled ([stopCancelledWatches]). Answers the presenter's picture to draw over the take (its
 * drawing, and its live stroke as [rememberMirroredLiveStroke] moves it), or null.
 */
@Composable
internal fun followScene(
    room: WatchRoom?,
    view: WatchRoomView?,
    source: AlbumClips,
    clip: Clip?,
    key: ClipKey,
    cameraId: String,
    player: Player,
    sources: List<ClipPlaybackSource?>,
): MarkDrawing? {
    val item = view?.takeIf { it.following }?.scene?.let { it.items.getOrNull(it.focus) }
        ?.takeIf { (it.ref as? MediaRef.Run)?.let { r -> r.sessionId == key.sessionId && r.runId == key.runId } == true }
    val requested = remember(key) { mutableSetOf<Pair<ClipKey, String>>() }
    val copy = clip?.angles?.firstOrNull { it.cameraId == cameraId }?.copy
    LaunchedEffect(item != null, copy) {
        // A copy already coming (the player asks for the one it lacks as it opens) is this follow's fetch as well; asking
        // again for it changes nothing.
        if (item != null && followFetchNeeded(copy.takeUnless { it is Copy.Downloading }, key to cameraId, requested)) source.download(key, cameraId)
    }
    val clips = source.clips.collectAsStateWithLifecycle()
    val following = view?.following == true
    LaunchedEffect(following) { stopCancelledWatches(!following, requested, clips, source) }
    DisposableEffect(requested) { onDispose { stopCancelledWatches(room?.view?.value?.following != true, requested, clips, source) } }
    val timeline = remember(sources) { sources.takeIf { s -> s.none { it == null } }?.let { ConcatenatedTimeline.of(it.filterNotNull()) } }
    LaunchedEffect(room, item, timeline) {
        val r = room ?: return@LaunchedEffect
        val scene = item ?: return@LaunchedEffect
        val anchorUs = followerAnchorUs(timeline, cameraId, scene) ?: return@LaunchedEffect
        var correctedAt: Long? = null
        while (true) {
            val seat = followerSeat(timeline, 0L, followerTargetUs(anchorUs, scene, r.serverNow())) ?: return@LaunchedEffect
            val now = SystemClock.elapsedRealtime()
            val wantedMs = (timeline?.logicalOf(seat.itemIndex, seat.localMs * 1000) ?: 0L) / 1000
            val shownMs = (timeline?.logicalOf(player.currentMediaItemIndex, player.currentPosition * 1000) ?: 0L) / 1000
            if (player.currentMediaItemIndex != seat.itemIndex || followDrifted(shownMs, wantedMs, scene.state.playing, correctedAt?.let { now - it })) {
                player.seekTo(seat.itemIndex, seat.localMs)
                correctedAt = now
            }
            player.playWhenReady = scene.state.playing
            // A paused presenter holds one frame; a playing one is checked again as both clocks run.
            if (!scene.state.playing) return@LaunchedEffect
            delay(1_000)
        }
    }
    val mirror = view?.let { watchMirror(it, cameraId, timeline) }
    val live = rememberMirroredLiveStroke(mirror?.live)
    return (mirror?.drawing?.shapes.orEmpty() + listOfNotNull(live)).takeIf { it.isNotEmpty() }?.let(::MarkDrawing)
}
