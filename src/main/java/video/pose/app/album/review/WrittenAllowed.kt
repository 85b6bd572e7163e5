/*
 * Wraps writeAllowed as a no-argument Boolean function that reruns the check on the captured
 * authority, caller and attempt at every call.
 */
package video.pose.app.album.review

import kotlin.coroutines.CoroutineContext

private class WrittenAllowed(
    private val authority: ReviewCacheAuthority,
    private val caller: CoroutineContext,
    private val active: ReviewReadAttempt,
) : () -> Boolean {
    override fun invoke(): Boolean = writeAllowed(authority, caller, active)
}
