package video.pose.app.ui.album

/** Maps a grid index to its item's key. */
class LibraryItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // The index must lie within items, or this throws IndexOutOfBoundsException.
    return key(items[index])
  }
}
