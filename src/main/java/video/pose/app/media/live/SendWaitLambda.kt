/*
 * Suspending block that waits on the publisher's uplink before sending the head item in the LIVE
 * class.
 */
package video.pose.app.media.live

import kotlinx.coroutines.CoroutineScope
import video.pose.core.media.UplinkClass

internal class SendWaitLambda(val publisher: SrtLivePublisher, val head: SrtLivePublisher.Item) : suspend (CoroutineScope) -> Long {
   override suspend operator fun invoke(scope: CoroutineScope): Long {
      // The head item's byte count is the size requested; awaitSend's Long is returned as is.
      return publisher.uplink.awaitSend(UplinkClass.LIVE, head.bytes.size);
   }
}
