package video.pose.app.album

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The admission capability for one album open/export: the key identity, the [namespace] and [ticket]
 * it was admitted under, and the [mounted] check the namespace drives. [source] identifies the
 * requester that holds this request; [edits] are this export's edits.
 */
class AlbumReadRequest(
  val key: AlbumReadKey,
  internal val title: String,
  internal val source: Any,
  private val namespace: OwnLocalAlbumNamespace,
  private val ticket: Long,
  internal val edits: AlbumExportEdits = AlbumExportEdits(),
  private val mounted: () -> Boolean,
) {
  /**
   * Whether [source] is still the admitted source and the namespace still admits this ticket while
   * mounted.
   */
  internal fun current(source: Any): Boolean =
    this.source === source && namespace.admit(ticket, mounted) { true } == true

  /**
   * Run [block] only while [source] is still the admitted source and the namespace admits this ticket
   * while mounted.
   */
  internal fun commit(source: Any, block: () -> Boolean): Boolean =
    this.source === source && namespace.admit(ticket, mounted, block) == true

  /**
   * Hold a phase only while [source] remains the admitted source. A null result means the source is not
   * the admitted one or the namespace refused the hold; a non-null result is closed to end the hold.
   */
  internal fun hold(source: Any, fenced: MutableStateFlow<Boolean>): AutoCloseable? =
    if (this.source === source) namespace.hold(ticket, mounted, fenced) else null
}
