/*
 * Forwards each collected emission as a Unit signal on the channel without suspending.
 */
package video.pose.app

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class WatchVoiceoverEventsCollector(
  private val changes: Channel<Unit>,
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    // If the channel is full or closed, trySend fails and the signal is dropped.
    changes.trySend(Unit)
  }
}
