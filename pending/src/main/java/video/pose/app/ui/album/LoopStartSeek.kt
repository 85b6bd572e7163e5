/*
 * Starts A/B looping on mobile and jumps playback to the loop's A frame. It runs only when the
 * device is mobile, looping is allowed and looping is not already on. It then needs both a stored
 * A frame and a live player. The seek itself is delegated to seekPlayer, which receives all the
 * shared playback, voiceover, strip and frame state unchanged, plus the A frame's item and its
 * time in milliseconds.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.media3.common.Player
import java.io.File
import kotlin.ranges.LongRange
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.Playable
import video.pose.app.media.VoiceoverSession

/** On mobile, turns on A/B looping and seeks the player to the loop's A frame. */
internal suspend fun loopStartSeek(
  mobile: Boolean,
  canLoop: Boolean,
  looping: MutableState<Boolean>,
  loopA: MutableState<ReviewFrame?>,
  playerState: MutableState<Player?>,
  playingCamera: String?,
  playbackReadKey: AlbumReadKey?,
  frameGate: ReviewFrameGate,
  drawStep: ComposerDrawStep,
  sources: MutableState<List<ClipPlaybackSource>?>,
  seat: MutableState<PlayerSeat?>,
  mediaDurations: MutableState<List<Long?>>,
  positionMs: MutableLongState,
  sessionId: MutableState<String?>,
  runId: MutableState<String?>,
  presentedCamera: MutableState<String?>,
  pendingPresentationSeek: MutableState<PendingPresentationSeek?>,
  wantPlay: MutableState<Boolean>,
  voObserver: VoiceoverRecordObserver,
  voRecording: MutableState<VoiceoverSession.Recording?>,
  voLastCamera: MutableState<String?>,
  voAngleAt: MutableState<Long>,
  speed: MutableFloatState,
  voDrawing: MutableState<Boolean>,
  liveStroke: MutableState<List<Int>?>,
  voDraft: MutableState<MarkDraft?>,
  currentRead: MutableState<PresentationRead?>,
  retainedRead: MutableState<PresentationRead?>,
  currentPlayable: MutableState<Playable?>,
  onlineHandover: OnlineHandover,
  sampleWake: Channel<Unit>,
  seeking: MutableState<Boolean>,
  rebuild: MutableIntState,
  lastSeek: MutableState<Pair<Int, Long>?>,
  frameState: MutableState<ReviewFrame?>,
  frameSubscription: MutableState<AutoCloseable?>,
  stripRequest: MutableState<StripRequest?>,
  strip: MutableState<ImageBitmap?>,
  intervalStrip: MutableState<Pair<LongRange, ImageBitmap>?>,
  currentFiles: MutableState<List<File>?>,
  fenceJob: MutableState<Job?>,
) {
  // The looping check makes the call a one-shot transition: while looping stays true, later calls
  // neither seek nor touch any state.
  if (!mobile || !canLoop || looping.value) return
  // This is set before the A-frame and player checks, so looping is switched on even when either
  // is missing and no seek happens.
  looping.value = true
  val a = loopA.value ?: return
  val player = playerState.value ?: return
  // The A frame's timestamp is in microseconds and is divided by 1000 for a millisecond position;
  // for example, 2,500,900 µs becomes 2500 ms.
  seekPlayer(
    playingCamera,
    playbackReadKey,
    frameGate,
    drawStep,
    sources,
    seat,
    mediaDurations,
    positionMs,
    sessionId,
    runId,
    presentedCamera,
    pendingPresentationSeek,
    wantPlay,
    voObserver,
    voRecording,
    voLastCamera,
    voAngleAt,
    speed,
    voDrawing,
    liveStroke,
    voDraft,
    currentRead,
    retainedRead,
    currentPlayable,
    onlineHandover,
    sampleWake,
    seeking,
    rebuild,
    lastSeek,
    frameState,
    playerState,
    frameSubscription,
    stripRequest,
    strip,
    intervalStrip,
    currentFiles,
    fenceJob,
    player,
    a.item,
    a.localPtsUs / 1000,
    false,
  )
}
