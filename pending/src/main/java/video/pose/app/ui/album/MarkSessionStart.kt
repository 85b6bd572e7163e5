package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.album.ClipKey
import video.pose.app.album.VoiceoverKey
import video.pose.app.album.WatchRoomView
import video.pose.app.media.VoiceoverSession
import video.pose.app.ui.album.player.comments.ComposerController
import video.pose.app.ui.t

/** Opens a mark session on the current frame once it has settled (waiting up to two seconds),
 * provided the clip and angle are unchanged and no other review activity is running. */
internal suspend fun markSessionStart(
  key: ClipKey,
  markWanted: MutableState<Boolean>,
  cameraId: MutableState<String?>,
  frame: MutableState<ReviewFrame?>,
  seeking: MutableState<Boolean>,
  player: MutableState<Player?>,
  tool: MutableState<ReviewTool>,
  voRecording: MutableState<VoiceoverSession.Recording?>,
  voPlaying: MutableState<VoicePlay?>,
  reviewBusy: MutableState<Boolean>,
  voGen: MutableState<Long?>,
  voProcessing: MutableState<VoiceoverKey?>,
  watchView: State<WatchRoomView>,
  reviewNotice: MutableState<String?>,
  drawStep: ComposerDrawStep,
  markToolSeed: MutableState<MarkKind>,
  composerController: MutableState<ComposerController?>,
  markSession: MutableState<MarkSession?>,
  drawState: MutableState<DrawState>,
  liveStroke: MutableState<List<Int>?>,
) {
  // Remember the clip and angle before waiting, and only open the session if both are
  // still the same once the frame has settled.
  if (!markWanted.value) return
  // The request is taken from the clip and angle as they stand before the wait.
  val startKey = key
  val startCamera = cameraId.value
  // Null means the frame did not settle within 2000 ms, since the timeout returns null instead of
  // throwing.
  val settled = withTimeoutOrNull(2000L) { settledProbe(frame, seeking, player) }
  // The request is consumed whatever happens next, so an aborted attempt needs a fresh request.
  markWanted.value = false
  // If the angle changed while waiting, the request is dropped without a notice.
  if (key != startKey || cameraId.value != startCamera) return
  // Any running trim, mark, voiceover or engaged watch-room activity silently cancels the request,
  // and this is checked before the timeout.
  if (
    tool.value == ReviewTool.TRIM ||
      tool.value == ReviewTool.MARK ||
      voRecording.value != null ||
      voPlaying.value != null ||
      reviewBusy.value ||
      (voGen.value != null && voProcessing.value == null) ||
      watchView.value.engaged
  ) {
    return
  }
  if (settled == null) {
    // The notice is shown only when nothing else blocked the session.
    reviewNotice.value = t("Try again in a moment.", "请稍后再试")
    return
  }
  openMarkSession(
    drawStep,
    key,
    frame,
    markToolSeed,
    composerController,
    cameraId,
    markSession,
    drawState,
    liveStroke,
    tool,
  )
}
