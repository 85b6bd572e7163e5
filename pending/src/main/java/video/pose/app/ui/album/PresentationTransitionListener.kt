/*
 * Reacts to callbacks from one Media3 player instance by writing shared Compose state, and keeps
 * no state of its own. When the media item changes, it reports to the draw step and drops the held
 * frame. A player error is posted to mainHandler, and only acts if that same player is still
 * current. Every batch of player events wakes the sampler and advances the sync page counter.
 */
package video.pose.app.ui.album

import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.io.File
import kotlin.Pair
import kotlin.ranges.LongRange
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.Playable

// 媒体项切换时标记已呈现并清空当前帧；当前播放器出错时回到主线程停止呈现；每批事件唤醒采样并推进同步页计数
internal class PresentationTransitionListener(
  val drawStep:              ComposerDrawStep,
  val frameState:            MutableState<ReviewFrame?>,
  val mainHandler:           Handler,
  val created:               Player,
  val playerState:           MutableState<Player?>,
  val wantPlayState:         MutableState<Boolean>,
  val missingState:          MutableState<Boolean>,
  val preparingState:        MutableState<Boolean>,
  val onlineHandover:        OnlineHandover<List<File>>,
  val sampleWake:            Channel<Unit>,
  val frameGate:             ReviewFrameGate,
  val syncPage:              SyncPageState,
  val presentedCameraState:  MutableState<String?>,
  val frameSubscriptionState: MutableState<AutoCloseable?>,
  val sourcesState:          MutableState<List<ClipPlaybackSource>>,
  val lastSeekState:         MutableState<Pair<Int, Long>?>,
  val stripRequestState:     MutableState<StripRequest?>,
  val stripState:            MutableState<ImageBitmap?>,
  val intervalStripState:    MutableState<Pair<LongRange, ImageBitmap>?>,
  val currentPlayableState:  MutableState<Playable?>,
  val currentReadState:      MutableState<PresentationRead?>,
  val retainedReadState:     MutableState<PresentationRead?>,
  val currentFilesState:     MutableState<List<File>>,
  val fenceJobState:         MutableState<Job?>
): Player.Listener {
  /**
   * Clearing frameState stops a frame taken from the previous item from staying in place after the
   * switch.
   */
  override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) { drawStep.presented(); frameState.value = null }
  override fun onPlayerError(error: PlaybackException) {
    // The state changes are queued on mainHandler's thread instead of being made inside the error
    // callback itself.
    mainHandler.post {
      // This is an identity check against the player this listener was built for. If playerState
      // has since moved to another player, a late error from the old one is ignored and cannot
      // stop the newer player's presentation.
      if (playerState.value === created) {
        // Playing is no longer wanted, the clip is marked missing, and preparation is marked as
        // ended, all before presentation is torn down.
        wantPlayState.value  = false
        missingState.value   = true
        preparingState.value = false
        // Every presentation state holder goes to stopPresentation positionally, so this order
        // must match its parameter list.
        stopPresentation(
          onlineHandover, sampleWake, frameGate, drawStep, playerState, presentedCameraState,
          frameSubscriptionState, frameState, sourcesState, lastSeekState, stripRequestState, stripState,
          intervalStripState, currentPlayableState, currentReadState, retainedReadState, currentFilesState, fenceJobState
        )
      }
    }
  }
  /**
   * trySend never suspends the listener callback, and a wake the channel cannot accept is simply
   * not delivered. Incrementing tick on every batch lets readers of syncPage notice each round of
   * events.
   */
  override fun onEvents(player: Player, events: Player.Events) { sampleWake.trySend(Unit); syncPage.tick += 1 }
}
