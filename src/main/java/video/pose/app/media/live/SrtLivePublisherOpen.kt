/*
 * Launches the session's run loop as a coroutine in the given scope, without waiting for it to
 * finish.
 */
package video.pose.app.media.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun SrtLivePublisher.open(scope: CoroutineScope, session: SrtLivePublisher.Session) {
    scope.launch { session.run() }
}
