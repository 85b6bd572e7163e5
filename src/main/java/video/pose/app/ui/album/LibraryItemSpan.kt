/*
 * Adapts a per-item span function to the index-based form a lazy grid asks for, looking each index
 * up in items.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps a grid index to its item's span. */
class LibraryItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(
      scope: LazyGridItemSpanScope,
      index: Int,
  ): GridItemSpan {
    // An index outside items throws.
    return span(scope, items[index])
  }
}
