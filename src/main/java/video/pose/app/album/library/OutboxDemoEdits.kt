package video.pose.app.album.library

import video.pose.app.album.demos.DemoEdits
import video.pose.app.album.demos.DemoEntry
import video.pose.app.album.demos.DemoLimits

/**
 * Demo editing through the library sync queue. Rename and source go out as item rename / item
 * source ops naming a demo ref; the edited entry is returned only once the op is queued.
 */
class OutboxDemoEdits(private val sync: LibrarySync) : DemoEdits {
  /**
   * The trimmed title is what gets validated, queued and returned, so the returned entry always
   * matches the op that was sent.
   */
  override suspend fun rename(entry: DemoEntry.Published, title: String): DemoEntry.Published? {
    val next = title.trim()
    if (!DemoLimits.validTitle(next)) return null
    val op = LibraryOp.ItemRename(LibraryWire.mintOpId(), LibraryRef.Demo(entry.id).text, next)
    // Null when the op was not queued; the caller's entry stays unchanged in that case.
    return if (sync.enqueue("demos", listOf(op))) entry.copy(title = next) else null
  }

  override suspend fun source(
    entry: DemoEntry.Published,
    sourceUrl: String,
  ): DemoEntry.Published? {
    if (!DemoLimits.validSourceUrl(sourceUrl)) return null
    val op = LibraryOp.ItemSource(LibraryWire.mintOpId(), LibraryRef.Demo(entry.id).text, sourceUrl)
    // Same contract as rename: the copy is returned only once the op is accepted.
    return if (sync.enqueue("demos", listOf(op))) entry.copy(sourceUrl = sourceUrl) else null
  }

  override suspend fun trash(entry: DemoEntry.Published): Boolean {
    val op = LibraryOp.ItemTrash(LibraryWire.mintOpId(), listOf(LibraryRef.Demo(entry.id).text))
    return sync.enqueue("demos", listOf(op))
  }
}
