/*
 * Bundles an authority, read source, expected cache id and attempt so invoking it returns the
 * authority's admit result for them.
 */
package video.pose.app.album.review

import kotlinx.coroutines.CoroutineScope

private class AdmitOnIo(
    private val authority: ReviewCacheAuthority,
    private val source: ReviewReadSource,
    private val expectedCacheId: String,
    private val active: ReviewReadAttempt,
) {
    suspend operator fun invoke(scope: CoroutineScope): ReviewCacheAuthority.Admitted =
        authority.admit(source, expectedCacheId, active)
}
