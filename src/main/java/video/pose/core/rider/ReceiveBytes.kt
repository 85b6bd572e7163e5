/*
 * Suspends until the link's incoming source yields the next byte array.
 */
package video.pose.core.rider

import kotlinx.coroutines.CoroutineScope
import video.pose.core.transfer.ControlLink

private suspend fun CoroutineScope.receiveBytes(link: ControlLink): ByteArray = link.incoming.receive()
