/*
 * Suspending block, run with a coroutine scope, that delegates to the session's awaitConnect with
 * the stored event channel.
 */
package video.pose.app.media.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

internal class ConnectOutcomeLambda(val session: SrtLivePublisher.Session, val ch: Channel<LiveClientEvent>) : suspend (CoroutineScope) -> SrtLivePublisher.ConnectOutcome {
   override suspend operator fun invoke(scope: CoroutineScope): SrtLivePublisher.ConnectOutcome {
      // The scope parameter is not consulted; the outcome comes from the session.
      return session.awaitConnect(ch);
   }
}
