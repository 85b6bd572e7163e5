package video.pose.app.album

internal suspend fun ClipMetadataSync.pushGroup(group: List<ClipMetadataSync.Prepared>) {
  // Every row of the group that still exists is pushed ten minutes into the future.
  for (prepared in group) {
    val row = dao.sync(prepared.row.owner, prepared.row.sessionId, prepared.row.runId, prepared.row.item)
    // Rows removed since they were prepared come back null and are skipped.
    if (row != null) {
      dao.put(row.copy(retryAtMs = wallMs() + ClipMetadataSync.RETRY_AFTER_MS))
    }
  }
}
