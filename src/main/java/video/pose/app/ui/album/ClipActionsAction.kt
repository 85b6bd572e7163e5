package video.pose.app.ui.album

import video.pose.app.album.Clip

/** Long-press on a clip — while picking for Talk it opens the actions only
 *  for a shareable clip; while selecting, or when a hold selects, it selects
 *  the clip; otherwise it opens the actions. */
internal class ClipActionsAction(
    private val pickForTalk: ((Clip) -> Unit)?,
    private val clip: Clip,
    private val onActions: (Clip) -> Unit,
    private val selecting: Boolean,
    private val holdSelects: Boolean,
    private val onSelect: (Clip) -> Unit,
) : () -> Unit {
  override fun invoke() {
    if (pickForTalk != null) {
      // While picking for Talk, holding a non-shareable clip does nothing, and selection is never
      // reached in that mode.
      if (clipTalkShareable(clip)) onActions(clip)
    } else if (selecting || holdSelects) onSelect(clip)
    else onActions(clip)
  }
}

/** A clip Talk can carry: a finished, fully imported recording that is not a call. */
internal fun clipTalkShareable(clip: Clip): Boolean =
    !clip.recording && clip.importing == null && clip.callSpanId == null
