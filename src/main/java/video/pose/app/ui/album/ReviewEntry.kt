/*
 * Lets review lists key and order clip runs, saved comparisons and call entries alike through one
 * id and one nullable time.
 */
package video.pose.app.ui.album

import video.pose.app.album.Clip
import video.pose.app.album.SavedComparison

/** 1 行ぶんの要素。ID と日時をそろえて持つ。 */
sealed interface ReviewEntry {
  val id: String
  val ms: Long?

  data class Run(val clip: Clip) : ReviewEntry {
    // Getters recompute on each read; nothing is stored beyond the wrapped object.
    override val id: String get() = selectionId(clip)
    override val ms: Long? get() = clip.startedWallEpochMs
  }

  data class Compare(val project: SavedComparison) : ReviewEntry {
    override val id: String get() = comparisonSelectionId(project.id)
    override val ms: Long? get() = project.updatedAtMs
  }

  data class Call(val call: CallRunEntry) : ReviewEntry {
    override val id: String get() = call.id
    override val ms: Long? get() = call.ms
  }
}
