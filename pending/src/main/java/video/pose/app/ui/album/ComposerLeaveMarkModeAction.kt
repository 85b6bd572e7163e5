package video.pose.app.ui.album

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import video.pose.app.album.annotation.AnnotationAudioCapture
import video.pose.app.album.annotation.AnnotationVoice
import video.pose.app.ui.album.player.comments.ComposerController

/**
 * 把 [leaveMarkMode] 所需的状态包成一个无参回调.
 */
internal fun composerLeaveMarkModeAction(
  drawStep: ComposerDrawStep,
  composerController: MutableState<ComposerController>,
  tool: MutableState<ReviewTool>,
  markSession: MutableState<MarkSession>,
  liveStroke: MutableState<List<Int>?>,
  drawState: MutableState<DrawState?>,
  markToolSeed: MutableState<MarkKind>,
  annotationVoice: AnnotationVoice,
  voiceTake: MutableState<AnnotationVoice.Take>,
  voiceCapture: MutableState<AnnotationAudioCapture?>,
  voiceUi: MutableState<MarkVoiceUi>,
  voiceElapsed: MutableLongState,
  playingNote: MutableState<String?>,
): () -> Unit = {
  leaveMarkMode(
    drawStep, composerController,
    tool, markSession, liveStroke, drawState,
    markToolSeed,
    annotationVoice,
    voiceTake, voiceCapture,
    voiceUi, voiceElapsed, playingNote,
  )
}
