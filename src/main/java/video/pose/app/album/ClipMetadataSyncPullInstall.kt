/*
 * Installs a pulled value through installConfirmed, passing true with the pull's receipt and
 * fence.
 */
package video.pose.app.album

internal suspend fun ClipMetadataSync.pullInstall(
  item: ClipMetadataPull,
  key: ClipKey,
  fence: ClipMetadataSync.Fence,
) {
  // If either field is null, no editor is passed.
  val editor = if (item.by == null || item.at == null) {
    null
  } else {
    ClipNoteEditor(item.by, item.at)
  }

  installConfirmed(item.item, key, item.value, item.seq, editor, true, item.receipt, fence)
}
