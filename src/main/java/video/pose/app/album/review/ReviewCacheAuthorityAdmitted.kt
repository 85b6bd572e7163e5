/*
 * Admits a locator by handing its source and cache id to admit.
 */
package video.pose.app.album.review

internal suspend fun ReviewCacheAuthority.admitLocator(
    locator: ReviewCacheAuthority.Locator,
    active: ReviewReadAttempt
): ReviewCacheAuthority.Admitted = admit(locator.source, locator.cacheId, active)
