/*
 * Adapts RunMark items into a Grouping keyed by id, so eachCount or fold can aggregate marks that
 * share an id.
 */
package video.pose.app.backup

import kotlin.collections.Grouping
import video.pose.app.album.RunMark

private class RunMarkGrouping(
  private val source: Iterable<RunMark>,
) : Grouping<RunMark, Any?> {
  override fun sourceIterator(): Iterator<RunMark> = source.iterator()

  override fun keyOf(element: RunMark): Any? = element.id
}
