/*
 * Closes the tools panel whenever another mode takes over the screen.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import video.pose.app.media.VoiceoverSession
import video.pose.app.ui.album.player.MobileSheets

/**
 * 有工具激活、最大化且无横屏栏、或正在录制/播放配音时,关闭工具面板.
 */
internal fun closeToolsWhenBusy(
  sheets: MobileSheets,
  tool: MutableState<ReviewTool>,
  maximized: MutableState<Boolean>,
  voRecording: MutableState<VoiceoverSession.Recording?>,
  voPlaying: MutableState<VoicePlay?>,
  toolsOpen: MutableState<Boolean>,
) {
  // Any one condition is enough; this only ever sets the flag false and never reopens the panel.
  if (
    tool.value != ReviewTool.NONE ||
    (maximized.value && !sheets.landBars) ||
    voRecording.value != null ||
    voPlaying.value != null
  ) {
    toolsOpen.value = false
  }
}
