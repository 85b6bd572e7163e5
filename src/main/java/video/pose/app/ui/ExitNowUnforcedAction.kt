/*
 * Each invoke runs the exit action with force false; the passed scope goes unused.
 */
package video.pose.app.ui

import kotlinx.coroutines.CoroutineScope

internal class ExitNowUnforcedAction(
    private val exitNowFn: suspend (Boolean) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        exitNow(exitNowFn)
    }
}
