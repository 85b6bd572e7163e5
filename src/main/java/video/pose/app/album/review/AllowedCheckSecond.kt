/*
 * Packages a deferred allowed check with a fixed caller context, authority and attempt, recomputed
 * every time it is invoked.
 */
package video.pose.app.album.review

import kotlin.coroutines.CoroutineContext

internal class AllowedCheckSecond(
    private val caller: CoroutineContext,
    private val authority: ReviewCacheAuthority,
    private val active: ReviewReadAttempt,
) : Function0<Boolean> {
    override fun invoke(): Boolean = allowed(caller, authority, active)
}
