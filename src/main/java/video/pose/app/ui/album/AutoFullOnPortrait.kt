/*
 * Turns on full screen automatically for call clips shown in a portrait window, setting the
 * overlay and maximized flags together with the auto-full flag.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import video.pose.app.album.AlbumClips
import video.pose.app.ui.calls.CallFullScreen

/**
 * 竖窗播放通话片段且 [videoAspect] 已知时,若 [CallFullScreen] 同意则自动进入一次满屏,
 * 同时显示浮层并最大化.
 */
internal fun autoFullOnPortrait(
  source: AlbumClips,
  portraitWindow: Boolean,
  videoAspect: MutableState<Float?>,
  autoFull: MutableState<Boolean>,
  overlayVisible: MutableState<Boolean>,
  maximized: MutableState<Boolean>,
) {
  // Read into a local so the null check and the division below use the same value.
  val aspect = videoAspect.value
  // The autoFull flag limits this to once until something clears it; height is 1000 divided by
  // aspect, so aspect 0.5 asks about 1000 by 2000.
  if (
    !autoFull.value &&
    source is CallClipSource &&
    aspect != null &&
    portraitWindow &&
    CallFullScreen.replayFull(1000, (1000 / aspect).toInt(), true)
  ) {
    autoFull.value = true
    overlayVisible.value = true
    maximized.value = true
  }
}
