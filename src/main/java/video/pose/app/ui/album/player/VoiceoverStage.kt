package video.pose.app.ui.album.player

import video.pose.app.album.Clip

/**
 * Whether the face layout covers the main stage: only once the face video has rendered. Every
 * layout except `face` always covers it.
 */
fun faceCoversMain(layout: String, faceRendered: Boolean): Boolean = when (layout) {
  "face" -> faceRendered
  else -> true
}

/**
 * The rendered flag's transition: an event can only ever make it true, never false.
 */
fun faceRenderedNext(rendered: Boolean, event: FaceVideoEvent): Boolean =
  rendered || event == FaceVideoEvent.FIRST_FRAME

/**
 * Whether the face video takes the touches instead of the main stage.
 */
fun faceConsumesTouches(layout: String, faceRendered: Boolean, preview: Boolean): Boolean =
  !preview && layout == "face" && faceCoversMain(layout, faceRendered)

/**
 * The clip's stage title: a custom, non-blank title wins, otherwise the default title; empty
 * without a clip.
 */
fun clipStageTitle(clip: Clip?): String {
  // Without a clip, the title is empty.
  val title = clip ?: return ""
  // A blank title, or one equal to the default, falls back to defaultTitle. If that is null, the
  // result is empty.
  return title.title.takeIf { it.isNotBlank() && it != title.defaultTitle } ?: title.defaultTitle ?: ""
}
