/*
 * Keeps marked refs in a set, so repeated marks count once and consume returns true only once per
 * mark.
 */
package video.pose.app.ui.album

internal class AbandonedTakeFinalizers {
  private val refs = mutableSetOf<String>()
  fun mark(ref: String) { refs.add(ref) }
  fun consume(ref: String): Boolean = refs.remove(ref)
}
