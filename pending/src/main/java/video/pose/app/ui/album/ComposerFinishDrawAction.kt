package video.pose.app.ui.album

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipReviews
import video.pose.app.album.RunMarks
import video.pose.app.album.annotation.AnnotationAudioCapture
import video.pose.app.album.annotation.AnnotationVoice
import video.pose.app.ui.album.player.comments.ComposerController

/**
 * 把 [finishDraw] 所需的状态包成一个无参回调.
 */
internal fun composerFinishDrawAction(
  drawStep: ComposerDrawStep,
  mobile: Boolean,
  markSession: MutableState<MarkSession>,
  reviewBusy: MutableState<Boolean>,
  composerController: MutableState<ComposerController>,
  voiceTake: MutableState<AnnotationVoice.Take>,
  reviewNotice: MutableState<String?>,
  clip: Clip,
  focus: FocusManager,
  key: ClipKey?,
  markRider: String,
  cameraId: MutableState<String?>,
  annotationVoice: AnnotationVoice,
  sharedMarksOn: Boolean,
  runMarks: RunMarks,
  reviews: ClipReviews,
  voiceCapture: MutableState<AnnotationAudioCapture?>,
  voiceUi: MutableState<MarkVoiceUi>,
  scope: CoroutineScope,
  reviewError: MutableState<String?>,
  tool: MutableState<ReviewTool>,
  liveStroke: MutableState<List<Int>?>,
  drawState: MutableState<DrawState?>,
  markToolSeed: MutableState<MarkKind>,
  voiceElapsed: MutableLongState,
  playingNote: MutableState<String?>,
  source: AlbumClips,
): () -> Unit = {
  finishDraw(
    drawStep, mobile, markSession, reviewBusy,
    composerController, voiceTake, reviewNotice, clip, focus, key,
    markRider, cameraId, annotationVoice, sharedMarksOn, runMarks,
    reviews, voiceCapture, voiceUi, scope, reviewError, tool,
    liveStroke, drawState, markToolSeed, voiceElapsed,
    playingNote, source,
  )
}
