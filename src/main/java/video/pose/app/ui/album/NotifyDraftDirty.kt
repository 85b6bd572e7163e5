/*
 * Forwards the draft's dirty flag to the parent callback unchanged.
 */
package video.pose.app.ui.album

/**
 * 把当前草稿是否有未提交内容告知父级.
 */
internal fun notifyDraftDirty(
  onDraftDirty: (Boolean) -> Unit,
  draftDirty: Boolean,
) {
  onDraftDirty(draftDirty)
}
