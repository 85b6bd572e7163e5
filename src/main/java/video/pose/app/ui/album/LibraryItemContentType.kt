/*
 * Maps a grid index to its item's content type through contentType.
 */
package video.pose.app.ui.album

class LibraryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
