/*
 * Turns each emitted (index, offset) pair into an anchor holding that row's key, the next row's
 * key and the offset, written to viewAnchor[0].
 */
package video.pose.app.ui.talk

import kotlinx.coroutines.flow.FlowCollector

internal class TalkAnchorCollector(
  private val viewAnchor: Array<TalkViewAnchor?>,
  private val rows: List<TalkItem>,
) : FlowCollector<Pair<Int, Int>> {
  override suspend fun emit(value: Pair<Int, Int>) {
    val (anchorIndex, anchorOffset) = value
    viewAnchor[0] =
      TalkViewAnchor(
        firstKey = rows.getOrNull(anchorIndex)?.key,
        nextKey = rows.getOrNull(anchorIndex + 1)?.key,
        offset = anchorOffset,
      )
  }
}
