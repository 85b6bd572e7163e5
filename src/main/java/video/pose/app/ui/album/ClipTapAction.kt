/*
 * Decides what a tap on a clip card does by testing cases in a fixed order and calling the first
 * matching callback: picking for Talk wins over selecting, which wins over the hidden,
 * refused-import, import-tap and watched-recording cases. Only when none of these match does
 * clipTap choose, given a ChannelTapCamera that binds this clip to channelTile.
 */
package video.pose.app.ui.album

import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.ImportProgress

/** The clip card's tap. */
internal class ClipTapAction(
    private val pickForTalk: ((Clip) -> Unit)?,
    private val clip: Clip,
    private val selecting: Boolean,
    private val onSelect: (Clip) -> Unit,
    private val onActions: (Clip) -> Unit,
    private val onImportTap: (Clip) -> Unit,
    private val watchKey: ClipKey,
    private val onWatch: (Clip) -> Unit,
    private val onOpenClip: (Clip, String) -> Unit,
    private val onDetails: (Clip) -> Unit,
    private val channelTile: (Clip, String) -> Boolean,
) : () -> Unit {
  override fun invoke() {
    if (pickForTalk != null) pickForTalk.invoke(clip)
    else if (selecting) onSelect(clip)
    else if (clip.hidden) onActions(clip)
    // A refused import opens the actions
    else if (clip.importing?.refused == true) onActions(clip)
    else if (importTap(clip)) onImportTap(clip)
    // A recording in flight whose key is the watched one opens the watch view
    else if (clip.recording && clip.key == watchKey) onWatch(clip)
    else when (val t = clipTap(clip, ChannelTapCamera(channelTile, clip))) {
      is ClipTap.Open -> onOpenClip(clip, t.cameraId)
      ClipTap.Details -> onDetails(clip)
      // ClipTap.None makes the tap do nothing.
      ClipTap.None -> Unit
    }
  }
}
