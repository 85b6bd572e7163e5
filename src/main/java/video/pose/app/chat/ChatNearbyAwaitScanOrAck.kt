/*
 * Suspends until the connection's scan or ack kick arrives, returning 1 for scan and 2 for ack.
 */
package video.pose.app.chat

import kotlinx.coroutines.selects.select

internal suspend fun ChatNearby.Connection.awaitScanOrAck(): Int =
  select<Int> {
    scanKick.onReceive { 1 }
    ackKick.onReceive { 2 }
  }
