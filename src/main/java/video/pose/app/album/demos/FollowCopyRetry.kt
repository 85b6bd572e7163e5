package video.pose.app.album.demos

/** Downloads [published] on the follow backoff schedule, retrying while [retryWhile] holds. */
internal suspend fun DemoClipSource.followCopyRetry(
    published: DemoEntry.Published,
    retryWhile: () -> Boolean,
) {
    // Same download path, but on followBackoffMs; retryWhile decides when to stop.
    downloadWithRetry(published, backoffMs = followBackoffMs, retryWhile = retryWhile)
}
