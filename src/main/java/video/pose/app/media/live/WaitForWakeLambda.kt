/*
 * Suspending block that pauses until one value is received from the session's wake channel, then
 * finishes.
 */
package video.pose.app.media.live

import kotlinx.coroutines.CoroutineScope

internal class WaitForWakeLambda(val session: SrtLivePublisher.Session) : suspend (CoroutineScope) -> Unit {
   override suspend operator fun invoke(scope: CoroutineScope) {
      session.wakeChannel.receive();
   }
}
