/*
 * Turns each false value from a Boolean flow into a call to releasePlayback, which receives the
 * whole set of player, selection, strip and presentation state this collector was built with. A
 * true value does nothing. Repeated false values each trigger another release, because the
 * collector does not remember that it has already released.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.media3.common.Player
import java.io.File
import kotlin.Pair
import kotlin.ranges.LongRange
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.Clip
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.Playable

// 收到非静默状态时释放回看播放
internal class WatchReleaseCollector(
  val watchReleased:         MutableState<Boolean>,
  val player:                MutableState<Player?>,
  val sources:               MutableState<List<ClipPlaybackSource>>,
  val presentedCamera:       MutableState<String?>,
  val startReadKey:          AlbumReadKey?,
  val seat:                  MutableState<PlayerSeat?>,
  val mediaDurations:        MutableState<List<Long>>,
  val positionMs:            MutableLongState,
  val wantPlay:              MutableState<Boolean>,
  val onlineHandover:        OnlineHandover<List<File>>,
  val sampleWake:            Channel<Unit>,
  val frameGate:             ReviewFrameGate,
  val drawStep:              ComposerDrawStep,
  val sessionId:             MutableState<String?>,
  val runId:                 MutableState<String?>,
  val cameraId:              MutableState<String?>,
  val clipsState:            State<List<Clip>>,
  val frameSubscription:     MutableState<AutoCloseable?>,
  val frame:                 MutableState<ReviewFrame?>,
  val lastSeek:              MutableState<Pair<Int, Long>?>,
  val stripRequest:          MutableState<StripRequest?>,
  val strip:                 MutableState<ImageBitmap?>,
  val intervalStrip:         MutableState<Pair<LongRange, ImageBitmap>?>,
  val currentPlayable:       MutableState<Playable?>,
  val currentRead:           MutableState<PresentationRead?>,
  val retainedRead:          MutableState<PresentationRead?>,
  val currentFiles:          MutableState<List<File>>,
  val fenceJob:              MutableState<Job?>,
  val source:                AlbumClips
): FlowCollector<Boolean> {
  // Values are handled one at a time, in the order the upstream flow produces them.
  override suspend fun emit(quiet: Boolean) {
    // startReadKey and source are plain values fixed at construction. Everything else is a state
    // holder, so releasePlayback sees the contents those holders have at the moment of this
    // emission. The arguments are positional and must keep releasePlayback's parameter order.
    if (!quiet) releasePlayback(
      watchReleased, player, sources, presentedCamera, startReadKey, seat, mediaDurations, positionMs, wantPlay, onlineHandover,
      sampleWake, frameGate, drawStep, sessionId, runId, cameraId, clipsState, frameSubscription,
      frame, lastSeek, stripRequest, strip, intervalStrip, currentPlayable, currentRead, retainedRead,
      currentFiles, fenceJob, source
    )
  }
}
