package video.pose.app.chat

/**
 * Pull read receipts for the selected group, plus my share-setting while it is still unknown.
 * Both are best-effort — a failed share-setting pull leaves the previous state, and a failed
 * receipts pull clears the throttle so the next call retries.
 */
internal suspend fun ChatGraph.loadReads() {
    val group = selectedGroup() ?: return
    adoptReceiptsGroup(group)
    val now = clock()
    if (now - readsLoadedAt < 5_000) return // a recent pull already ran
    readsLoadedAt = now
    // Fetched only while unknown; a failed pull leaves it null for retry.
    if (shareRead.value == null) {
        val share = remote.shareRead()
        if (share is ChatAnswer.Value) {
            shareRead.value = share.value
        }
    }
    val reads = remote.reads(group)
    if (reads is ChatAnswer.Value) {
        sync.applyReads(reads.value)
        sync.receipts.snapshot(reads.value)
        scheduleRefresh()
    } else {
        // Zeroing the timestamp lets the next call retry immediately instead of waiting out the
        // 5-second window.
        readsLoadedAt = 0L
    }
}
